package unnamed

import android.view.View

/**
 * Taps on the rows of a list: the row's view and its adapter position.
 */
interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)

    /** A long press; lists without a long-press action ignore it. */
    fun onItemLongClick(view: View, position: Int) {}
}
