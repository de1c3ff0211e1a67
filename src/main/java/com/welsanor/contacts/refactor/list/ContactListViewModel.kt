/*
 * Drives a contact list screen from one of two sources: lists of contacts from the repository, or
 * a native contacts cursor, chosen by setNativeSource. Each query is a suspend lambda built by a
 * factory; fetchContacts and fetchNativeContacts run it in viewModelScope, remember it so refresh
 * can run it again, and publish the result through LiveData, with an Event on emptyLiveData when
 * nothing comes back. The current searchParams and filter shape both what is fetched and how rows
 * are labelled. Clicks are routed by mode: chooser mode hands a name and number to the
 * ContactChooserListener, selection mode posts to onChooserContactClicked, and otherwise
 * onContactClicked or onCursorClicked receive the item.
 */
package com.welsanor.contacts.refactor.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.contacts.R
import kotlinx.coroutines.launch
import unnamed.AppUtils
import unnamed.ContactChooserListener
import unnamed.ContactGroup
import unnamed.ContactQuery
import unnamed.ContactsQueryHelper
import unnamed.PhonebookContact as Contact
import unnamed.Event
import unnamed.Logger2
import unnamed.PermissionChecker

/**
 * The repository passed in is also kept in repository, which every fetch below calls through.
 */
class ContactListViewModel(
    contactsRepository: ContactsRepository
) : BaseContactViewModel(contactsRepository) {

    /**
     * Picked by applyFilterKey and applied only to repository lists in fetchContacts: FAVORITE
     * keeps favorite contacts, ONLINE keeps contacts whose presence state is 1, ALL keeps every
     * contact. Native cursors are never filtered.
     */
    enum class Filter {
        ONLINE,
        ALL,
        FAVORITE
    }

    private val repository: ContactsRepository = contactsRepository

    /**
     * Set only by setSelectionMode; when true, refresh skips the group fetch, a first refresh
     * shows the empty state and forces a fetch, and clicks post to chooserContactLiveData.
     */
    private var isSelectionMode = false

    /**
     * Turned on by setContactChooserListener and never turned off here; both click handlers check
     * it before selection mode, so it takes precedence.
     */
    private var isChooserMode = false

    private var searchActive = false

    val isSearching: Boolean
        get() = searchActive

    /**
     * Read by resetSearch, refresh, search and openContactEditor to choose between the cursor path
     * and the repository path.
     */
    private var useNativeSource = false

    /**
     * Set only by a forced default fetch; refresh compares lastQuery with it by reference, so
     * replaying a forced default fetch builds a new non-forced default query instead of forcing
     * again.
     */
    private var lastDefaultQuery: (suspend () -> Result<List<Contact>>)? = null
    /**
     * Recorded at the start of every fetchContacts call, before the query runs, so refresh replays
     * it even if it failed.
     */
    private var lastQuery: (suspend () -> Result<List<Contact>>)? = null
    /**
     * Recorded only when the permission check in fetchNativeContacts passes.
     */
    private var lastNativeQuery: (suspend () -> Result<Cursor>)? = null

    private val contactsLiveData = MutableLiveData<List<Contact>>()
    val contacts: MutableLiveData<List<Contact>>
        get() = contactsLiveData

    private val groupsLiveData = MutableLiveData<List<ContactGroup>>()

    /**
     * The view model owns this cursor: fetchNativeContacts closes a cursor it replaces, and
     * onCleared closes the last one.
     */
    private val nativeCursorLiveData = MutableLiveData<Cursor?>()
    val nativeCursor: MutableLiveData<Cursor?>
        get() = nativeCursorLiveData

    // region empty state
    internal val emptyLiveData = MutableLiveData<Event<Boolean>>()
    internal val contactClickLiveData = MutableLiveData<Event<Contact>>()
    val onContactClicked: LiveData<Event<Contact>>
        get() = contactClickLiveData

    internal val chooserContactLiveData = MutableLiveData<Event<Contact>>()
    val onChooserContactClicked: LiveData<Event<Contact>>
        get() = chooserContactLiveData

    internal val cursorClickLiveData = MutableLiveData<Event<Cursor>>()
    val onCursorClicked: LiveData<Event<Cursor>>
        get() = cursorClickLiveData
    // endregion

    private var defaultQueryFactory: (Boolean) -> (suspend () -> Result<List<Contact>>) = { forceFetch ->
        { repository.getContacts(forceFetch) }
    }

    /**
     * Builds the query run by search on the repository path; setSearchQueryFactory can replace it.
     */
    private var searchQueryFactory: (ContactQuery) -> (suspend () -> Result<List<Contact>>) = { search ->
        { repository.searchContacts(search) }
    }

    /**
     * The two native factories have no setters here, so native fetches always go through
     * repository.getNativeContacts.
     */
    private var defaultNativeQueryFactory: () -> (suspend () -> Result<Cursor>) = {
        { repository.getNativeContacts() }
    }

    private var nativeSearchQueryFactory: (ContactQuery) -> (suspend () -> Result<Cursor>) = { search ->
        { repository.getNativeContacts(search) }
    }

    // region live data
    private val _emptyStateLiveData = MutableLiveData<Event<Boolean>>()
    val emptyStateLiveData: LiveData<Event<Boolean>>
        get() = _emptyStateLiveData

    // region none contacts
    private val _noContactsLiveData = MutableLiveData<Event<Boolean>>()
    /**
     * Emits at most once per view model, through the hasContactsPermission guard in
     * fetchNativeContacts.
     */
    val noContactsLiveData: MutableLiveData<Event<Boolean>>
        get() = _noContactsLiveData

    /**
     * Starts from the permission check at construction. fetchNativeContacts sets it to true after
     * emitting on noContactsLiveData, so that event fires once, and never if the permission was
     * held when this object was created.
     */
    private var hasContactsPermission: Boolean = PermissionChecker.hasPermission(
        context,
        5
    )
    // endregion

    // endregion

    private var searchParams = ContactQuery("")

    // region getter
    var filter: Filter = Filter.ALL
        /**
         * Changed only through applyFilterKey, which always runs a new search afterwards.
         */
        private set
        get() = field
    // endregion

    private var contactChooserListener: ContactChooserListener? = null

    /** Clears the sync state's last favorite direction once its progress snackbar closes. */
    fun resetFavoriteSync() = FavoriteContactSyncState.reset()

    /**
     * Clears the current search and fetches the default list again.
     */
    fun resetSearch() {
        // An empty query also resets the presets, so getDisplayTitle falls back to getDisplayName
        // and getSearchMatch returns an empty string.
        searchParams = ContactQuery("")
        searchActive = false
        if (useNativeSource) {
            fetchNativeContacts(defaultNativeQueryFactory())
        } else {
            fetchDefaultContacts()
        }
    }

    /**
     * The key is compared with the localized online and favorite strings; any other key, empty
     * included, selects ALL.
     */
    fun applyFilterKey(key: String) {
        filter = when (key) {
            context.getString(R.string.online) -> Filter.ONLINE
            context.getString(R.string.favorite) -> Filter.FAVORITE
            else -> Filter.ALL
        }
        // Runs the current searchParams again so the new filter is applied to freshly fetched
        // data; in native mode the filter does not change the cursor.
        search(searchParams)
    }

    /**
     * Runs the last query again, or the default one when nothing has run yet. Example: after
     * showEmptyAndFetch stored a forced default query L, lastQuery is L, so refresh calls
     * fetchDefaultContacts without forcing rather than running L again.
     */
    fun refresh() {
        if (useNativeSource) {
            if (lastNativeQuery == null) {
                fetchNativeContacts(defaultNativeQueryFactory())
            } else {
                lastNativeQuery?.let { fetchNativeContacts(it) }
            }
        } else {
            // Groups are reloaded without forcing, and only outside selection mode.
            if (isSelectionMode.not()) {
                fetchContactGroups()
            }
            if (lastQuery == null) {
                // The first refresh in selection mode goes through showEmptyAndFetch, which forces
                // the fetch and shows the empty state.
                if (isSelectionMode) {
                    showEmptyAndFetch()
                } else {
                    fetchDefaultContacts()
                }
            } else {
                lastQuery?.let {
                    if (it == lastDefaultQuery) {
                        fetchDefaultContacts()
                    } else {
                        fetchContacts(it)
                    }
                }
            }
        }
    }

    fun search(search: ContactQuery) {
        // Stored before the fetch so getDisplayTitle and getSearchMatch label the incoming rows
        // with this query.
        searchParams = search
        // The filter spinner also re-runs the cleared query of resetSearch; that is no search.
        searchActive = search != ContactQuery("")
        if (useNativeSource) {
            fetchNativeContacts(nativeSearchQueryFactory(search))
        } else {
            fetchContacts(searchQueryFactory(search))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the current cursor is still open; earlier ones were closed when they were replaced.
        nativeCursorLiveData.value?.close()
        Logger2.log("Cleared")
    }

    fun setContactChooserListener(contactChooserListener: ContactChooserListener) {
        this.contactChooserListener = contactChooserListener
        if (contactChooserListener != null) {
            // Chooser mode stays on once set; no call here switches it back.
            this.isChooserMode = true
        }
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.isSelectionMode = selectionMode
    }

    fun setDefaultQueryFactory(default: (Boolean) -> (suspend () -> Result<List<Contact>>)) {
        // Takes effect at the next fetchDefaultContacts. A lastDefaultQuery built by the old
        // factory stays the comparison key in refresh until a forced fetch replaces it.
        defaultQueryFactory = default
    }

    /**
     * Sets the factory that builds the query used by [search].
     */
    fun setSearchQueryFactory(default: (ContactQuery) -> (suspend () -> Result<List<Contact>>)) {
        searchQueryFactory = default
    }

    fun setNativeSource(useNative: Boolean) {
        // Does not fetch anything; the new source is used from the next search, refresh or reset.
        this.useNativeSource = useNative
    }

    fun reloadGroups() {
        fetchContactGroups(true)
    }

    fun showEmptyAndFetch() {
        // A forced default fetch, which also records lastDefaultQuery, followed by an empty-state
        // event.
        fetchDefaultContacts(true)
        _emptyStateLiveData.value = Event(true)
    }

    fun openContactEditor(context: Context) {
        if (useNativeSource) {
            // In native mode the insert screen comes from ContactsQueryHelper; otherwise the app's
            // own editor is started.
            ContactsQueryHelper.openInsertContact(context)
        } else {
            ContactEditorActivity.start(context)
        }
    }

    fun onContactClicked(activityContext: Context, contact: Contact) {
        if (isChooserMode) {
            // The map is read twice. Each dialog row shows a key followed by its value in
            // parentheses when the value is not empty, e.g. key 555 with value Work gives "555
            // (Work)".
            if (contact.getContactNumbers(context).size > 1) {
                val numbers = contact.getContactNumbers(context)
                val listOfNumbers = Array(numbers.size) { "" }
                var i = 0
                for ((key, value) in numbers) {
                    val label = value
                    val entry = key
                    listOfNumbers[i] = entry + if (label.isEmpty()) "" else " ($label)"
                    i++
                }
                // The key list is taken from the same map, in the same order as the loop, so the
                // dialog index which leads back to its row's key; the click passes that key's
                // value, converted with toString, as tall.
                val numberKeys: ArrayList<String> = ArrayList(numbers.keys)
                val builder = AlertDialog.Builder(
                    activityContext,
                    android.R.style.ThemeOverlay_Material_Dialog_Alert
                )
                builder.setTitle("Select number")
                builder.setItems(listOfNumbers) { _, which ->
                    contactChooserListener?.onContactChosen(
                        imUser = contact.imUser,
                        displayName = contact.getDisplayName(context),
                        tall = numbers[numberKeys[which]].toString(),
                        email = contact.email
                    )
                }
                builder.show()
            } else {
                // With one number or none, primaryNumber is handed over without a dialog.
                contactChooserListener?.onContactChosen(
                    imUser = contact.imUser,
                    displayName = contact.getDisplayName(context),
                    tall = contact.primaryNumber,
                    email = contact.email
                )
            }
            // Chooser clicks never post a LiveData event.
            return
        }

        if (isSelectionMode) {
            // postValue hands the event over asynchronously, so observers see it after this call
            // returns.
            chooserContactLiveData.postValue(Event(contact))
        } else {
            contactClickLiveData.postValue(Event(contact))
        }
    }

    /**
     * Silences the lint check on getColumnIndex returning -1; every column below is read as if
     * present.
     */
    @SuppressLint("Range")
    fun onNativeContactClicked(activityContext: Context, cursor: Cursor) {
        if (isChooserMode) {
            // The contact id is read before the coroutine starts; the name columns are read from
            // the same cursor inside the coroutine.
            val contactId = cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            )
            viewModelScope.launch {
                var firstName = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)
                ) ?: ""
                val lastName = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3)
                ) ?: ""
                val displayName = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
                ) ?: ""
                // Example: DATA2 "Ann" and DATA3 "Lee" give "Ann Lee" when getContactsOrderBy is 0
                // and "Lee Ann" otherwise; a single non-empty part is used alone, and with neither
                // part the display name is used.
                firstName = if (firstName.isEmpty() && lastName.isEmpty()) { // for cases without data2 and data3
                    displayName
                } else if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                    if (AppUtils.getContactsOrderBy(context) == 0) { // first last
                        "$firstName $lastName"
                    } else { // last first
                        "$lastName $firstName"
                    }
                } else if (firstName.isEmpty()) {
                    lastName
                } else {
                    firstName
                }
                // The details map is shown with keys as row text and its nullable values as
                // labels, the same way as in onContactClicked.
                val result = repository.getContactDetails(contactId)
                if (result.status == Result.Status.SUCCESS && result.data != null) {
                    val numbers = result.data!!
                    if (numbers.size > 1) {
                        val listOfNumbers = Array(numbers.size) { "" }
                        var i = 0
                        for ((key, value) in numbers) {
                            val label = value
                            val entry = key
                            listOfNumbers[i] = entry + if ((label ?: "").isEmpty()) "" else " ($label)"
                            i++
                        }
                        val numberKeys: ArrayList<String> = ArrayList(numbers.keys)
                        val builder = AlertDialog.Builder(
                            activityContext,
                            android.R.style.ThemeOverlay_Material_Dialog_Alert
                        )
                        builder.setTitle("Select number")
                        builder.setItems(listOfNumbers) { _, which ->
                            contactChooserListener?.onContactChosen(
                                displayName = firstName,
                                tall = numbers[numberKeys[which]].toString()
                            )
                        }
                        builder.show()
                    } else {
                        // With at most one entry, tall ends as that entry's value, or an empty
                        // string when the value is null or the map is empty.
                        var tall = ""
                        for ((_, value) in numbers) {
                            tall = value ?: ""
                        }
                        contactChooserListener?.onContactChosen(
                            displayName = firstName,
                            tall = tall
                        )
                    }
                } else {
                    // When the lookup fails or returns no data, only the name is passed, without a
                    // number.
                    contactChooserListener?.onContactChosen(
                        displayName = firstName
                    )
                }
            }

            // As in onContactClicked, chooser clicks never post cursorClickLiveData.
            return
        }
        // Posts the cursor itself, at its current position; there is no separate selection-mode
        // path for native rows.
        cursorClickLiveData.postValue(Event(cursor))
    }

    /**
     * Example: company Acme and department Sales give "Acme | Sales"; only one of them gives that
     * value alone; neither gives an empty string.
     */
    fun getDisplayName(contact: Contact): String {
        return if (contact.hasCompany() and contact.hasDepartment())
            contact.company + " | " + contact.department
        else if (contact.hasCompany() and !contact.hasDepartment())
            contact.company
        else if (!contact.hasCompany() and contact.hasDepartment())
            contact.department
        else
            ""
    }

    /**
     * Only the first preset decides the title; each named column is shown when non-empty, and
     * getDisplayName is used otherwise.
     */
    fun getDisplayTitle(contact: Contact): String {
        return if (searchParams.presets.isNotEmpty()) {
            when (val column = searchParams.presets.first()) {
                ContactFilters.Column.firstNamePronunciation,
                ContactFilters.Column.lastNamePronunciation ->
                    if (contact.getFormattedPronunciationName(context).isNotEmpty())
                        contact.getFormattedPronunciationName(context)
                    else
                        getDisplayName(contact)
                ContactFilters.Column.otherName ->
                    if (contact.otherName.isNotEmpty())
                        contact.otherName
                    else
                        getDisplayName(contact)
                ContactFilters.Column.nameTitle ->
                    if (contact.nameTitle.isNotEmpty())
                        contact.nameTitle
                    else
                        getDisplayName(contact)
                ContactFilters.Column.email ->
                    if (contact.email.isNotEmpty())
                        contact.email
                    else
                        getDisplayName(contact)
                ContactFilters.Column.location ->
                    if (contact.location.isNotEmpty())
                        contact.location
                    else
                        getDisplayName(contact)
                else -> getDisplayName(contact)
            }
        } else {
            getDisplayName(contact)
        }
    }

    /**
     * Numbers are tried in a fixed order: phone, mobile, SMS, other, fax, then primaryNumber,
     * which is used even when empty. Only the SMS line uses a literal prefix instead of the
     * phone_no string.
     */
    fun getPhoneLabel(context: Activity, contact: Contact): String {
        return if (contact.hasPhoneNumber())
            context.getString(R.string.phone_no) + contact.phoneNumber
        else if (contact.hasMobileNumber())
            context.getString(R.string.phone_no) + contact.mobileNumber
        else if (contact.hasSmsNumber())
            "SMS: " + contact.smsNumber
        else if (contact.hasOtherNumber())
            context.getString(R.string.phone_no) + contact.otherNumber
        else if (contact.hasFax())
            context.getString(R.string.phone_no) + contact.fax
        else
            context.getString(R.string.phone_no) + contact.primaryNumber
    }

    /**
     * Returns the first number, in the same order as getPhoneLabel, that contains the search text
     * as a plain substring. Example: text "12", phone "3456", mobile "9120" returns the mobile
     * number. Without a match primaryNumber is returned; with empty text, an empty string.
     */
    fun getSearchMatch(contact: Contact): String {
        return if (searchParams.text.isEmpty())
            ""
        else if (contact.hasPhoneNumber() and (contact.phoneNumber.contains(searchParams.text)))
            contact.phoneNumber
        else if (contact.hasMobileNumber() and (contact.mobileNumber.contains(searchParams.text)))
            contact.mobileNumber
        else if (contact.hasSmsNumber() and (contact.smsNumber.contains(searchParams.text)))
            contact.smsNumber
        else if (contact.hasOtherNumber() and (contact.otherNumber.contains(searchParams.text)))
            contact.otherNumber
        else if (contact.hasFax() and (contact.fax.contains(searchParams.text)))
            contact.fax
        else
            contact.primaryNumber
    }

    /**
     * Hands out the mutable LiveData itself, so callers can post to it as well.
     */
    fun getEmptyLiveData() = emptyLiveData

    /**
     * Fetch contact groups list
     */
    private fun fetchContactGroups(forceFetch: Boolean = false) {
        // forceFetch is true only when called from reloadGroups.
        viewModelScope.launch {
            groupsLiveData.value = repository.getContactGroups(forceFetch)
        }
    }

    /**
     * Fetch contact list
     */
    fun fetchContacts(query: suspend () -> Result<List<Contact>>) {
        // Stored before the loading state and the launch, so refresh can replay this query even
        // while it is still running.
        lastQuery = query
        setLoadingState()
        viewModelScope.launch {
            // The block acts only on a successful result with non-null data; other results are
            // left to processResponse.
            processResponse(query()) {
                if (it.status == Result.Status.SUCCESS && it.data != null) {
                    Logger2.log("Result = ${it.data!!.size}")
                    // An empty list leaves the previous contacts in place and only emits the empty
                    // event.
                    if (it.data!!.isNotEmpty()) {
                        contactsLiveData.value = it.data
                        // The unfiltered list is published first and then replaced by the filtered
                        // one, so observers can see two values in a row. The ONLINE filter also
                        // needs AppUtils.isLoginVersionAtLeast53; without it the full list stays.
                        if (filter == Filter.FAVORITE) {
                            filterVisibleContacts()
                        } else if (filter == Filter.ONLINE && AppUtils.isLoginVersionAtLeast53(context)) {
                            filterOnlineContacts()
                        }
                    } else {
                        emptyLiveData.value = Event(true)
                    }
                }
            }
        }
    }

    /**
     * Filters whatever list is currently published, so calling it again changes nothing; an empty
     * result also emits the empty event.
     */
    fun filterVisibleContacts() {
        contactsLiveData.value = contactsLiveData.value?.filter { it.favorite }
        if (contactsLiveData.value?.isEmpty() == true) {
            emptyLiveData.value = Event(true)
        }
    }

    /**
     * A contact is kept when its imUser has a presence entry whose "state" is 1, and a missing
     * state counts as 1. Example: an entry without state keeps the contact; state 2 drops it; no
     * entry drops it.
     */
    fun filterOnlineContacts() {
        if (filter == Filter.ONLINE) {
            val presenceMap = PresenceHelper.getInstance(context).presenceData.value
            if (filter == Filter.ONLINE) {
                contactsLiveData.value = contactsLiveData.value?.filter {
                    it.imUser.isNotEmpty() && presenceMap!!.containsKey(
                        it.imUser
                    ) && presenceMap[it.imUser]?.optInt(
                        "state", 1
                    ) == 1
                }
                if (contactsLiveData.value?.isEmpty() == true) {
                    emptyLiveData.value = Event(true)
                }
            }
        }
    }

    /**
     * Fetch contact list with the default query
     */
    fun fetchDefaultContacts(forceFetch: Boolean = false) {
        // Only a forced query is remembered as lastDefaultQuery, which lets refresh tell a
        // replayed forced default fetch apart from other queries.
        val defaultQuery = defaultQueryFactory(forceFetch)
        if (forceFetch) {
            this.lastDefaultQuery = defaultQuery
        }
        fetchContacts(defaultQuery)
    }

    fun fetchNativeContacts(query: suspend () -> Result<Cursor>) {
        // The permission is checked again on every call, independent of the hasContactsPermission
        // field.
        if (PermissionChecker.hasPermission(context, 5)) {
            lastNativeQuery = query
            setLoadingState()
            viewModelScope.launch {
                processResponse(query()) {
                    if (it.status == Result.Status.SUCCESS) {
                        Logger2.log("Result = ${it.data?.count}")
                        // Only a cursor with at least one row replaces the current one.
                        if (it.data != null && it.data!!.count > 0) {
                            val previous = nativeCursorLiveData.value
                            nativeCursorLiveData.value = it.data
                            // The previous cursor is closed only when it is a different object, so
                            // delivering the same cursor again does not close the one on screen.
                            if (previous != null && previous !== it.data) {
                                previous.close()
                            }
                        } else {
                            // An empty cursor is closed at once and the previous cursor stays
                            // published; only the empty event is emitted.
                            it.data?.close()
                            emptyLiveData.value = Event(true)
                        }
                    }
                }
            }
        } else {
            // Without the permission every call emits the empty event, and nothing is fetched or
            // recorded.
            emptyLiveData.value = Event(true)

            // Report the missing contacts permission only once.
            if (!hasContactsPermission) {
                hasContactsPermission = true
                _noContactsLiveData.value = Event(true)
            }
        }
    }
}
