package com.welsanor.contacts.refactor.main

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.material.tabs.TabLayout
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.launch
import unnamed.PhonebookContact
import unnamed.ContactGroup
import unnamed.ContactQuery
import unnamed.ContactUtils

/**
 * State of the contacts screen: the source tabs (app contacts, corporate directory, phone
 * contacts), the search box with its column filters and exact match, and the department tree.
 * Each tab selection hands the new list fragment's view model a configuration through
 * [getContactListAction]; searches reach that list through [searchRequest] and [searchEnabled].
 */
class ContactsViewModel(private val repository: ContactsRepository) : BaseContactViewModel(repository) {

    /** The sources a tab can show. */
    enum class Source {
        CONTACTS,
        CORPORATE,
        PHONE
    }

    private val sources = ArrayList<Source>()
    private var source = Source.CONTACTS
    private var searchText = ""
    private var exactMatch = false
    /** The search text the last exact match was found for. */
    private var exactMatchText = ""
    private val columnFilters = LinkedHashSet<ContactFilters.Column>()
    private var groups: List<ContactGroup> = emptyList()
    private var currentDepartment: ContactGroup? = null

    /** Entries of the online/favorite spinner, matched by [ContactListViewModel.applyFilterKey]. */
    val tabTitles: List<String> = listOf(
        context.getString(R.string.all),
        context.getString(R.string.online),
        context.getString(R.string.favorite)
    )

    val tabs = MutableLiveData<ArrayList<TabLayout.Tab>>()
    private val contactListAction = MutableLiveData<(ContactListViewModel) -> Unit>()

    val searchRequest = MutableLiveData<ContactQuery?>()
    val searchEnabled = MutableLiveData<Boolean?>()
    val clearButtonVisibility = MutableLiveData<Int>(View.GONE)
    val filterVisibility = MutableLiveData<Int>(View.GONE)
    val contactListVisibility = MutableLiveData<Int>()
    val filtersAction = MutableLiveData<Map<ContactFilters.Category, List<ContactFilters.Column>>>()

    val rootDepartments = MutableLiveData<List<ContactGroup>>()
    val departmentsLiveData = MutableLiveData<List<ContactGroup>>()
    val selectedDepartment = MutableLiveData<ContactGroup?>()
    val subDepartments = MutableLiveData<List<ContactGroup>>()

    val nativeVisibility = MutableLiveData<Int>(View.GONE)
    val exactMatchVisibility = MutableLiveData<Int>(View.GONE)
    val exactMatchLiveData = MutableLiveData<ExactMatchContact>()
    val notFoundLiveData = MutableLiveData<Boolean>()
    val contactSelection = MutableLiveData<PhonebookContact>()

    val optionsExpanded = MutableLiveData<Boolean>(false)
    val searchExpanded = MutableLiveData<Boolean>(false)
    val detailsExpanded = MutableLiveData<Boolean>(false)
    val showDepartmentFilter = MutableLiveData<Boolean>(false)
    val showSearchHint = MutableLiveData<Boolean>(true)
    val isCorporateAllowed = MutableLiveData<Boolean>(false)

    fun getContactListAction(): LiveData<(ContactListViewModel) -> Unit> = contactListAction

    /**
     * Builds one tab per source this build offers. The tabs are handed over through [tabs]; adding
     * the first one selects it, which shows its list.
     */
    fun setupTabs(tabLayout: TabLayout) {
        sources.clear()
        sources.add(Source.CONTACTS)
        if (ContactUtils.hasWelsanorContacts(context)) {
            sources.add(Source.CORPORATE)
        }
        if (ContactUtils.isContactsEnabled(context) && ContactUtils.isSystemSupported(context)) {
            sources.add(Source.PHONE)
        }
        val items = ArrayList<TabLayout.Tab>()
        for (tabSource in sources) {
            items.add(tabLayout.newTab().setText(titleOf(tabSource)))
        }
        tabs.value = items
        loadDepartments()
    }

    private fun titleOf(tabSource: Source): Int = when (tabSource) {
        Source.CONTACTS -> R.string.contacts
        Source.CORPORATE -> R.string.corporate
        Source.PHONE -> R.string.phone_contacts
    }

    /**
     * Switches the source: resets filters and departments and hands the new list its queries.
     */
    fun onTabSelected(activity: FragmentActivity?, tab: TabLayout.Tab?) {
        val position = tab?.position ?: 0
        source = sources.getOrElse(position) { Source.CONTACTS }
        columnFilters.clear()
        currentDepartment = null
        exactMatch = false
        exactMatchVisibility.value = View.GONE
        // The exact-match lookup asks the corporate directory, so it is only offered there.
        nativeVisibility.value = if (source == Source.CORPORATE) View.VISIBLE else View.GONE
        // Contacts are added to the app's list or the phone's address book, never to the
        // corporate directory.
        contactListVisibility.value =
            if (source != Source.CORPORATE && ContactUtils.isEditEnabled(context)) View.VISIBLE else View.GONE
        // The online/favorite filter applies to the app's contacts only; other tabs start again
        // from its first entry.
        showSearchHint.value = source == Source.CONTACTS
        if (source != Source.CONTACTS) {
            isCorporateAllowed.value = true
        }
        showDepartmentFilter.value = source != Source.PHONE && groups.isNotEmpty()
        filtersAction.value = filtersOf(source)
        if (source != Source.PHONE && groups.isNotEmpty()) {
            rootDepartments.value = groups.filter { it.parentId == -1 }
        }
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)

        val selected = source
        contactListAction.value = { list ->
            when (selected) {
                Source.PHONE -> list.setNativeSource(true)
                Source.CORPORATE -> {
                    list.setNativeSource(false)
                    list.setSelectionMode(true)
                    list.setDefaultQueryFactory { forceFetch -> { repository.getCorporateContacts(forceFetch) } }
                    list.setSearchQueryFactory { search -> { repository.searchCorporateContacts(search) } }
                }
                Source.CONTACTS -> list.setNativeSource(false)
            }
        }
    }

    private fun filtersOf(tabSource: Source): Map<ContactFilters.Category, List<ContactFilters.Column>> =
        if (tabSource == Source.PHONE) {
            linkedMapOf(
                ContactFilters.Category.Name to listOf(
                    ContactFilters.Column.nativeFirstName,
                    ContactFilters.Column.nativeLastName,
                    ContactFilters.Column.phoneticFirstName,
                    ContactFilters.Column.phoneticLastName
                ),
                ContactFilters.Category.Contact to listOf(ContactFilters.Column.nativeNumber)
            )
        } else {
            linkedMapOf(
                ContactFilters.Category.Name to listOf(
                    ContactFilters.Column.firstNamePronunciation,
                    ContactFilters.Column.lastNamePronunciation,
                    ContactFilters.Column.otherName,
                    ContactFilters.Column.nameTitle
                ),
                ContactFilters.Category.Contact to listOf(
                    ContactFilters.Column.email,
                    ContactFilters.Column.location
                )
            )
        }

    /** Fetches the department tree from the server (the stored one when that fails); its top level is shown as chips. */
    private fun loadDepartments() {
        viewModelScope.launch {
            groups = repository.getContactGroups(true)
            if (source != Source.PHONE) {
                showDepartmentFilter.value = groups.isNotEmpty()
                if (currentDepartment == null) {
                    rootDepartments.value = groups.filter { it.parentId == -1 }
                }
            }
        }
    }

    /** Searches as the user types; the keyboard's search action runs the exact-match lookup. */
    fun setupSearch(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                if (text == searchText) return
                searchText = text
                clearButtonVisibility.value = if (text.isEmpty()) View.GONE else View.VISIBLE
                runSearch()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        editText.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && exactMatch) {
                // A found exact match is opened straight away, only while it is the current text's.
                exactMatchLiveData.value?.takeIf { exactMatchText == searchText }?.let { contactSelection.value = it.contact }
            }
            false
        }
    }

    /**
     * Sends the current text, columns and department to the list, or resets the list when there is
     * nothing to search for.
     */
    private fun runSearch() {
        val department = currentDepartment
        if (searchText.isEmpty() && department == null) {
            searchEnabled.value = true
        } else {
            searchRequest.value = ContactQuery(searchText, LinkedHashSet(columnFilters), department?.id ?: -1)
        }
        if (exactMatch) {
            lookUpExactMatch()
        }
    }

    /** Asks the corporate directory for the contact whose id is exactly the search text. */
    private fun lookUpExactMatch() {
        val text = searchText
        if (text.isEmpty()) {
            notFoundLiveData.value = true
            return
        }
        viewModelScope.launch {
            val result = repository.getExactMatch(text)
            // A slower answer to an older text is dropped.
            if (text != searchText) return@launch
            val contact = result.data
            if (result.status == Result.Status.SUCCESS && contact != null && !contact.isEmpty()) {
                exactMatchText = text
                exactMatchLiveData.value = ExactMatchContact(contact)
            } else {
                notFoundLiveData.value = true
            }
        }
    }

    fun setExactMatch(checked: Boolean) {
        exactMatch = checked
        exactMatchVisibility.value = if (checked) View.VISIBLE else View.GONE
        if (checked) {
            lookUpExactMatch()
        }
    }

    /** Empties the search box; the text watcher then resets the list. */
    fun clearSearch(editText: EditText) {
        editText.setText("")
    }

    /** Clears the text, the column filters and the department, and shows the whole list. */
    fun resetSearch(editText: EditText) {
        columnFilters.clear()
        currentDepartment = null
        filtersAction.value = filtersOf(source)
        if (source != Source.PHONE && groups.isNotEmpty()) {
            rootDepartments.value = groups.filter { it.parentId == -1 }
        }
        if (editText.text.isNullOrEmpty()) {
            searchText = ""
            searchEnabled.value = true
        } else {
            editText.setText("")
        }
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)
    }

    /** Runs the current search again, on a list that has just been emptied or replaced. */
    fun refreshSearch(editText: EditText) {
        searchText = editText.text?.toString() ?: ""
        if (searchText.isNotEmpty() || currentDepartment != null) {
            runSearch()
        }
    }

    fun collapseSearchAndOptions() {
        optionsExpanded.value = false
        searchExpanded.value = false
    }

    fun toggleOptionsExpanded() {
        optionsExpanded.value = optionsExpanded.value != true
    }

    fun toggleSearchExpanded() {
        searchExpanded.value = searchExpanded.value != true
    }

    fun toggleDetailsExpanded() {
        detailsExpanded.value = detailsExpanded.value != true
    }

    fun addColumnFilter(column: ContactFilters.Column) {
        columnFilters.add(column)
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)
        runSearch()
    }

    fun removeColumnFilter(column: ContactFilters.Column) {
        columnFilters.remove(column)
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)
        runSearch()
    }

    /**
     * Limits the list to [department]. Column filters do not apply within a department, so they
     * are dropped and the filter row says so.
     */
    fun setSelectedDepartment(department: ContactGroup) {
        currentDepartment = department
        columnFilters.clear()
        selectedDepartment.value = department
        subDepartments.value = groups.filter { it.parentId == department.id }
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)
        runSearch()
    }

    /** Shows the sub-departments of the department with [departmentId] as chips. */
    fun showDepartmentsFilters(departmentId: Int) {
        departmentsLiveData.value = groups.filter { it.parentId == departmentId }
    }

    /** Goes up one level: to the parent department, or back to the top when there is none. */
    fun selectCurrentDepartment() {
        val parentId = currentDepartment?.parentId ?: -1
        val parent = groups.firstOrNull { it.id == parentId }
        if (parentId == -1 || parent == null) {
            clearDepartmentSelection()
        } else {
            setSelectedDepartment(parent)
        }
    }

    /** Leaves the department tree and shows the top-level departments again. */
    fun clearDepartmentSelection() {
        currentDepartment = null
        rootDepartments.value = groups.filter { it.parentId == -1 }
        filtersAction.value = filtersOf(source)
        updateFilterVisibility(clearButtonVisibility.value ?: View.GONE)
        runSearch()
    }

    /** The clear-all button shows while there is text, a column filter or a department. */
    fun updateFilterVisibility(clearVisibility: Int) {
        filterVisibility.value =
            if (clearVisibility == View.VISIBLE || columnFilters.isNotEmpty() || currentDepartment != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /** Loads the avatar of [user] into [imageView], [defaultImage] while there is none. */
    fun loadContactImage(imageView: ImageView, user: String, isGroup: Boolean, defaultImage: Int) {
        repository.getSmallAvatar(imageView, user, isGroup, defaultImage)
    }

    /** A contact found by exact match, as the exact-match row shows it. */
    class ExactMatchContact(val contact: PhonebookContact) {
        /** The user whose avatar is shown. */
        val photoUri: String
            get() = contact.imUser ?: ""

        /** The key of the contact's letter background colour. */
        val colorKey: String
            get() = contact.contactId ?: ""

        fun hasPhoto(): Boolean = photoUri.isNotEmpty()

        fun getDisplayName(context: Context): String = contact.getDisplayName(context)

        fun getFormattedPronunciationName(context: Context): String =
            contact.getFormattedPronunciationName(context)

        fun getInitials(context: Context): String = contact.getIndexLetter(context)

        fun getIndexLetter(context: Context): String = contact.getIndexLetter(context)
    }
}
