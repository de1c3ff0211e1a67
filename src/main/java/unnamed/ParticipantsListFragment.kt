/*
 * Shows conference participants in a list with pull-to-refresh, an error panel that dismisses on
 * tap, and an invite text tinted with the theme colour. Subclasses supply the colour and build the
 * adapter through createAdapter. A presenter set through setPresenter is subscribed in onStart,
 * started in onResume and unsubscribed in onStop. showParticipants replaces the adapter while
 * keeping the scroll position, wires every row callback to the presenter, and attaches a new
 * ItemTouchHelper built on ParticipantDragCallback.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.ConferenceParticipant
import androidx.core.content.ContextCompat

abstract class ParticipantsListFragment : Fragment(), ParticipantsView {
    lateinit var mLayoutError: LinearLayout
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mRecyclerView: RecyclerView
    lateinit var mTextInviteSomeone: TextView
    var adapter: ParticipantsAdapter? = null
    private var presenter: ParticipantsPresenter? = null
    /**
     * Replaced on each showParticipants call, and the previous one is detached first.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    abstract fun getThemeColorRes(): Int

    /**
     * A zero resource id from the subclass falls back to R.color.defaultTheme; the result is a
     * colour resource id, which is then resolved with ContextCompat.getColor.
     */
    private fun getThemeColor() : Int {
        if (getThemeColorRes() == 0)
            return R.color.defaultTheme
        return getThemeColorRes()
    }

    abstract fun createAdapter(context: Context, participants: ArrayList<ConferenceParticipant>,
                               clickListener: ParticipantActionListener
    ): ParticipantsAdapter

    /**
     * Queues the spinner change on the refresh layout instead of setting it directly.
     */
    private fun postRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout.post {
            setRefreshingState(this@ParticipantsListFragment, refreshing)
        }
    }

    override fun isActive() = isAdded

    override fun notifyDataChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    override fun onStart() {
        super.onStart()
        presenter?.subscribe()
    }

    override fun onStop() {
        super.onStop()
        presenter?.unsubscribe()
    }

    override fun setRefreshing(refreshing: Boolean) {
        // Skipped once the fragment has no view.
        if (view == null) return
        postRefreshing(refreshing)
    }

    override fun notifyItemChanged(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    override fun showError(errorMessage: String) {
        mRecyclerView.visibility = View.GONE
        mLayoutError.visibility = View.VISIBLE
    }

    override fun setPresenter(presenter: ParticipantsPresenter?) {
        this.presenter = presenter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLayoutError = view?.findViewById<LinearLayout>(R.id.llError) as LinearLayout
        mTextInviteSomeone = view?.findViewById<TextView>(R.id.tvInviteSomeone) as TextView
        mTextInviteSomeone.setTextColor(ContextCompat.getColor(requireContext(), getThemeColor()))
        mSwipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.srlParticipants) as SwipeRefreshLayout
        mRecyclerView = view?.findViewById<RecyclerView>(R.id.rvParticipants) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // Tapping the error panel calls the presenter's dismiss.
        mLayoutError.setOnClickListener { view -> onErrorClick(this@ParticipantsListFragment) }

        // Colours are set only while a context is available, and the one colour fills all three
        // spinner slots.
        context?.let {mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, getThemeColor()),
            ContextCompat.getColor(it, getThemeColor()),
            ContextCompat.getColor(it, getThemeColor()))
        }

        mSwipeRefreshLayout.setOnRefreshListener { onRefresh(this@ParticipantsListFragment) }
    }

    override fun showParticipants(participants: ArrayList<ConferenceParticipant>) {
        // The layout manager's state is saved before the adapter swap and restored after it, so
        // the list keeps its scroll position across reloads.
        val layoutState = mRecyclerView.layoutManager?.onSaveInstanceState()
        adapter = createAdapter(requireContext(), participants, object :
            ParticipantActionListener {
            override fun onItemClick(position: Int) {
                val act = getPresenter(this@ParticipantsListFragment)?.let {
                    it.startContextualMode(activity as AppCompatActivity, position)
                }
                // The result of startContextualMode passes through ?.let, so it is null when there
                // is no presenter; only an explicit true triggers a full refresh.
                if (act == true) {
                    notifyDataChanged()
                }
            }

            override fun isSwipeEnabled(position: Int) : Boolean {
                // With no presenter, swipe and drag are both reported as disabled.
                return getPresenter(this@ParticipantsListFragment)?.isSelected(position) ?: false
            }

            override fun isDragEnabled(): Boolean {
                return getPresenter(this@ParticipantsListFragment)?.isContextualModeActive() ?: false
            }

            // A dismiss passes the adapter position to onParticipantClicked, and a swipe passes it
            // to toggleSelection.
            override fun onItemDismissed(position: Int) {
                getPresenter(this@ParticipantsListFragment)?.onParticipantClicked(position)
            }

            override fun onItemSwiped(position: Int) {
                getPresenter(this@ParticipantsListFragment)?.toggleSelection(position)
            }
        })
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager?.onRestoreInstanceState(layoutState)
        // isInitialized is false on the first call; later calls detach the previous helper, so
        // only one helper handles touches on the list.
        if (::itemTouchHelper.isInitialized) {
            itemTouchHelper.attachToRecyclerView(null)
        }
        // The callback wraps the adapter just created, so it has to be built after createAdapter.
        val itemTouchCallBack = ParticipantDragCallback(adapter)
        itemTouchHelper = ItemTouchHelper(itemTouchCallBack)
        itemTouchHelper.attachToRecyclerView(mRecyclerView)

        mRecyclerView.visibility = View.VISIBLE
        mLayoutError.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_participants, container, false)
    }

    /**
     * Static helpers that the anonymous listener and the lambdas use to reach the fragment's
     * private presenter and its refresh layout.
     */
    companion object {
        fun getPresenter(io: ParticipantsListFragment): ParticipantsPresenter? {
            return io.presenter
        }
        fun onErrorClick(fragment: ParticipantsListFragment) {
            fragment.presenter?.dismiss()
        }
        fun onRefresh(fragment: ParticipantsListFragment) {
            fragment.presenter?.loadParticipants()
        }

        fun setRefreshingState(fragment: ParticipantsListFragment, refreshing: Boolean) {
            fragment.mSwipeRefreshLayout.isRefreshing = refreshing
        }
    }
}
