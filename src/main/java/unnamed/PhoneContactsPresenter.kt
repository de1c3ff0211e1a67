/*
 * Reads the device's phone numbers off the main thread, groups them per contact and gives the
 * contact picker view a filtered list. start loads the address book on the IO dispatcher, caches
 * it in allContacts and then renders. Each search change filters that cache again and builds a new
 * adapter. shown holds the list behind the current adapter, so a tapped position indexes into it,
 * and the selection listener gets that contact's labelled numbers.
 */
package unnamed

import android.content.Context
import android.provider.ContactsContract
import com.welsanor.contacts.picker.ContactPickerPresenter
import com.welsanor.contacts.picker.corporate.CorporateContact
import com.welsanor.contacts.picker.corporate.CorporateContactAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The phone's address book page of the contact picker (shown once the contacts permission is
 * granted). Typing filters by name or number; a tap offers the contact's numbers with their labels.
 */
class PhoneContactsPresenter(
    private val context: Context,
    private val view: ContactPickerView,
    private val listener: ContactPickerPresenter.ContactSelectionListener
) : ContactPickerPresenter, AdapterHelper.AdapterListener {

    /** A device contact: its name and each number with its label. */
    private class PhoneContact(val name: String, val numbers: LinkedHashMap<String, String>)

    /**
     * Work resumes on the main dispatcher, so the field writes and view calls after withContext
     * run on the UI thread. stop cancels only the children, so start can launch again.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var allContacts: List<PhoneContact> = emptyList()
    private var shown: List<PhoneContact> = emptyList()
    private var searchText = ""

    init {
        view.setPresenter(this)
    }

    override fun start() {
        scope.launch {
            allContacts = withContext(Dispatchers.IO) { readPhoneContacts() }
            show()
        }
    }

    override fun stop() {
        scope.coroutineContext[Job]?.cancelChildren()
    }

    override fun onSearchTextChanged(searchText: String?) {
        // A null text is treated as empty, and surrounding spaces are dropped, so "  " shows every
        // contact.
        this.searchText = searchText?.trim() ?: ""
        show()
    }

    /** The phone numbers of the address book, grouped by contact, in name order. */
    private fun readPhoneContacts(): List<PhoneContact> {
        val contacts = LinkedHashMap<Long, PhoneContact>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val number = cursor.getString(2) ?: continue
                val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.resources, cursor.getInt(3), cursor.getString(4)
                ).toString()
                // The query returns one row per number. A contact's first row creates it, named by
                // its display name or, when that is missing, by the number. Later rows only add
                // numbers. A repeated number keeps the last label read.
                contacts.getOrPut(id) { PhoneContact(cursor.getString(1) ?: number, LinkedHashMap()) }
                    .numbers[number] = label
            }
        }
        Logger2.debug("${contacts.size} phone contacts read")
        return contacts.values.toList()
    }

    private fun show() {
        val key = searchText
        // Names match ignoring case, but numbers match only as typed. For example, the key "55"
        // matches "+1 555 0100" but not "5-5".
        shown = if (key.isEmpty()) allContacts else allContacts.filter { contact ->
            contact.name.contains(key, true) || contact.numbers.keys.any { it.contains(key) }
        }
        // Each row shows only the contact's first-read number. Every contact read has at least one
        // number, so the empty fallback is not reached.
        val rows = shown.map { CorporateContact(fullName = it.name, phoneNumber = it.numbers.keys.firstOrNull() ?: "") }
        view.setAdapter(CorporateContactAdapter(context, rows, this))
    }

    override fun onItemClick(position: Int) {
        // A position outside the current list is ignored.
        val contact = shown.getOrNull(position) ?: return
        listener.showNumberSelectionDialog(contact.name, contact.numbers, false)
    }
}
