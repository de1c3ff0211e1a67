/*
 * Binds each BlockItem to Android's two-line list row: the first line shows the name
 * BlockListFragment gives for the sender's bare JID, the second the block type's name.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.welsanor.blockage.BlockListFragment
import com.welsanor.messaging.model.BlockItem

/**
 * Rows of the block list: the blocked contact's display name and what is blocked (IM, call, all).
 */
class BlockListAdapter(
    context: Context?,
    private val items: List<BlockItem>,
    private val fragment: BlockListFragment
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): BlockItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is; only a null convertView inflates a new row.
        val view = convertView ?: inflater.inflate(android.R.layout.simple_list_item_2, parent, false)
        val item = items[position]
        // A null fromBareJid is looked up as "" rather than null.
        view.findViewById<TextView>(android.R.id.text1).text = fragment.getFullName2(item.fromBareJid ?: "")
        view.findViewById<TextView>(android.R.id.text2).text = item.blockType?.name
        return view
    }
}
