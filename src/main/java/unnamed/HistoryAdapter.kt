/*
 * Binds call log entries to the rows of a RecyclerView. ListAdapter compares each new list with
 * the old one through DIFF, so only changed rows are rebound. The edit-mode flag and the listener
 * are adapter state, read when a row is bound or clicked. Plain and long clicks reach the listener
 * only outside edit mode, while the delete button reports in any mode.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.history.v2.model.CallLog
import welsanor.com.root.R

/**
 * Rows of the call history: the call's direction as an icon, the other party's name and number,
 * the call's time and duration. In edit mode each row shows a delete button. The colours are
 * colour resources; 0 keeps the default of the row layout. The dividers between rows are drawn by
 * the list's own decoration, so the divider colour is only kept.
 */
class HistoryAdapter(
    private val context: Context,
    private val primaryColor: Int,
    private val secondaryColor: Int,
    private val iconColor: Int,
    private val dividerColor: Int,
    private val selectedColor: Int,
    private val timeColor: Int,
    private val durationColor: Int
) : ListAdapter<CallLog, HistoryAdapter.ViewHolder>(DIFF) {

    /**
     * May be null, and clicks are then ignored.
     */
    private var listener: HistoryItemListener? = null
    /**
     * While this is true, each row shows its delete button and plain and long clicks are not
     * reported.
     */
    private var editMode = false

    fun setListener(listener: HistoryItemListener) {
        this.listener = listener
    }

    fun setEditMode(editMode: Boolean) {
        // Setting the same value again does nothing. A change rebinds every row so that each
        // delete button is shown or hidden.
        if (this.editMode != editMode) {
            this.editMode = editMode
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.history_list_item, parent, false)
        // Without a selected colour, the row keeps the background from its layout.
        if (selectedColor != 0) {
            // A pressed row takes the selected colour.
            val background = StateListDrawable()
            // Only the pressed state gets a drawable, so an unpressed row has no background.
            background.addState(intArrayOf(android.R.attr.state_pressed),
                    ColorDrawable(ContextCompat.getColor(context, selectedColor)))
            view.background = background
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // An empty name shows the number instead.
        holder.name.text = if (item.name.isEmpty()) item.number else item.name
        holder.number.text = item.number
        holder.time.text = AppUtils.formatTimeShort(item.time)
        // duration is taken as seconds, so 75 is shown as 01:15.
        holder.duration.text = DateUtils.formatElapsedTime(item.duration.toLong())
        // type is matched as text. "Incoming" and "Missed" get their own icons, and any other
        // value shows the outgoing icon.
        holder.icon.setImageResource(
            when (item.type) {
                "Incoming" -> android.R.drawable.sym_call_incoming
                "Missed" -> android.R.drawable.sym_call_missed
                else -> android.R.drawable.sym_call_outgoing
            }
        )
        if (iconColor != 0) {
            // The tint is the same for every row, so a recycled row never shows a colour from
            // another row.
            holder.icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, iconColor))
        }
        setColor(holder.name, primaryColor)
        setColor(holder.number, secondaryColor)
        setColor(holder.time, timeColor)
        setColor(holder.duration, durationColor)
        holder.delete.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, because rows
            // can move after binding. NO_POSITION means the row is being removed.
            val current = holder.adapterPosition
            if (current != RecyclerView.NO_POSITION && !editMode) {
                listener?.onItemClick(current)
            }
        }
        holder.itemView.setOnLongClickListener {
            val current = holder.adapterPosition
            if (current != RecyclerView.NO_POSITION && !editMode) {
                listener?.onItemLongClick(current)
            }
            // Returning true consumes the long click even in edit mode, when the listener is not
            // called.
            true
        }
        // Delete reports in any mode, but the button is visible only in edit mode.
        holder.delete.setOnClickListener {
            val current = holder.adapterPosition
            if (current != RecyclerView.NO_POSITION) {
                listener?.onItemDelete(current)
            }
        }
    }

    private fun setColor(view: TextView, color: Int) {
        // A colour of 0 leaves the text colour from the layout.
        if (color != 0) {
            view.setTextColor(ContextCompat.getColor(context, color))
        }
    }

    /**
     * Finds each view once when the row is created, so binding does no lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.historyTypeIcon)
        val name: TextView = view.findViewById(R.id.historyName)
        val number: TextView = view.findViewById(R.id.historyNumber)
        val time: TextView = view.findViewById(R.id.historyTime)
        val duration: TextView = view.findViewById(R.id.historyDuration)
        val delete: ImageView = view.findViewById(R.id.historyDelete)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<CallLog>() {
            // Two entries count as the same call when their ids match. areContentsTheSame then
            // uses CallLog's equals to decide whether the row is rebound.
            override fun areItemsTheSame(oldItem: CallLog, newItem: CallLog): Boolean = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: CallLog, newItem: CallLog): Boolean = oldItem == newItem
        }
    }
}
