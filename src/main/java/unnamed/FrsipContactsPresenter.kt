/*
 * Loads the app's contacts and shows them as a list that the search text narrows. start fetches
 * the contacts in the main-thread scope and stores them in allContacts only when the load
 * succeeds. Then show runs; it also runs on every search change. Each run rebuilds shown and hands
 * the view a new adapter made from it, so a clicked position indexes the same list the adapter
 * displays. stop cancels a pending load but keeps the scope usable, so start can run again.
 */
package unnamed

import android.content.Context
import com.welsanor.contacts.picker.ContactPickerPresenter
import com.welsanor.contacts.picker.corporate.CorporateContact
import com.welsanor.contacts.picker.corporate.CorporateContactAdapter
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The app's own contacts page of the contact picker. Typing filters the list by name or number; a
 * tap offers the contact's numbers to the selection listener.
 */
class FrsipContactsPresenter(
    private val context: Context,
    private val view: ContactPickerView,
    private val listener: ContactPickerPresenter.ContactSelectionListener
) : ContactPickerPresenter, AdapterHelper.AdapterListener {

    /**
     * Main dispatcher so the view calls in show run on the UI thread; the own Job lets stop cancel
     * loads started here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var allContacts: List<PhonebookContact> = emptyList()
    /**
     * The filtered list behind the current adapter; onItemClick positions index into it.
     */
    private var shown: List<PhonebookContact> = emptyList()
    private var searchText = ""

    init {
        view.setPresenter(this)
    }

    override fun start() {
        val application = context.applicationContext as FrsipApplication
        scope.launch {
            val result = ContactsRepository.createInstance(application, application).getContacts()
            // On any other status allContacts keeps its earlier value (empty before the first
            // success), yet show still runs.
            if (result.status == Result.Status.SUCCESS) {
                // Null data counts as no contacts.
                allContacts = result.data ?: emptyList()
            }
            show()
        }
    }

    override fun stop() {
        // cancelChildren ends running loads but leaves the scope's Job active, so a later launch
        // still works.
        scope.coroutineContext[Job]?.cancelChildren()
    }

    override fun onSearchTextChanged(searchText: String?) {
        // Null and whitespace-only text both become "", which shows the full list.
        this.searchText = searchText?.trim() ?: ""
        show()
    }

    private fun show() {
        val key = searchText
        // Names match ignoring case, numbers as case-sensitive substrings: key "555" keeps a
        // contact with number "+1 555 0100".
        shown = if (key.isEmpty()) allContacts else allContacts.filter { contact ->
            contact.getDisplayName(context).contains(key, true) ||
                numbers(contact).keys.any { it.contains(key) }
        }
        // A fresh adapter is built on every call rather than the old one updated.
        view.setAdapter(CorporateContactAdapter(context, shown.map { CorporateContact.from(it) }, this))
    }

    override fun onItemClick(position: Int) {
        // A position outside shown is ignored.
        val contact = shown.getOrNull(position) ?: return
        listener.showNumberSelectionDialog(contact.getDisplayName(context), numbers(contact), false)
    }

    /** The contact's numbers with their labels, number first, as the picker's dialog takes them. */
    private fun numbers(contact: PhonebookContact): Map<String, String> =
        contact.getContactNumbers(context).entries.associate { (label, number) -> number to label }
}
