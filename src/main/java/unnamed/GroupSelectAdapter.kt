/*
 * Feeds a list view of groups to choose from for a broadcast, with one checkable row per group.
 * Each time a row is drawn, the adapter asks the owning fragment whether that group is checked.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment
import com.welsanor.messaging.v2.data.Group

/**
 * Rows of the broadcast group picker: each group's name, checked while the fragment has it
 * selected.
 */
class GroupSelectAdapter(
    context: Context,
    private val groups: List<Group>,
    private val fragment: FrsipBroadcastListFragment
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = groups.size

    /**
     * An out-of-range position gives null instead of throwing.
     */
    override fun getItem(position: Int): Group? = groups.getOrNull(position)

    /**
     * Ids are positions, so they do not stay with a group when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row view is reused, and the platform's multiple-choice row is inflated only
        // when none is given.
        val view = convertView
            ?: inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
        val group = groups[position]
        val row = view.findViewById<CheckedTextView>(android.R.id.text1)
        // A group with an empty name shows its id instead.
        row.text = group.name.ifEmpty { group.id }
        // Set on every bind so that a reused view does not keep the previous group's check.
        row.isChecked = fragment.isGroupSelected(group)
        return view
    }
}
