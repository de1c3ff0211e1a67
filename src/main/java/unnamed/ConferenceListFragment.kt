/*
 * Shows a list of conferences with pull-to-refresh and an error panel, and leaves the theme colour
 * to subclasses. A presenter handed in through attach is driven by the lifecycle: register in
 * onStart, start in onResume, unregister in onStop. Views are looked up in onActivityCreated, so
 * showConferences, setLoading and showMessage need that to have run first. Presenter callbacks
 * replace the adapter or switch between the list, the error panel and the refresh spinner.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.meetMe.R
import androidx.core.content.ContextCompat
import com.welsanor.meetMe.conference.ConferencePresenter

abstract class ConferenceListFragment : Fragment(), ConferenceView {
    lateinit var mLayoutError: LinearLayout
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mRecyclerView: RecyclerView
    /**
     * Null until attach is called; every use goes through ?., so with no presenter the lifecycle
     * and refresh calls do nothing.
     */
    var presenter: ConferencePresenter? = null
    var adapter: ConferenceAdapter? = null

    abstract fun getThemeColorRes(): Int

    /**
     * 0 means the subclass gave no colour, so it falls back to R.color.defaultTheme. The result is
     * a resource id, not a colour value, so callers resolve it with ContextCompat.getColor.
     */
    private fun getThemeColor(): Int {
        if (getThemeColorRes() == 0)
            return R.color.defaultTheme
        return getThemeColorRes()
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    override fun onStart() {
        super.onStart()
        presenter?.register()
    }

    override fun onStop() {
        super.onStop()
        presenter?.unregister()
    }

    /**
     * Builds a new adapter on every call; tapping a row passes its number to the presenter's
     * onNumberSelected. The list is shown and the error panel hidden.
     */
    override fun showConferences(conferences: List<Conference?>) {

        val clickListener = object : ConferenceAdapter.ClickListener {
            override fun onConferenceClick(number: String) {
                getPresenter(this@ConferenceListFragment)?.onNumberSelected(number)
            }
        }
        adapter = ConferenceAdapter(requireContext(), conferences,
                clickListener)
        mRecyclerView.adapter = adapter
        mRecyclerView.visibility = View.VISIBLE
        mLayoutError.visibility = View.GONE
    }

    override fun isActive() = isAdded

    override fun setLoading(refreshing: Boolean) {
        // Returns early once the fragment has no view, so a late presenter callback does not touch
        // the refresh layout.
        if (view == null) return

        postRefreshing(refreshing)
    }

    fun postRefreshing(refreshing: Boolean) {
        // Posting applies the state on the UI thread after the layout's pending work, whatever
        // thread called setLoading.
        mSwipeRefreshLayout.post {
            setRefreshingState(this@ConferenceListFragment, refreshing)
        }
    }

    /**
     * Hides the list and shows the error panel in its place.
     */
    override fun showMessage(errorMessage: String) {
        mRecyclerView.visibility = View.GONE
        mLayoutError.visibility = View.VISIBLE
    }

    override fun attach(presenter: ConferencePresenter?) {
        this.presenter = presenter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLayoutError = view?.findViewById<LinearLayout>(R.id.llError) as LinearLayout
        mSwipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.srlConference) as SwipeRefreshLayout
        mRecyclerView = view?.findViewById<RecyclerView>(R.id.rvConference) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity)

        // The same colour is passed for all three slots, so the spinner shows a single colour.
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), getThemeColor()),
                ContextCompat.getColor(requireContext(), getThemeColor()),
                ContextCompat.getColor(requireContext(), getThemeColor()))

        mSwipeRefreshLayout.setOnRefreshListener { onRefresh(this@ConferenceListFragment) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conference, container, false)
    }

    /**
     * Static helpers through which the listeners built inside the fragment reach its presenter and
     * refresh layout.
     */
    companion object {
        fun getPresenter(hm: ConferenceListFragment): ConferencePresenter? {
            return hm.presenter
        }
        fun onRefresh(fragment: ConferenceListFragment) {
            fragment.presenter?.refresh()
        }

        fun setRefreshingState(fragment: ConferenceListFragment, refreshing: Boolean) {
            fragment.mSwipeRefreshLayout.isRefreshing = refreshing
        }
    }
}
