package com.welsanor.contacts.refactor.data.source.local

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.data.source.ContactSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import unnamed.ApiError
import unnamed.AppUtils
import unnamed.AvatarLoader.AvatarCallback
import unnamed.BaseDataSource
import unnamed.PhonebookContact
import unnamed.ContactGroup
import unnamed.ContactQuery
import unnamed.ContactsQueryHelper
import unnamed.Logger2

/**
 * Local contact source over two databases: the contacts one (which also holds groups) and the
 * corporate one. The suspend methods move their work to ioDispatcher, which defaults to
 * Dispatchers.IO and can be swapped through the constructor. The fetch helpers receive this
 * instance rather than single DAOs.
 */
class ContactsLocalDataSource(
    /** The global application context. */
    private val application: FrsipApplication,
    /** The contacts database. */
    private val contactsDatabase: ContactsDatabase,
    /** The corporate contacts database. */
    private val corporateDatabase: ContactsCorporateDatabase,
    /** The coroutine dispatcher. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseDataSource(application), ContactSource {

    /** The contacts database access object. */
    private val contactDao: ContactDao = contactsDatabase.contactDao()

    /** The contacts group database access object. */
    private val contactGroupDao: ContactGroupDao = contactsDatabase.contactGroupDao()

    /** The corporate contacts database access object. */
    private val corporateContactDao: ContactDao = corporateDatabase.contactDao()

    /**
     * Saves the favorite contacts [list] together with [list2] and fetches the result.
     *
     * @return the resulting contacts list.
     */
    override suspend fun saveFavoriteContactsAndFetch(
        list: List<PhonebookContact>,
        list2: List<PhonebookContact>
    ): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSaveFavoriteContactsAndFetch(list, list2, this@ContactsLocalDataSource) }

    /**
     * Saves [list] of contacts and fetches the result.
     *
     * @return the resulting contacts list.
     */
    override suspend fun saveContactsAndFetch(list: List<PhonebookContact>): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSaveContactsAndFetch(list, this@ContactsLocalDataSource) }

    /**
     * Find a list of contacts matching the IM user.
     *
     * @param stringToSearch string use for search
     * @return list of contacts
     */
    override suspend fun searchImUsers(stringToSearch: String): List<PhonebookContact> =
        withContext(ioDispatcher) { fetchSearchImUsers(stringToSearch, this@ContactsLocalDataSource) }

    /**
     * Runs the favorite IM search on ioDispatcher; the helper receives this instance.
     */
    override suspend fun getFavoriteImListTsgh(stringToSearch: String): List<PhonebookContact> =
        withContext(ioDispatcher) { fetchFavoriteImListTsgh(stringToSearch, this@ContactsLocalDataSource) }

    /**
     * Updates a contact's favorite status and updates the favorites list.
     *
     * @return the result of the update in a wrapper.
     */
    override suspend fun updateFavoriteList(contact: PhonebookContact, favoriteList: List<PhonebookContact>): Result<Boolean> =
        withContext(ioDispatcher) {
            // The data source is the second argument here, between the contact and the favorites
            // list, unlike the other helpers.
            fetchUpdateFavoriteList(contact, this@ContactsLocalDataSource, favoriteList)
        }

    /**
     * isInSyncMode is accepted but never passed on, so sync mode does not change how the contact
     * is saved.
     */
    override suspend fun saveContact(
        contact: PhonebookContact, isInSyncMode: Boolean
    ): Result<PhonebookContact> = withContext(ioDispatcher) { fetchSaveContact(contact, this@ContactsLocalDataSource) }

    /**
     * Updates the record in the contacts database.
     *
     * @param contact to be saved.
     * @return the result of the update.
     */
    override suspend fun updateContact(
        contact: PhonebookContact, isInSyncMode: Boolean
    ): Result<Boolean> =
        withContext(ioDispatcher) { fetchUpdateContact(contact, this@ContactsLocalDataSource) }

    /**
     * The DAO is a parameter, so the same save-then-read can target either the contacts or the
     * corporate database.
     */
    private suspend fun saveAndFetch(contactDao: ContactDao, contactList: List<PhonebookContact>): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSaveAndFetch(contactList, contactDao, this@ContactsLocalDataSource) }

    /**
     * @return true if the contact database is not empty,
     * otherwise, false.
     */
    override suspend fun hasLocalContacts(): Boolean {
        // Unlike most methods here, there is no withContext(ioDispatcher), so the count runs on
        // the caller's dispatcher.
        Logger2.log("hasLocalContacts()")

        // Calculate the number of contacts in the database.
        val count = contactDao.getCount()

        // Return true if any contacts exist.
        Logger2.log("Count = $count")
        // An empty table gives 0 and so false.
        return count > 0
    }

    /**
     * @return true if the corporate contact database is not empty,
     * otherwise, false.
     */
    override suspend fun hasCorporateContacts(): Boolean {
        // Runs on the caller's dispatcher, not ioDispatcher, just like hasLocalContacts.
        Logger2.log("hasCorporateContacts()")
        val count = corporateContactDao.getCount()
        Logger2.log("Count = $count")
        // Zero corporate rows gives false.
        return count > 0
    }

    /** Start an audio call from the application context with the [number] and [name]. */
    override fun startCall(activity: Activity, number: String, name: String) {
        // Start call to number
        application.startCall(activity, number, name)

        // Output this action
        Logger2.log("Start audio call to $name, $number started")
    }

    /** Start a video call from the application context with the [number] and [name]. */
    override fun startVideoCall(activity: Activity, number: String, name: String) {
        // Start video call to number
        application.openChat(activity, number, name)

        // Output this action
        Logger2.log("Start video call to $name, $number started")
    }

    /** Start a conversation from the application context with the [imUser]. */
    override fun startChat(activity: Activity, imUser: String) {
        // Start conversation with the user
        application.launchLoginScreen(activity, imUser)

        // Output this action
        Logger2.log("Start conversation activity to $imUser started")
    }

    /** Big avatars are not loaded by the local source. */
    override fun getAvatar(
        imageView: ImageView, user: String, isCircle: Boolean,
        avatarIcon: Int, callback: AvatarCallback?
    ) {
        // Output this action
        Logger2.log("Get big avatar ignoring")
    }

    /** Small avatars are not loaded by the local source. */
    override fun getSmallAvatar(
        imageView: ImageView, user: String, isCircle: Boolean, avatarIcon: Int, callback: AvatarCallback?
    ) {
        // Output this action
        Logger2.log("Get small avatar ignoring")
    }

    /**
     * @return context from the application context.
     */
    override val context: Context get() {
        // Returns the application itself, so the context lives as long as the process rather than
        // as long as an activity.
        return application
    }

    /** Exact matches are not looked up locally; an empty contact is returned. */
    override suspend fun getExactMatch(id: String): Result<PhonebookContact> {
        Logger2.log("getExactMatch(id = $id) Ignore.")
        // Always reports success with a blank PhonebookContact. Callers cannot tell "not found" from a
        // match by checking the Result.
        return Result.success(PhonebookContact())
    }

    /**
     * Get all contacts from the database.
     *
     * @return result wrapper with the contacts.
     */
    override suspend fun getContacts(isInSyncMode: Boolean): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) {
            Logger2.log("getContacts()")

            // Query the contacts using the default query arguments.
            val result = Result.success(contactDao.queryContacts(getDefaultQueryArgs()))

            // The safe call logs "null" if the Result holds no data, rather than throwing.
            Logger2.log("Result = ${result.data?.size}")
            result
        }

    /**
     * Get all contacts from the corporate database.
     *
     * @param isInSyncMode true if in sync mode, otherwise, false.
     * @return result wrapper with corporate contacts.
     */
    override suspend fun getCorporateContacts(isInSyncMode: Boolean): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) {
            Logger2.log("getCorporateContacts()")

            // Query all the corporate contacts from the database.
            val result = Result.success(corporateContactDao.queryContacts(getDefaultQueryArgs()))

            // Logs "null" instead of a size if the Result has no data.
            Logger2.log("Result = ${result.data?.size}")
            result
        }

    /**
     * Get all contacts from the database using the default query arguments.
     *
     * @param isInSyncMode true if in sync mode, otherwise, false.
     * @return result wrapper with uchat contacts.
     */
    override suspend fun getUchatContacts(isInSyncMode: Boolean): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) {
            Logger2.log("getUchatContacts()")

            // Reads the same table with the same default arguments as getContacts, so both methods
            // return the same rows.
            val result = Result.success(contactDao.queryContacts(getDefaultQueryArgs()))

            Logger2.log("Result = ${result.data?.size}")
            result
        }

    /**
     * Get a contact which matches the [id],
     * with the contacts in the local database.
     *
     * @param id to match the contacts with
     * @param isInSyncMode indicates whether the app is in sync mode or not
     * @return the [PhonebookContact] in a [Result]
     */
    override suspend fun getContact(id: String, isInSyncMode: Boolean): Result<PhonebookContact> =
        withContext(ioDispatcher) { fetchContact(id, this@ContactsLocalDataSource) }

    /** @return the corporate contact matching the [id] in a [Result]. */
    override suspend fun getCorporateContact(id: String): Result<PhonebookContact> =
        withContext(ioDispatcher) { fetchCorporateContact(id, this@ContactsLocalDataSource) }

    /**
     * Delete a [contact] from the local lists.
     *
     * @param contact to be deleted.
     * @param isInSyncMode indicates whether the app is in sync mode or not.
     * @return the result of the operation.
     */
    override suspend fun deleteContact(contact: PhonebookContact, isInSyncMode: Boolean): Result<Boolean> =
        withContext(ioDispatcher) { fetchDeleteContact(contact, this@ContactsLocalDataSource) }

    /** Stores the [groups] in the database and returns the stored groups. */
    suspend fun saveContactGroups(groups: List<ContactGroup>): List<ContactGroup> {
        // No dispatcher switch, so the insert runs on the caller's context. The returned list is
        // whatever the DAO reports as stored.
        Logger2.log("saveContactGroupsForced(contacts = ${groups.size})")
        return contactGroupDao.cleanTableAndInsertAll(groups)
    }

    /** @return a list of all the contact groups stored in the database. */
    override suspend fun getContactGroups(isInSyncMode: Boolean): List<ContactGroup> =
        withContext(ioDispatcher) {
            // Return a list of all the groups in the database.
            Logger2.log("getContactGroups()")
            // Returns every stored group whatever isInSyncMode is.
            contactGroupDao.getAllGroups()
        }

    /**
     * @return the database groups whose parent is [parentId].
     */
    suspend fun getLocalContactGroups(parentId: Int): List<ContactGroup> =
        withContext(ioDispatcher) {
            // The helper gets this instance so it can reach the group DAO.
            fetchChildContactGroups(parentId, this@ContactsLocalDataSource)
        }

    /**
     * @return the [ContactGroup] associated with the [contactGroupId] in the database.
     */
    override suspend fun getContactGroup(contactGroupId: Int): ContactGroup? =
        withContext(ioDispatcher) {
            // The DAO result is returned as is: null when no group has the id.
            contactGroupDao.getGroupById(contactGroupId)
        }

    /** @return all contacts stored in the database. */
    suspend fun getAllLocalContacts(): List<PhonebookContact> =
        withContext(ioDispatcher) {
            Logger2.log("getAllContacts()")
            // Not part of ContactSource. It returns the raw DAO list, not a Result wrapper, so an
            // exception from the DAO goes straight to the caller.
            contactDao.getAllContacts()
        }

    /**
     * Find a list of contacts matching the IM user or sms number.
     *
     * @param stringToSearch string use for search
     * @return list of contacts
     */
    override suspend fun searchImAndSmsUsers(stringToSearch: String): List<PhonebookContact> =
        withContext(ioDispatcher) { fetchSearchImAndSmsUsers(stringToSearch, this@ContactsLocalDataSource) }

    /**
     * Search the corporate contacts matching the [query].
     *
     * @return list of corporate contacts in a [Result]
     */
    override suspend fun searchCorporateContacts(query: ContactQuery): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSearchCorporateContacts(query, this@ContactsLocalDataSource) }

    /**
     * @return a contact with a matching sms number.
     */
    override fun getContactBySmsNumber(
        number: String, numberWithCode: String
    ): PhonebookContact? = runBlocking {
        // runBlocking holds the calling thread until the lookup returns, and there is no switch to
        // ioDispatcher here, so the lookup runs on whatever thread calls this.
        fetchContactBySmsNumber(number, numberWithCode, this@ContactsLocalDataSource)
    }

    /**
     * @return a contact matching the [id].
     */
    override fun getContactById(id: String): PhonebookContact? = runBlocking {
        // Blocks the caller the same way as getContactBySmsNumber; null is passed through when
        // nothing matches.
        fetchContactById(id, this@ContactsLocalDataSource)
    }

    /**
     * @return a contact matching the [number].
     */
    override fun getContactByNumber(number: String): PhonebookContact? = runBlocking {
        // Blocks the caller until the helper returns; null is passed through when no contact has
        // the number.
        fetchContactByNumber(number, this@ContactsLocalDataSource)
    }

    /**
     * @return a contact matching the [imUser].
     */
    override fun getContactByImUser(imUser: String): PhonebookContact? = runBlocking {
        // Blocks the caller until the helper returns; null is passed through when no contact has
        // the IM user.
        fetchContactByImUser(imUser, this@ContactsLocalDataSource)
    }

    /** Fetches the native contacts matching the [query]. */
    override suspend fun getNativeContacts(query: ContactQuery): Result<Cursor> =
        withContext(ioDispatcher) { fetchNativeContacts(query, this@ContactsLocalDataSource) }

    /**
     * @param query a [ContactQuery] to be used to return the desired contacts.
     * @return the [PhonebookContact]s matching the query in a [Result].
     */
    override suspend fun searchContacts(query: ContactQuery): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSearchContacts(query, this@ContactsLocalDataSource) }

    /**
     * Runs the helper on ioDispatcher and hands it this instance, like the other save-and-fetch
     * methods.
     */
    override suspend fun saveCorporateContactsAndFetch(contacts: List<PhonebookContact>): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) { fetchSaveCorporateContactsAndFetch(contacts, this@ContactsLocalDataSource) }

    /**
     * Query all the favorite contacts from the database.
     *
     * @param isInSyncMode true if in sync mode, otherwise, false.
     * @return result wrapper with favorite contacts.
     */
    override suspend fun getFavoriteContactsTsgh(isInSyncMode: Boolean): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) {
            // The favorite query arguments limit the same contacts table to favorites.
            // isInSyncMode is not used.
            Logger2.log("getFavoriteContactsTsgh()")

            // Query the contacts using the favorite query arguments.
            val result = Result.success(contactDao.queryContacts(getFavoriteQueryArgs()))

            Logger2.log("Result = ${result.data?.size}")
            result
        }

    /**
     * Query all the favorite contacts from the database.
     *
     * @return result wrapper with favorite contacts.
     */
    override suspend fun getFavoriteList(): Result<List<PhonebookContact>> =
        withContext(ioDispatcher) {
            Logger2.log("getFavoriteList()")

            // Same query as getFavoriteContactsTsgh, but without a sync-mode parameter.
            val result = Result.success(contactDao.queryContacts(getFavoriteQueryArgs()))

            Logger2.log("Result = ${result.data?.size}")
            result
        }

    /**
     * Fetch the phone numbers of the native contact with the [id].
     *
     * @return map of phone number keys and values.
     */
    override suspend fun getContactDetails(id: String): Result<Map<String, String>> =
        withContext(ioDispatcher) {
            // The label lookup uses the application context, not an activity.
            Result.success(ContactsQueryHelper.getPhoneNumberLabels(context, id))
        }

    // region helpers run on ioDispatcher by the members above

    /**
     * Stored contacts are listed in the user's name order (first or last name first). The
     * pronunciation indexes come first in the order: they put favorites on top, symbols next and
     * digits last (see PhonebookContact.updateIndexes).
     */
    private fun getOrderByClause(): String =
        if (AppUtils.getContactsOrderBy(application) == 0) "indexFirstPronunciation, indexFirst"
        else "indexLastPronunciation, indexLast"

    /** Every stored contact, in the list order. */
    private fun getDefaultQueryArgs(): SupportSQLiteQuery =
        SimpleSQLiteQuery("SELECT * FROM contacts ORDER BY ${getOrderByClause()}")

    /** The stored favorite contacts, in the list order. */
    private fun getFavoriteQueryArgs(): SupportSQLiteQuery =
        SimpleSQLiteQuery("SELECT * FROM contacts WHERE isFavorite = 1 ORDER BY ${getOrderByClause()}")

    /**
     * Stored contacts matching [condition] (raw SQL without values, or null), the group [groupId]
     * (-1 for any) and the words of [searchKey]. As in the native search (ContactsQueryHelper),
     * each word must match one of the default columns, or, when [columns] names columns of the
     * app's contacts, any word one of those columns. Values are bound as parameters.
     */
    private fun buildSearchQuery(
        searchKey: String,
        condition: String? = null,
        columns: Set<ContactFilters.Column> = emptySet(),
        groupId: Int = -1
    ): SupportSQLiteQuery {
        val chosenColumns = columns.filter { it in APP_FILTER_COLUMNS }.map { it.name }
        val searchColumns = if (chosenColumns.isEmpty()) DEFAULT_SEARCH_COLUMNS else chosenColumns
        val clauses = ArrayList<String>()
        val args = ArrayList<Any>()
        condition?.let { clauses.add(it) }
        if (groupId != -1) {
            clauses.add("groupId = ?")
            args.add(groupId)
        }
        val words = searchKey.split(" ").filter { it.isNotEmpty() }
        if (words.isNotEmpty()) {
            val wordClauses = ArrayList<String>()
            for (word in words) {
                wordClauses.add(searchColumns.joinToString(" OR ", "(", ")") { "$it LIKE ?" })
                searchColumns.forEach { _ -> args.add("%$word%") }
            }
            clauses.add(wordClauses.joinToString(if (chosenColumns.isEmpty()) " AND " else " OR ", "(", ")"))
        }
        val where = if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")
        return SimpleSQLiteQuery("SELECT * FROM contacts$where ORDER BY ${getOrderByClause()}", args.toArray())
    }

    /** Indexes every contact for the list order, then replaces the stored contacts with them. */
    private suspend fun fetchSaveAndFetch(
        contactList: List<PhonebookContact>,
        contactDao: ContactDao,
        dataSource: ContactsLocalDataSource
    ): Result<List<PhonebookContact>> {
        Logger2.log("saveAndFetch(contacts = ${contactList.size})")
        contactList.forEach { it.updateIndexes(dataSource.context) }
        return Result.success(contactDao.insertAllAndQuery(dataSource.getDefaultQueryArgs(), contactList))
    }

    private suspend fun fetchSaveContactsAndFetch(
        list: List<PhonebookContact>,
        dataSource: ContactsLocalDataSource
    ): Result<List<PhonebookContact>> = dataSource.saveAndFetch(dataSource.contactDao, list)

    private suspend fun fetchSaveCorporateContactsAndFetch(
        contacts: List<PhonebookContact>,
        dataSource: ContactsLocalDataSource
    ): Result<List<PhonebookContact>> = dataSource.saveAndFetch(dataSource.corporateContactDao, contacts)

    /** As fetchSaveAndFetch, and the stored copies of [favorites] are marked favorite. */
    private suspend fun fetchSaveFavoriteContactsAndFetch(
        list: List<PhonebookContact>,
        favorites: List<PhonebookContact>,
        dataSource: ContactsLocalDataSource
    ): Result<List<PhonebookContact>> {
        Logger2.log("saveFavoriteContactsAndFetch(contacts = ${list.size}, favorites = ${favorites.size})")
        list.forEach { it.updateIndexes(dataSource.context) }
        return Result.success(
            dataSource.contactDao.insertAllWithFavoriteAndQuery(
                dataSource.context, dataSource.getDefaultQueryArgs(), list, favorites
            )
        )
    }

    /** A contact already stored under the same id is kept as it is (the insert ignores it). */
    private suspend fun fetchSaveContact(contact: PhonebookContact, dataSource: ContactsLocalDataSource): Result<PhonebookContact> {
        Logger2.log("saveContact(${contact.contactId})")
        contact.updateIndexes(dataSource.context)
        dataSource.contactDao.insert(contact)
        return Result.success(contact)
    }

    private suspend fun fetchUpdateContact(contact: PhonebookContact, dataSource: ContactsLocalDataSource): Result<Boolean> {
        Logger2.log("updateContact(${contact.contactId})")
        contact.updateIndexes(dataSource.context)
        dataSource.contactDao.updateContact(contact)
        return Result.success(true)
    }

    private suspend fun fetchDeleteContact(contact: PhonebookContact, dataSource: ContactsLocalDataSource): Result<Boolean> {
        Logger2.log("deleteContact(${contact.contactId})")
        dataSource.contactDao.deleteContact(contact)
        return Result.success(true)
    }

    /**
     * Stores the favorite state of [contact] (a contact that is not stored is left alone) and
     * marks the stored copies of the contacts in [favoriteList] favorite.
     */
    private suspend fun fetchUpdateFavoriteList(
        contact: PhonebookContact,
        dataSource: ContactsLocalDataSource,
        favoriteList: List<PhonebookContact>
    ): Result<Boolean> {
        Logger2.log("updateFavoriteList(${contact.contactId}, favorites = ${favoriteList.size})")
        contact.updateIndexes(dataSource.context)
        dataSource.contactDao.updateContact(contact)
        for (favorite in favoriteList) {
            dataSource.contactDao.getContactById(favorite.contactId)?.let {
                it.favorite = true
                it.updateIndexes(dataSource.context)
                dataSource.contactDao.updateContact(it)
            }
        }
        return Result.success(true)
    }

    /** An id that is not stored gives an error result. */
    private suspend fun fetchContact(id: String, dataSource: ContactsLocalDataSource): Result<PhonebookContact> {
        Logger2.log("getContact($id)")
        return dataSource.contactDao.getContactById(id)?.let { Result.success(it) }
            ?: Result.error(ApiError("No contact $id"))
    }

    /** Corporate contacts are looked up by IM user; one that is not stored gives an error result. */
    private suspend fun fetchCorporateContact(id: String, dataSource: ContactsLocalDataSource): Result<PhonebookContact> {
        Logger2.log("getCorporateContact($id)")
        return dataSource.corporateContactDao.getContactByUuid(id)?.let { Result.success(it) }
            ?: Result.error(ApiError("No corporate contact $id"))
    }

    private suspend fun fetchContactById(id: String, dataSource: ContactsLocalDataSource): PhonebookContact? =
        dataSource.contactDao.getContactById(id)

    private suspend fun fetchContactByImUser(imUser: String, dataSource: ContactsLocalDataSource): PhonebookContact? =
        dataSource.contactDao.getContactByUuid(imUser)

    /** Matches the number against every number column and the IM user. */
    private suspend fun fetchContactByNumber(number: String, dataSource: ContactsLocalDataSource): PhonebookContact? =
        dataSource.contactDao.getContactByLookupKey(number)

    /** Both forms are compared with the stored numbers stripped of '+', '(', ')', spaces and dashes. */
    private suspend fun fetchContactBySmsNumber(
        number: String,
        numberWithCode: String,
        dataSource: ContactsLocalDataSource
    ): PhonebookContact? = dataSource.contactDao.getContactByKeys(number, numberWithCode)

    private suspend fun fetchChildContactGroups(parentId: Int, dataSource: ContactsLocalDataSource): List<ContactGroup> =
        dataSource.contactGroupDao.getGroupsByParentId(parentId)

    private suspend fun fetchSearchContacts(query: ContactQuery, dataSource: ContactsLocalDataSource): Result<List<PhonebookContact>> =
        Result.success(
            dataSource.contactDao.queryContacts(
                dataSource.buildSearchQuery(query.searchKey, null, query.filters, query.groupId)
            )
        )

    private suspend fun fetchSearchCorporateContacts(
        query: ContactQuery,
        dataSource: ContactsLocalDataSource
    ): Result<List<PhonebookContact>> =
        Result.success(
            dataSource.corporateContactDao.queryContacts(
                dataSource.buildSearchQuery(query.searchKey, null, query.filters, query.groupId)
            )
        )

    private suspend fun fetchSearchImUsers(searchKey: String, dataSource: ContactsLocalDataSource): List<PhonebookContact> =
        dataSource.contactDao.queryContacts(dataSource.buildSearchQuery(searchKey, HAS_IM_USER))

    private suspend fun fetchSearchImAndSmsUsers(searchKey: String, dataSource: ContactsLocalDataSource): List<PhonebookContact> =
        dataSource.contactDao.queryContacts(
            dataSource.buildSearchQuery(searchKey, "($HAS_IM_USER OR $HAS_SMS_NUMBER)")
        )

    private suspend fun fetchFavoriteImListTsgh(searchKey: String, dataSource: ContactsLocalDataSource): List<PhonebookContact> =
        dataSource.contactDao.queryContacts(
            dataSource.buildSearchQuery(searchKey, "isFavorite = 1 AND $HAS_IM_USER")
        )

    /** The cursor is null without the READ_CONTACTS permission. */
    private suspend fun fetchNativeContacts(query: ContactQuery, dataSource: ContactsLocalDataSource): Result<Cursor> =
        Result.success(ContactsQueryHelper.queryCursor(dataSource.context, query))

    // endregion

    private companion object {
        const val HAS_IM_USER = "(imUser IS NOT NULL AND imUser != '')"
        const val HAS_SMS_NUMBER = "(smsNumber IS NOT NULL AND smsNumber != '')"

        /** The columns a search matches when the query names none. */
        val DEFAULT_SEARCH_COLUMNS = listOf(
            "firstName", "lastName", "fullName", "company", "department", "jobTitle", "employeeType",
            "faculty", "studentProgram", "studentYear", "studentLevel", "phoneNumber", "mobileNumber",
            "otherNumber", "smsNumber", "imUser"
        )

        /** The filter columns that are columns of the app's contacts, named as in the table. */
        val APP_FILTER_COLUMNS = setOf(
            ContactFilters.Column.firstNamePronunciation,
            ContactFilters.Column.lastNamePronunciation,
            ContactFilters.Column.otherName,
            ContactFilters.Column.nameTitle,
            ContactFilters.Column.email,
            ContactFilters.Column.location
        )
    }
}
