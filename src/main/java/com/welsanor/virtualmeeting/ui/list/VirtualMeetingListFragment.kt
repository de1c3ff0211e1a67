/*
 * Serves as the view side of the virtual meeting list: it renders states and forwards user actions
 * to a presenter that is injected through setPresenter. onCreateView inflates the binding and
 * wires pull-to-refresh, and onActivityCreated finds the list container and the RecyclerView. The
 * presenter then switches the screen between loading (clearMeetings), results (showMeetings) and
 * empty (showNoResults). Each state sets the progress bar, the list and the no-results text
 * together. The lifecycle also drives the presenter: every onResume calls reload and every onPause
 * calls onDestroy.
 */
package com.welsanor.virtualmeeting.ui.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseFragment
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import androidx.core.content.ContextCompat
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListScreen
import unnamed.Logger2
import com.welsanor.virtualmeeting.databinding.VirtualMeetingListBinding

class VirtualMeetingListFragment() : BaseFragment(), VirtualMeetingListScreen {

    private lateinit var layoutList: FrameLayout
    /**
     * Null until setPresenter runs, and every use goes through ?., so swipes, taps or resumes
     * before injection do nothing.
     */
    private var presenter: VirtualMeetingListView? = null
    private var adapter: VirtualMeetingAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Assigned in onCreateView, so setRefreshing and setRefreshEnabled throw if they are called
     * before the view is created.
     */
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var  binding : VirtualMeetingListBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VirtualMeetingListBinding.inflate(inflater,container,false)
        val root = binding.root
        mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        // A user-started refresh passes true to loadVirtualMeetings.
        mSwipeRefreshLayout.setOnRefreshListener { presenter?.loadVirtualMeetings(true) }
        val colorPrimary = R.color.colorPrimary
        // The same color is passed three times, so the refresh spinner cycles through a single
        // color.
        mSwipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireAppContext(), colorPrimary),
            ContextCompat.getColor(requireAppContext(), colorPrimary),
            ContextCompat.getColor(requireAppContext(), colorPrimary)
        )
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both casts throw if getView() returns null or the view id is absent. These lateinit views
        // must be set before showMeetings, showNoResults or clearMeetings run.
        layoutList = view?.findViewById<FrameLayout>(R.id.flVmList) as FrameLayout
        mRecyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView) as RecyclerView
        val layoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = layoutManager
    }

    /* Presenter */
    override fun setPresenter(presenter: VirtualMeetingListView) {
        this.presenter = presenter
    }

    override fun setRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout.isRefreshing = refreshing
    }

    override fun setRefreshEnabled(refreshable: Boolean) {
        mSwipeRefreshLayout.isEnabled = refreshable
    }

    /* End presenter */

    override fun showNoResults(searchKey: String) {
        binding.progressBar.visibility = View.GONE
        layoutList.visibility = View.GONE
        binding.noResultsText.visibility = View.VISIBLE
        binding.noResultsText.text = getString(R.string.no_results_for_virtual_meeting, searchKey)
    }

    override fun showMeetings(meetings: List<VirtualMeeting>) {
        binding.progressBar.visibility = View.GONE
        binding.noResultsText.visibility = View.GONE
        layoutList.visibility = View.VISIBLE
        // Each call builds a new adapter that replaces the previous one. Only onMeetingSelected
        // does anything, sending the tapped meeting to the presenter. The loading callbacks are
        // left empty.
        adapter = VirtualMeetingAdapter(requireFragmentActivity(), meetings, object: VirtualMeetingListPresenter.Listener {
            override fun onLoadingStarted() {}

            override fun onMeetingsLoaded() {}

            override fun onMeetingSelected(virtualMeeting: VirtualMeeting) {
                presenter?.showMeetingDetail(virtualMeeting)
            }
        })
        mRecyclerView.adapter = adapter
    }

    override fun clearMeetings() {
        // Detaching the adapter removes the old rows while the progress bar is shown.
        mRecyclerView.adapter = null
        binding.progressBar.visibility = View.VISIBLE
        layoutList.visibility = View.GONE
        binding.noResultsText.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        Logger2.info(
            "Fragment: " + VirtualMeetingListFragment::class.java.simpleName + " onResume()"
        )
        // Runs on every resume, including a return from another screen, so the list is refreshed
        // each time the fragment becomes visible.
        presenter?.reload()
    }

    override fun showError(msg: CharSequence) {
        Toast.makeText(requireFragmentActivity(), msg, Toast.LENGTH_LONG).show()
        Logger2.error("showError:$msg")
    }

    override fun onPause() {
        super.onPause()
        // The presenter's onDestroy runs on every pause, not only when the fragment is destroyed;
        // the matching reload comes in onResume.
        presenter?.onDestroy()
    }
}
