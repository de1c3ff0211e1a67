/*
 * Backs a contact chooser that lists either phonebook contacts (a List) or native device contacts
 * (a Cursor) and hands the chosen one on. Queries are suspend lambdas built by injected factories;
 * they are remembered so refresh can rerun the current query. Every result passes through
 * processResponse, which reports errors, clears loading and then publishes data or an empty event
 * through LiveData. Clicks either go straight to actionHandler, asking the user to pick a number
 * when there are several, or are posted as selection events. Every lateinit field must be assigned
 * before the code that reads it runs.
 */
package com.welsanor.call.parking.notify

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.launch
import unnamed.ApiError
import unnamed.AppUtils
import androidx.lifecycle.ViewModel
import unnamed.PhonebookContact
import unnamed.ContactChooserListener
import unnamed.ContactQuery
import unnamed.Event
import unnamed.Logger2
import unnamed.PermissionChecker
import androidx.lifecycle.MutableLiveData

open class NotifyContactListViewModel : ViewModel() {

    /** parent application **/
    lateinit var application: Application
    /**
     * Read lazily by the factory lambdas, so it must be set before any query runs, not just before
     * the factories are built.
     */
    internal lateinit var repository: ContactsRepository

    var busy = false

    /** contacts query controls **/
    private var lastContactsQuery: (suspend () -> Result<List<PhonebookContact>>)? = null
    // used for refresh
    private var currentContactsQuery: (suspend () -> Result<List<PhonebookContact>>)? = null
    /**
     * Each call returns a new lambda; requestContacts relies on that when it compares queries by
     * identity in refresh.
     */
    protected lateinit var contactsFetcherFactory: Function1<Boolean, suspend () -> Result<List<PhonebookContact>>>

    /** native query controls **/
    protected lateinit var nativeQueryFactory: Function0<suspend () -> Result<Cursor>>
    /**
     * Last native query run; refresh reruns it, or builds a fresh one from nativeQueryFactory
     * while it is null.
     */
    private var currentNativeQuery: (suspend () -> Result<Cursor>)? = null
    /**
     * Set by forceRefresh right after the forced fetch has started.
     */
    protected lateinit var refreshSignal: MutableLiveData<Event<Boolean>>
    /**
     * Read by formatFilteredName and formatMatchingField, so it must be assigned before either is
     * called.
     */
    protected lateinit var searchFilter: ContactQuery
    /**
     * Fired at most once per instance, when the permission check in fetchNativeContacts fails.
     */
    lateinit var noResultEvent: MutableLiveData<Event<Boolean>>
    /**
     * Selects the native Cursor branch of refresh instead of the phonebook list branch.
     */
    protected var useNative = false
    protected var nativeEmptyNotified = false

    /** model bindings **/
    var actionHandler: ContactChooserListener? = null

    /** state flags **/
    var isSearching = false

    //** data models **//
    var isNativeMode = false
    lateinit var errorLiveData: MutableLiveData<ApiError>
    lateinit var loadingLiveData: MutableLiveData<Boolean>
    lateinit var refreshLiveData: MutableLiveData<Boolean>
    lateinit var contactsLiveData: MutableLiveData<List<PhonebookContact>>
    lateinit var nativeCursorLiveData: MutableLiveData<Cursor>

    /** control events **/
    lateinit var emptyLiveData: MutableLiveData<Event<Boolean>>
    lateinit var contactSelectedEvent: MutableLiveData<Event<PhonebookContact>>
    lateinit var nativeCursorSelectedEvent: MutableLiveData<Event<Cursor>>
    lateinit var searchContactSelectedEvent: MutableLiveData<Event<PhonebookContact>>

    override fun onCleared() {
        super.onCleared()
        Logger2.log("Cleared")
    }

    /**
     * The same List-based contact is handled in two ways: in native mode the choice goes to
     * actionHandler directly, otherwise it is posted as an event for observers.
     */
    fun onContactClicked(activityContext: Context, contact: PhonebookContact) {
        if (isNativeMode) {
            // lets show a dialog to select number
            if (contact.getContactNumbers(application).size > 1) {
                val numberMap = contact.getContactNumbers(application)
                // Labels and keys both come from the same map iteration, so the dialog index
                // `which` picks the matching entry. For example, key "Work" with value "5551234"
                // is shown as "Work (5551234)", and tapping it passes "5551234".
                val numberArray = Array<CharSequence>(numberMap.size) { "" }
                var counter = 0
                numberMap.forEach {
                    (key, value) -> numberArray[counter++] =
                    "$key${if(value.isEmpty()) "" else " ($value)"}"
                }
                val keys = ArrayList(numberMap.keys)
                val confirmNumberDialog = AlertDialog.Builder(activityContext)
                confirmNumberDialog.setTitle("Select number")
                confirmNumberDialog.setItems(numberArray) { _, which ->
                    actionHandler?.onContactChosen(contact.imUser,
                        contact.getDisplayName(application),
                        numberMap[keys[which]].toString(), contact.email)
                }
                confirmNumberDialog.show()
            }
            else {
                // Zero or one number skips the dialog and passes primaryNumber.
                actionHandler?.onContactChosen(contact.imUser,
                    contact.getDisplayName(application),
                    contact.primaryNumber, contact.email)
            }
        }
        else {
            // postValue lets this run off the main thread; isSearching decides which observer gets
            // the selection.
            if (isSearching) {
                searchContactSelectedEvent.postValue(Event(contact))
            }
            else {
                contactSelectedEvent.postValue(Event(contact))
            }
        }
    }

    /**
     * Suppresses the lint warning about passing getColumnIndex results straight to getString.
     */
    @SuppressLint("Range")
    fun onNativeContactClicked(activityContext: Context, cursor: Cursor) {
        if (isNativeMode) {
            // Only the id is read before the coroutine starts; the name columns are read inside it
            // from the same cursor.
            val index = cursor.getString(cursor.getColumnIndex("contact_id"))
            viewModelScope.launch {
                val fName = cursor.getString(cursor.getColumnIndex("data2")) ?: ""
                val lName = cursor.getString(cursor.getColumnIndex("data3")) ?: ""
                val dName = cursor.getString(cursor.getColumnIndex("display_name")) ?: ""

                // If both name parts are empty, display_name is used; if both are set, order
                // setting 0 gives "X Y" for first name X and last name Y, and any other value
                // gives "Y X"; if only one is set, that one is used.
                var displayName = ""

                if (fName.isEmpty() && lName.isEmpty())
                    displayName = dName
                else if (fName.isNotEmpty() && lName.isNotEmpty())
                    displayName =
                        if (AppUtils.getContactsOrderBy(application) == 0)
                            "$fName $lName"
                        else
                            "$lName $fName"
                else if (fName.isEmpty())
                    displayName = lName
                else if (lName.isEmpty())
                    displayName = fName

                // Suspends for the details; the values of the returned map are what get passed on
                // as the number.
                val response = repository.getContactDetails(index)
                val contactNumbers = response.data
                if (response.status == Result.Status.SUCCESS && contactNumbers != null) {
                    // check for number count.
                    // if contains one there is no need to show a dialog.
                    if (contactNumbers.size > 1) {
                        val numberMap = contactNumbers
                        val numberArray = Array<CharSequence>(numberMap.size) { "" }
                        var counter = 0
                        numberMap.forEach {
                                (key, value) -> numberArray[counter++] =
                            "$key${if(value.isEmpty()) "" else " ($value)"}"
                        }
                        val keys = ArrayList(numberMap.keys)
                        val confirmNumberDialog = AlertDialog.Builder(activityContext)
                        confirmNumberDialog.setTitle("Select number")
                        confirmNumberDialog.setItems(numberArray) { _, which ->
                            actionHandler?.onContactChosen(displayName = displayName,
                                tall = numberMap[keys[which]].toString())
                        }
                        confirmNumberDialog.show()
                    }
                    else {
                        // With exactly one entry, its value becomes the number; with an empty map
                        // it stays "".
                        var number = ""
                        contactNumbers.forEach { entry ->
                            number = entry.value
                        }
                        actionHandler?.onContactChosen(displayName = displayName,
                            tall = number)
                    }
                }
                else {
                    // On failure or null data only the display name is passed on.
                    actionHandler?.onContactChosen(displayName = displayName)
                }
            }
        }
        else {
            // Outside native mode the cursor itself is posted for observers to read.
            nativeCursorSelectedEvent.postValue(Event(cursor))
        }
    }

    fun loadAvatar(imageAvatar: ImageView, imUser: String, isGroup: Boolean, padding: Int) {
    }

    /**
     * Non-short-circuit `and` evaluates both checks; company "C" with department "D" gives "C •
     * D", and neither gives "".
     */
    fun formatDisplayName(contact: PhonebookContact): String {
        return when {
            contact.hasCompany() and contact.hasDepartment() ->
                "${contact.company} \u2022 ${contact.department}"
            contact.hasCompany() and !contact.hasDepartment() ->
                contact.company
            !contact.hasCompany() and contact.hasDepartment() ->
                contact.department
            else -> ""
        }
    }

    /**
     * Only the first filter column matters; the matching field is shown when non-empty, otherwise
     * the company/department line, and the same applies when there are no columns at all.
     */
    fun formatFilteredName(contact: PhonebookContact): String {
        return if (searchFilter.columns.isNotEmpty()) {
            when (searchFilter.columns.first()) {
                ContactFilters.Column.firstNamePronunciation, ContactFilters.Column.lastNamePronunciation -> {
                    if (contact.getFormattedPronunciationName(application).length > 0)
                        contact.getFormattedPronunciationName(application)
                    else formatDisplayName(contact)
                }
                ContactFilters.Column.otherName -> {
                    if (contact.otherName.isNotEmpty()) contact.otherName
                    else formatDisplayName(contact)
                }
                ContactFilters.Column.nameTitle -> {
                    if (contact.nameTitle.isNotEmpty()) contact.nameTitle
                    else formatDisplayName(contact)
                }
                ContactFilters.Column.email -> {
                    if (contact.email.isNotEmpty()) contact.email
                    else formatDisplayName(contact)
                }
                ContactFilters.Column.location -> {
                    if (contact.location.isNotEmpty()) contact.location
                    else formatDisplayName(contact)
                }
                else -> formatDisplayName(contact)
            }
        } else formatDisplayName(contact)
    }

    /**
     * return number that matched search term
     * */
    fun formatMatchingField(contact: PhonebookContact): String {
        // An empty term gives "". Otherwise fields are checked in the order phone, mobile, sms,
        // other, fax, and the first that contains the term wins. For term "12", phone "999" and
        // mobile "5123", mobile is returned; if none match, primaryNumber is returned.
        return if (searchFilter.term.isEmpty()) ""
        else when {
            contact.hasPhoneNumber() and contact.phoneNumber.contains(searchFilter.term) -> contact.phoneNumber
            contact.hasMobileNumber() and contact.mobileNumber.contains(searchFilter.term) -> contact.mobileNumber
            contact.hasSmsNumber() and contact.smsNumber.contains(searchFilter.term) -> contact.smsNumber
            contact.hasOtherNumber() and contact.otherNumber.contains(searchFilter.term) -> contact.otherNumber
            contact.hasFax() and contact.fax.contains(searchFilter.term) -> contact.fax
            else -> contact.primaryNumber
        }
    }

    /**
     * wrapper used to process queries results
     **/
    fun <T> processResponse(result: Result<T>, process: (Result<T>) -> Unit) {
        // Runs on viewModelScope's main dispatcher so setValue is legal. Loading is cleared for
        // every status before process runs, and only ERROR also publishes result.error.
        viewModelScope.launch {
            when (result.status) {
                Result.Status.SUCCESS -> {}
                Result.Status.ERROR -> errorLiveData.setValue(result.error)
                else -> {}
            }
            loadingLiveData.setValue(false)
            process(result)
        }
    }

    /**
     * runs the given contacts query and publishes the result
     **/
    private fun runContactsQuery(query: suspend () -> Result<List<PhonebookContact>>) {
        // Recorded before running, so a refresh during the fetch reruns this query.
        currentContactsQuery = query
        // setValue here requires the caller to be on the main thread.
        loadingLiveData.setValue(true)
        viewModelScope.launch {
            val response = query()
            // A success with null data publishes nothing; an empty list fires emptyLiveData
            // instead of replacing the shown contacts.
            processResponse(response) {
                if (it.status == Result.Status.SUCCESS) {
                    it.data?.let { contacts ->
                        Logger2.log("Result = ${contacts.size}")
                        // let's check if list is empty
                        if (contacts.isNotEmpty()) {
                            contactsLiveData.setValue(contacts)
                        }
                        else {
                            emptyLiveData.setValue(Event(true))
                        }
                    }
                }
            }
        }
    }

    /**
     * Only forced queries are remembered as lastContactsQuery; non-forced ones just become
     * current.
     */
    private fun requestContacts(forceFetch: Boolean = false) {
        val query = contactsFetcherFactory.invoke(forceFetch)
        if (forceFetch) {
            lastContactsQuery = query
        }
        runContactsQuery(query)
    }

    private fun fetchNativeContacts(query: suspend () -> Result<Cursor>) {
        if (PermissionChecker.hasPermission(application, 5)) {
            currentNativeQuery = query
            loadingLiveData.setValue(true)
            viewModelScope.launch {
                val response = query()
                processResponse(response) {
                    if (it.status == Result.Status.SUCCESS) {
                        Logger2.log("Result = ${it.data?.count}")
                        val cursor = it.data
                        // A null cursor or one with zero rows counts as empty.
                        if (cursor != null && cursor.count > 0) {
                            nativeCursorLiveData.setValue(cursor)
                        }
                        else {
                            emptyLiveData.setValue(Event(true))
                        }
                    }
                }
            }
        }
        else {
            // Without permission, every call fires the empty event, but noResultEvent fires only
            // the first time.
            emptyLiveData.setValue(Event(true))
            if (!nativeEmptyNotified) {
                nativeEmptyNotified = true
                noResultEvent.setValue(Event(true))
            }
        }
    }

    /**
     * Phonebook trace: forceRefresh sets both current and last to q1. The next refresh sees
     * current == last and runs a non-forced q2. A later refresh sees q2 != q1 and reruns q2.
     * Before any query exists, a search forces a fetch and otherwise a plain fetch runs.
     */
    fun refresh() {
        if (useNative) {
            fetchNativeContacts(currentNativeQuery ?: nativeQueryFactory())
        }
        else {
            val execQuery = currentContactsQuery
            when {
                // first search not yet done
                execQuery == null -> {
                    if (isSearching)
                        forceRefresh()
                    else
                        requestContacts()
                }
                execQuery == lastContactsQuery -> {
                    // fetch all
                    requestContacts()
                }
                else -> runContactsQuery(execQuery)
            }
        }
    }

    /**
     * The fetch is started before the signal is set, so observers of refreshSignal see loading
     * already true.
     */
    fun forceRefresh() {
        requestContacts(true)
        refreshSignal.setValue(Event(true))
    }

}
