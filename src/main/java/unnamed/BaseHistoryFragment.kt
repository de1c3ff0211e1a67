package unnamed

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Base of the history tabs: a pull-to-refresh list with an empty text in its place when there is
 * nothing to show. Subclasses name the views of their layout and set up the rest in
 * [onViewCreated] (Bundle).
 */
abstract class BaseHistoryFragment : Fragment() {

    lateinit var listView: ListView
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var emptyText: TextView

    abstract fun getListId(): Int

    abstract fun getEmptyViewId(): Int

    abstract fun getProgressColor(): Int

    abstract fun getRefreshLayoutId(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(getListId())
        emptyText = view.findViewById(getEmptyViewId())
        refreshLayout = view.findViewById(getRefreshLayoutId())
        refreshLayout.setColorSchemeResources(getProgressColor())
        onViewCreated(savedInstanceState)
    }

    /**
     * Called once the list, empty text and refresh layout are bound.
     */
    open fun onViewCreated(savedInstanceState: Bundle?) {
    }

    /**
     * Called when the unread count of the history of the given type changes.
     */
    open fun onUnreadCountChanged(type: Int, unreadCount: Int, totalCount: Int, previousUnreadCount: Int) {
    }

    fun setRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    fun showList() {
        listView.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
    }

    fun showEmpty() {
        listView.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
    }
}
