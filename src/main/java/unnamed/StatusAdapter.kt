package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The number statuses to choose from, one checkable row each; the highlighted one (the status in
 * force) is checked. A row click goes to the listener with its position.
 */
class StatusAdapter(
    context: Context,
    private var items: ArrayList<CharSequence>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<StatusAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private val inflater = LayoutInflater.from(context)
    private var highlighted: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: CheckedTextView = view.findViewById(android.R.id.text1)
    }

    fun setItems(items: ArrayList<CharSequence>) {
        this.items = items
        notifyDataSetChanged()
    }

    /** Checks the row whose label equals [label]. */
    fun highlight(label: String) {
        highlighted = label
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val label = items[position]
        holder.text.text = label
        holder.text.isChecked = label.toString() == highlighted
        holder.itemView.setOnClickListener {
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
