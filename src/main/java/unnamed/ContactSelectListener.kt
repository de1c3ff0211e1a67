package unnamed

import com.welsanor.virtualmeeting.data.contacts.BaseContact

/**
 * Hears which contact the user picked in the attendee contact search.
 */
interface ContactSelectListener {
    fun onContactSelected(contact: BaseContact)
}
