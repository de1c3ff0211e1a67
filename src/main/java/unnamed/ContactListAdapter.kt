/*
 * Keeps its own copy of the latest results and replaces the copy whole on each update. Every bound
 * cell is given its contact together with the same listener that was passed to the adapter.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.ui.attendeesearch.components.ContactSearchCell

/**
 * The contacts found by an attendee search, one [ContactSearchCell] each; a tap reports the
 * contact to the listener.
 */
class ContactListAdapter(private val listener: ContactSelectListener) :
    RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>() {

    class ContactViewHolder(val cell: ContactSearchCell<BaseContact>) : RecyclerView.ViewHolder(cell)

    private var contacts: List<BaseContact> = emptyList()

    fun updateContacts(contacts: List<BaseContact>) {
        /**
         * Copying means later changes to the caller's list do not reach the rows until the next
         * call. notifyDataSetChanged then rebinds every visible row, because no per-item
         * difference is worked out.
         */
        this.contacts = ArrayList(contacts)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
        ContactViewHolder(ContactSearchCell(parent.context, null))

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.cell.setContact(contacts[position], listener)
    }
}
