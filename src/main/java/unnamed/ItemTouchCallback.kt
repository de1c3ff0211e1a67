package unnamed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Touch handling of the participant list: rows move up and down and swipe sideways; a swipe
 * is a tap in multi-selection mode. Subclasses say which gestures start by themselves.
 */
abstract class ItemTouchCallback(private val adapter: ParticipantsAdapter?) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val listener = adapter?.listener ?: return 0
        val dragFlags = if (listener.isDragEnabled()) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        val swipeFlags = if (listener.isSwipeEnabled(viewHolder.adapterPosition)) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter?.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter?.listener?.onItemSwiped(viewHolder.adapterPosition)
    }
}
