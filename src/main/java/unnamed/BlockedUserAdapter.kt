/*
 * Lists blocked XMPP addresses in single-line rows: updateItems swaps the whole list and redraws
 * it, each row shows its address through the application's formatDisplayName, and a tap passes the
 * row's current position to the listener from setOnItemClick.
 */
package unnamed

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.applications.FrsipApplication

/**
 * Rows of the XMPP block list (urn:xmpp:blocking): each blocked address under its display name. A
 * tap reports the row's position.
 */
class BlockedUserAdapter(
    private val application: Application,
    private var items: List<BlockedJid>
) : RecyclerView.Adapter<BlockedUserAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClick; taps before then do nothing.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    fun setOnItemClick(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    fun updateItems(newItems: List<BlockedJid>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val address = items[position].address ?: ""
        // An application that is not a FrsipApplication shows the raw address.
        holder.name.text = (application as? FrsipApplication)?.formatDisplayName(address) ?: address
        // adapterPosition is read at tap time, so the index follows later moves, not the position
        // bound here.
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
    }
}
