/*
 * Merges a remote contact service and a local store behind one ContactSource, deciding per call
 * which side answers and keeping the local copy in step with remote writes. Reads of contact lists
 * go through the generic getContacts. It asks the local side whether it has data, calls the remote
 * side only when forced or empty, and hands successful remote lists to a save-and-fetch step that
 * returns what the local store then holds. Saves, updates and deletes either touch only the local
 * store or go remote first and mirror into the local store on success, after which the favorite
 * list may be refreshed. Lookups, searches, avatars and call or chat launches are plain
 * delegations, and the blocking wrappers let non-coroutine callers wait for suspend results.
 */
package com.welsanor.contacts.refactor.data.source

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.widget.ImageView
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.WelsanorRepository
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.stripPhoneNumber
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import unnamed.AvatarLoader.AvatarCallback
import unnamed.PhonebookContact
import unnamed.ContactGroup
import unnamed.ContactGroupResponse
import unnamed.ContactQuery
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.RetrofitClient
import unnamed.AppUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * Combines the remote and local contact sources. Remote data is fetched when a fetch is forced
 * or when nothing is stored locally; otherwise the locally stored contacts are returned.
 */
class ContactsRepository(
    private val application: FrsipApplication,
    private val remoteDataSource: ContactSource,
    internal val localDataSource: ContactSource,
    private val ioDispatcher: CoroutineDispatcher
) : WelsanorRepository(application), ContactSource {

    companion object {

        /**
         * Builds the production graph: a Retrofit client aimed at the profile address, a remote
         * source on top of it, and a local source backed by the personal and corporate databases
         * opened for the current user address. getContactGroups, syncNames, getLocalContactGroups
         * and saveContactGroups cast the sources to these concrete classes, so a repository built
         * another way must still pass them for those calls to work.
         */
        @JvmStatic
        fun createInstance(application: FrsipApplication, context: Context): ContactsRepository {
            val retrofit = RetrofitClient.RetrofitFactory.createRetrofit(context, NetworkManager.getProfileAddress(context))
            val contactsRemoteDataSource =
                ContactsRemoteDataSource(application, retrofit)
            val contactsLocalDataSource = ContactsLocalDataSource(
                application,
                ContactsDatabase.getDatabase(context, Profile.getUserAddress(context)),
                ContactsCorporateDatabase.getDatabase(context, Profile.getUserAddress(context)),
                Dispatchers.IO
            )
            return ContactsRepository(
                application,
                contactsRemoteDataSource,
                contactsLocalDataSource,
                Dispatchers.IO
            )
        }
    }

    /**
     * Exposes the application itself as the Context used by the favorite feature checks and
     * saveFavorite calls.
     */
    override val context: Context
        get() = application

    /**
     * Shared fetch policy for every list-returning read. Each step is a lambda, so callers can
     * swap the remote call, the local fallback, the post-processing and the emptiness check;
     * getCorporateContacts, for example, passes hasCorporateContacts so corporate data is judged
     * on its own. The result comes from the local side whenever the remote side is skipped, fails,
     * or succeeds with null data; otherwise it is whatever processRemoteContacts returns.
     */
    suspend fun getContacts(
        forceFetch: Boolean = false,
        defaultLocalSource: suspend () -> Result<List<PhonebookContact>> = { localDataSource.getContacts(false) },
        remoteSource: suspend () -> Result<List<PhonebookContact>>,
        customLocalSource: (suspend () -> Result<List<PhonebookContact>>)? = null,
        processRemoteContacts: suspend (List<PhonebookContact>) -> Result<List<PhonebookContact>> =
            { contacts -> saveContactsAndFetch(contacts) },
        hasLocalContacts: suspend () -> Boolean = { this@ContactsRepository.hasLocalContacts() }
    ): Result<List<PhonebookContact>> {

        Logger2.debug("getContacts()")
        // The emptiness check runs even when forceFetch is true, so hasLocalContacts is called
        // exactly once on every path.
        val localEmpty = !hasLocalContacts()
        // Example: forceFetch false with stored contacts returns local data without a remote call;
        // forceFetch false with an empty store still goes remote.
        if (!forceFetch && !localEmpty) {
            return getLocalContactsOrDefault(customLocalSource, defaultLocalSource)
        }
        Logger2.debug("force fetching. isLocalEmpty = $localEmpty")
        val remoteResult = remoteSource()
        // Any status other than SUCCESS falls back to local data, so a failed refresh still
        // returns whatever was stored before, even if that is empty.
        if (remoteResult.status != Result.Status.SUCCESS) {
            return getLocalContactsOrDefault(customLocalSource, defaultLocalSource)
        }
        // syncNames runs before processRemoteContacts, so the name map it saves is built from
        // local contacts as stored before this remote batch is processed.
        syncNames()
        return remoteResult.data?.let {
            Logger2.debug("Success. Contacts = ${it.size}")
            processRemoteContacts(it)
        } ?: run {
            return getLocalContactsOrDefault(customLocalSource, defaultLocalSource)
        }
    }

    /**
     * A non-null customLocalSource always wins over defaultLocalSource. The invoked lambdas return
     * non-null results, so the elvis branch is reached only when no custom source was given.
     */
    private suspend fun getLocalContactsOrDefault(
        customLocalSource: (suspend () -> Result<List<PhonebookContact>>)?,
        defaultLocalSource: suspend () -> Result<List<PhonebookContact>>
    ): Result<List<PhonebookContact>> {
        Logger2.debug("Returning local contacts.")
        return customLocalSource?.let {
            Logger2.debug("Returning custom query contacts.")
            it.invoke()
        } ?: run {
            Logger2.debug("Returning default local contacts.")
            defaultLocalSource.invoke()
        }
    }

    /**
     * runBlocking waits for its child coroutines before returning, so the Deferred handed back is
     * already completed and the calling thread stays blocked until the favorite search finishes.
     */
    fun deferredFavoriteImList(searchKey: String): Deferred<List<PhonebookContact>> = runBlocking {
        return@runBlocking async { getFavoriteImListTsgh(searchKey) }
    }

    /**
     * Blocking entry for callers that cannot suspend, such as Java code; awaiting the already
     * completed Deferred just yields its value.
     */
    fun getFavoriteImListTsghJava(searchKey: String): List<PhonebookContact> = runBlocking {
        deferredFavoriteImList(searchKey).await()
    }

    /**
     * Same pattern as deferredFavoriteImList: the search completes inside runBlocking before this
     * returns.
     */
    fun deferredSearchImAndSmsUsers(searchKey: String): Deferred<List<PhonebookContact>> = runBlocking {
        async { searchImAndSmsUsers(searchKey) }
    }

    fun searchImAndSmsUsersJava(searchKey: String): List<PhonebookContact> = runBlocking {
        deferredSearchImAndSmsUsers(searchKey).await()
    }

    fun deferredSearchImUsers(searchKey: String): Deferred<List<PhonebookContact>> = runBlocking {
        async {
            searchImUsers(searchKey)
        }
    }

    fun searchImUsersJava(searchKey: String): List<PhonebookContact> = runBlocking {
        deferredSearchImUsers(searchKey).await()
    }

    /**
     * Blocks the caller until getContactDetails finishes and returns its result for the given
     * native contact id, the same number map syncNames reads.
     */
    fun getNumbersOfNativeContactAsync(id: String): Result<Map<String, String>> = runBlocking {
        deferredGetNumbersOfNativeContact(id).await()
    }

    fun deferredGetNumbersOfNativeContact(id: String): Deferred<Result<Map<String, String>>> = runBlocking {
        async {
            getContactDetails(id)
        }
    }

    /**
     * Blocks until the native contact query completes. The Cursor is returned open, so the caller
     * owns it and should close it, as syncNames does with use.
     */
    fun searchNativeContacts(search: ContactQuery): Result<Cursor> = runBlocking {
        deferredSearchNativeContacts(search).await()
    }

    fun deferredSearchNativeContacts(search: ContactQuery): Deferred<Result<Cursor>> = runBlocking {
        async { getNativeContacts(search) }
    }

    /**
     * Runs saveContact inside runBlocking and waits for it. updateRemote is omitted, so the
     * default declared on ContactSource applies, since Kotlin overrides cannot declare their own
     * defaults.
     */
    fun saveContactsAsync(contact: PhonebookContact): Result<PhonebookContact> = runBlocking {
        async { saveContact(contact) }.await()
    }

    /**
     * An empty imUser short-circuits to null without querying the local store.
     */
    override fun getContactByImUser(imUser: String): PhonebookContact? {
        Logger2.debug("getContactByImUser($imUser)")
        return if (imUser.isNotEmpty())
            localDataSource.getContactByImUser(imUser)
        else null
    }

    /**
     * Number lookups read only the local store; the remote side is never consulted.
     */
    override fun getContactByNumber(number: String): PhonebookContact? {
        Logger2.debug("getContactByImUser($number)")
        return localDataSource.getContactByNumber(number)
    }

    override fun getContactById(id: String): PhonebookContact? {
        Logger2.debug("getContactById($id)")
        return localDataSource.getContactById(id)
    }

    override fun getContactBySmsNumber(number: String, numberWithCode: String): PhonebookContact? {
        Logger2.debug("getContactBySmsNumber($number, $numberWithCode)")
        return localDataSource.getContactBySmsNumber(number, numberWithCode)
    }

    /**
     * Uchat lists use the default local source, the default emptiness check and plain
     * saveContactsAndFetch, so only the remote call differs from the generic policy.
     */
    override suspend fun getUchatContacts(
        forceFetch: Boolean
    ): Result<List<PhonebookContact>> {
        Logger2.debug("getUchatContacts(forceFetch = $forceFetch)")
        return getContacts(
            forceFetch,
            remoteSource = { remoteDataSource.getUchatContacts(forceFetch) }
        )
    }

    /**
     * With updateRemote false, only the local store is written. Otherwise the remote write goes
     * first, and on SUCCESS with data the contact the remote side returned, not the argument, is
     * saved locally. The remote result is returned even if that local save fails.
     */
    override suspend fun saveContact(
        contact: PhonebookContact,
        updateRemote: Boolean
    ): Result<PhonebookContact> {
        Logger2.debug("saveContacts(contact = ${contact.getDisplayName(application)}, updateRemote = $updateRemote)")

        val result: Result<PhonebookContact> = if (!updateRemote) {
            val savedResult = localDataSource.saveContact(contact)
            Logger2.debug("saveContact() to local done. Result = ${savedResult.data?.getDisplayName(application)}")
            savedResult
        } else {
            val remoteResult = remoteDataSource.saveContact(contact, updateRemote)
            // Update local datasource
            if (remoteResult.status == Result.Status.SUCCESS) {
                remoteResult.data?.let {
                    localDataSource.saveContact(it)
                }
            }
            Logger2.debug("saveContact() to remote done. Result = ${remoteResult.data?.getDisplayName(application)}")
            remoteResult
        }

        // The favorite step runs when either flag is on; or is a non-short-circuit infix call, so
        // both checks are evaluated. saveFavorite is called only when the device supports
        // favorites, while updateFavoriteList runs whenever either flag is on and the save
        // succeeded with data.
        if (AppUtils.isSupportFavoriteEnabled(context) or DeviceFeatures.supportsFavorites(context)) {
            if (result.status == Result.Status.SUCCESS) {
                result.data?.let {
                    Logger2.debug("contact result not null.")
                    if (DeviceFeatures.supportsFavorites(context)) {
                        it.saveFavorite(context, true)
                    }

                    // Uses the single-argument updateFavoriteList, so the favorites argument takes
                    // its default from ContactSource.
                    updateFavoriteList(it)
                }
            }
        }
        return result
    }

    /**
     * Calls saveContact with its default updateRemote. On SUCCESS it marks the returned contact as
     * a local favorite and refreshes the favorite list regardless of the feature flags. When a
     * flag is on, saveContact has already run its own favorite step, so both run.
     */
    suspend fun saveContactTsgh(contact: PhonebookContact): Result<PhonebookContact> {
        Logger2.debug("saveContactTsgh(contact = ${contact.getDisplayName(application)})")

        val saveResult = saveContact(contact)

        if (saveResult.status == Result.Status.SUCCESS) {
            saveResult.data?.let {
                Logger2.debug("contact result not null.")
                // always save local favorite
                it.saveFavorite(context, true)

                updateFavoriteList(it)
            }
        }
        return saveResult
    }

    /**
     * A forced read goes only to the remote side and does not write the result into the local
     * store.
     */
    override suspend fun getContact(id: String, forceFetch: Boolean): Result<PhonebookContact> {
        Logger2.debug("getContact(id = $id, forceFetch = $forceFetch)")
        return if (forceFetch) remoteDataSource.getContact(id) else localDataSource.getContact(
            id
        )
    }

    /**
     * Non-forced reads come from the local group table. A forced read fetches the remote group
     * tree, flattens it with parseContactGroups and returns what saveContactGroups returns; a
     * failed fetch falls back to local groups.
     */
    override suspend fun getContactGroups(
        forceFetch: Boolean
    ): List<ContactGroup> {
        Logger2.debug("getContactGroups(forceFetch = $forceFetch))")

        if (!forceFetch) {
            return localDataSource.getContactGroups()
        }

        // This cast requires remoteDataSource to be a ContactsRemoteDataSource; any other
        // implementation throws ClassCastException here.
        val remoteResult = (remoteDataSource as ContactsRemoteDataSource).fetchContactGroups()
        return if (remoteResult.status == Result.Status.SUCCESS) {
            // A SUCCESS with null data throws on the !! rather than falling back to local groups.
            val contactGroups = parseContactGroups(remoteResult.data!!)
            saveContactGroups(contactGroups)
        } else {
            Logger2.warn("Fetching Contact Groups from Remote Source failed")
            localDataSource.getContactGroups()
        }
    }

    /**
     * Builds a lookup from IM user names and normalized phone keys to name details, then hands it
     * to application.saveSettings. Local contacts are tagged with a contactId prefixed system- and
     * carry their imUser as id. Native phone contacts are tagged native- and carry no id entry.
     * Native rows are processed after local ones, so a phone key present in both ends up pointing
     * at the native entry.
     */
    suspend fun syncNames() {
        Logger2.debug("*** syncNames() : start ***")
        val localContacts = (localDataSource as ContactsLocalDataSource).getAllLocalContacts()

        // Several keys share one profileMap instance: a contact with an imUser and three non-empty
        // numbers that yield distinct keys adds four entries, all pointing at the same map.
        val contactMap: HashMap<String, Map<String, String>> = HashMap()

        localContacts.forEach {
            val profileMap: HashMap<String, String> = HashMap()
            profileMap["firstName"] = it.firstName
            profileMap["lastName"] = it.lastName
            profileMap["contactId"] = "system-${it.contactId}"
            profileMap["id"] = it.imUser
            // Later puts overwrite earlier ones, so when two contacts produce the same key, the
            // one processed last wins.
            contactMap[it.imUser] = profileMap

            if (it.smsNumber.isNotEmpty()) {
                // Each number is stripped by stripPhoneNumber and then converted by
                // AppUtils.toSmsKey, so local and native numbers are keyed the same way. The !!
                // throws if toSmsKey returns null.
                val smsNumber = AppUtils.toSmsKey(it.smsNumber.stripPhoneNumber())!!
                contactMap[smsNumber] = profileMap
            }

            if (it.mobileNumber.isNotEmpty()) {
                val mobileNumber = AppUtils.toSmsKey(it.mobileNumber.stripPhoneNumber())!!
                contactMap[mobileNumber] = profileMap
            }

            if (it.phoneNumber.isNotEmpty()) {
                val phoneNumber = AppUtils.toSmsKey(it.phoneNumber.stripPhoneNumber())!!
                contactMap[phoneNumber] = profileMap
            }

            if (it.otherNumber.isNotEmpty()) {
                val otherNumber = AppUtils.toSmsKey(it.otherNumber.stripPhoneNumber())!!
                contactMap[otherNumber] = profileMap
            }
        }
        val localSearchQuery = ContactQuery()
        val nativeResult = getNativeContacts(localSearchQuery)
        // use closes the cursor once the loop ends, even if a row throws. A null data result skips
        // the native pass entirely.
        nativeResult.data?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows are skipped only when the CONTACT_ID column is missing. A null id becomes
                // the empty string and still produces a native- entry.
                val dataIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                if (dataIdIndex >= 0) {
                    val id: String = if (!cursor.isNull(dataIdIndex)) cursor.getString(dataIdIndex) ?: "" else ""
                    val profileMap: HashMap<String, String> = HashMap()
                    profileMap.put(
                        "firstName", if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)))
                            cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)
                            ) ?: ""
                        else ""
                    )
                    profileMap.put(
                        "lastName", if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3)))
                            cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3)
                            ) ?: ""
                        else ""
                    )
                    // The native- prefix distinguishes these entries from local ones, which use
                    // system-.
                    profileMap["contactId"] = "native-${id}"

                    // Every number returned for this contact becomes a key. A failed or null
                    // details result adds no keys, leaving this row's map unused.
                    getContactDetails(id).data?.let {
                        it.forEach { number ->
                            val smsNumber = AppUtils.toSmsKey(number.value.stripPhoneNumber())!!
                            contactMap[smsNumber] = profileMap
                        }
                    }
                }
            }
        }
        // The whole map is saved in one call at the end, so nothing is written if any earlier step
        // throws.
        application.saveSettings(contactMap)
    }

    /**
     * Flattens the nested group response breadth-first into ContactGroup rows that record their
     * parent id. A synthetic root with id -1 wraps the top-level groups, so those rows get parent
     * -1. Example: [A with child A1, B] yields A(-1), B(-1), A1(A's id). An empty input gives an
     * empty list.
     */
    fun parseContactGroups(contactsGroupsFromResponse: List<ContactGroupResponse>): List<ContactGroup> {
        Logger2.debug("parseContactGroups(contactsGroupsFromResponse = ${contactsGroupsFromResponse.size}))")
        val rootGroupResponse = ContactGroupResponse(
            -1,
            "",
            "", contactsGroupsFromResponse
        )
        // The LinkedList serves as a FIFO queue: add appends at the tail and poll takes from the
        // head, which produces the level-by-level order.
        val stack = LinkedList<ContactGroupResponse>()
        val groupList = ArrayList<ContactGroup>()

        stack.add(rootGroupResponse)
        while (!stack.isEmpty()) {
            // The loop condition guarantees the queue is non-empty, so poll never returns null and
            // the !! cannot fire.
            val currentProcessed = stack.poll()!!

            currentProcessed.children.forEach { child ->
                groupList.add(
                    ContactGroup(
                        child.id, child.name, child.description,
                        currentProcessed.id
                    )
                )

                stack.add(child)
            }

        }
        return groupList;
    }

    /**
     * Follows the generic policy, except that when either favorite flag is on the remote favorite
     * list is fetched as well and saved alongside the contacts. A failed or null favorite fetch is
     * passed as an empty list.
     */
    override suspend fun getContacts(forceFetch: Boolean): Result<List<PhonebookContact>> {
        Logger2.debug("getContacts(forceFetch = $forceFetch))")
        return getContacts(
            forceFetch,
            remoteSource = { remoteDataSource.getContacts(forceFetch) },
            processRemoteContacts = { contacts ->
                if (!(AppUtils.isSupportFavoriteEnabled(context) or
                            DeviceFeatures.supportsFavorites(context))) {
                    saveContactsAndFetch(contacts)
                } else {
                    Logger2.debug("Favorite contacts are supported")
                    saveFavoriteContactsAndFetch(contacts, remoteDataSource.getFavoriteList().data ?: emptyList())
                }
            }
        )
    }

    /**
     * Fills missing contactIds before saving, mutating the passed contacts. The fallback id is the
     * plain concatenation of first name, last name and phone number, so Ann, Lee and 555 give
     * AnnLee555, and two contacts with the same three values get the same id.
     */
    override suspend fun saveCorporateContactsAndFetch(
        contacts: List<PhonebookContact>
    ): Result<List<PhonebookContact>> {
        Logger2.debug("saveCorporateContactsAndFetch(contacts = ${contacts.size})")

        contacts.forEach { contact ->
            if (contact.contactId.isEmpty()) {
                contact.contactId = contact.firstName + contact.lastName + contact.phoneNumber
            }
        }

        return localDataSource.saveCorporateContactsAndFetch(contacts)
    }

    override suspend fun saveContactsAndFetch(
        contacts: List<PhonebookContact>
    ): Result<List<PhonebookContact>> {
        Logger2.debug("saveContactsAndFetch(contacts = ${contacts.size})")
        return localDataSource.saveContactsAndFetch(contacts)
    }

    override suspend fun getFavoriteList(): Result<List<PhonebookContact>> {
        Logger2.debug("getFavoriteList()")
        return localDataSource.getFavoriteList()
    }

    /**
     * Corporate lists use their own local query and emptiness check, so a populated personal store
     * does not stop a corporate fetch when the corporate store is empty.
     */
    override suspend fun getCorporateContacts(
        forceFetch: Boolean
    ): Result<List<PhonebookContact>> {
        Logger2.debug("getCorporateContacts(forceFetch = $forceFetch)")
        return getContacts(
            forceFetch,
            defaultLocalSource = { localDataSource.getCorporateContacts() },
            remoteSource = { remoteDataSource.getCorporateContacts() },
            processRemoteContacts = { contacts -> saveCorporateContactsAndFetch(contacts) },
            hasLocalContacts = { hasCorporateContacts() }
        )
    }

    override suspend fun searchCorporateContacts(
        search: ContactQuery
    ): Result<List<PhonebookContact>> {
        Logger2.debug("searchForporateContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size})")
        return localDataSource.searchCorporateContacts(search)
    }

    override suspend fun getCorporateContact(corporateContactName: String): Result<PhonebookContact> {
        Logger2.debug("getCorporateContact(id = $corporateContactName)")
        return localDataSource.getCorporateContact(corporateContactName)
    }

    /**
     * With updateRemote true, the local delete happens only after a remote SUCCESS, and its own
     * result is ignored. When a favorite flag is on and the delete succeeded with non-null data,
     * even false, the returned result is replaced by the result of updateFavoriteList().
     */
    override suspend fun deleteContact(contact: PhonebookContact, updateRemote: Boolean): Result<Boolean> {
        Logger2.debug("deleteContact(contact = ${contact.getDisplayName(application)}, updateRemote = $updateRemote)")

        var result: Result<Boolean>
        if (!updateRemote) {
            result = localDataSource.deleteContact(contact)
            Logger2.debug("deleteContact() local done. Result = ${result.data}")
        } else {
            result = remoteDataSource.deleteContact(contact, updateRemote)
            if (result.status == Result.Status.SUCCESS) {
                localDataSource.deleteContact(contact)
            }
            Logger2.debug("deleteContact() remote done. Result = ${result.data}")

        }
        if (AppUtils.isSupportFavoriteEnabled(context) or DeviceFeatures.supportsFavorites(context)) {
            if (result.status == Result.Status.SUCCESS) {
                result.data?.let {
                    result = updateFavoriteList()
                }
            }
        }
        return result
    }

    /**
     * Deletes with the default updateRemote, then on SUCCESS with data returns the favorite-list
     * refresh result instead of the delete result. With a flag on, deleteContact has already
     * refreshed, so the refresh runs in both places.
     */
    suspend fun deleteContactTsgh(contact: PhonebookContact): Result<Boolean> {
        Logger2.debug("deleteContactTsgh(contact = ${contact.getDisplayName(application)})")

        val deleteResult = deleteContact(contact)
        if (deleteResult.status == Result.Status.SUCCESS) {
            deleteResult.data?.let {
                // Update favorite list
                return updateFavoriteList()
            }
        }
        return deleteResult
    }

    /**
     * With either flag on, builds the new favorite set from the locally stored list: a contact
     * marked favorite is appended, otherwise entries with its contactId are removed. Only that set
     * is sent to the remote side. The local list is updated only when the remote call reports
     * SUCCESS with data true, and the remote result is returned either way. Without the flags,
     * only the local store is updated.
     */
    override suspend fun updateFavoriteList(contact: PhonebookContact, favorites: List<PhonebookContact>): Result<Boolean> {
        Logger2.debug("updateFavoriteList(contact = ${contact.getDisplayName(application)}, favorites = ${favorites.size})")

        if (AppUtils.isSupportFavoriteEnabled(context) or DeviceFeatures.supportsFavorites(context)) {
            // A failed or null local read starts from an empty list, so the remote set then holds
            // at most this one contact.
            val list = localDataSource.getFavoriteList().data
                ?.toMutableList() ?: mutableListOf()

            val tmpList =
                if (contact.favorite) {
                    list.add(contact)
                    list
                } else {
                    list.filter { it.contactId != contact.contactId }
                        .toMutableList()
                }

            return remoteDataSource.updateFavoriteList(favorites = tmpList).also { result ->
                Logger2.warn("remoteResult= ${result.status}, ${result.data} ")
                if (result.status == Result.Status.SUCCESS &&
                    result.data == true
                ) {
                    localDataSource.updateFavoriteList(contact)
                }
            }
        } else {
            return localDataSource.updateFavoriteList(contact)
        }
    }

    /**
     * Background refresh always forces a remote fetch; the Uchat flag picks which remote list is
     * requested.
     */
    suspend fun fetchContactsInBackground(): Result<List<PhonebookContact>> {
        Logger2.debug("fetchContactsInBackground()")
        return if (DeviceFeatures.isUchatEnabled()) getUchatContacts(true) else getContacts(
            true
        )
    }

    /**
     * Local-only when updateRemote is false. Otherwise the remote update goes first, and the
     * argument contact is written locally after a remote SUCCESS. With a favorite flag on, a
     * successful result with non-null data is replaced by the favorite-list refresh result.
     */
    override suspend fun updateContact(
        contact: PhonebookContact,
        updateRemote: Boolean
    ): Result<Boolean> {
        Logger2.debug("updateContact(contact = ${contact.getDisplayName(application)}, updateRemote = $updateRemote)")

        var result: Result<Boolean>
        if (!updateRemote) {
            result = localDataSource.updateContact(contact)
            Logger2.debug("updateContact() local done. Result = ${result.data}")
        } else {
            result = remoteDataSource.updateContact(contact, updateRemote)
            if (result.status == Result.Status.SUCCESS) {
                localDataSource.updateContact(contact)
            }
            Logger2.debug("updateContact() remote done. Result = ${result.data}")

        }
        if (AppUtils.isSupportFavoriteEnabled(context) or DeviceFeatures.supportsFavorites(context)) {
            if (result.status == Result.Status.SUCCESS) {
                result.data?.let {
                    result = updateFavoriteList()
                }
            }
        }

        return result
    }

    /**
     * Unlike deleteContactTsgh, this discards the favorite refresh result and returns the update
     * result.
     */
    suspend fun updateContactTsgh(contact: PhonebookContact): Result<Boolean> {
        Logger2.debug("updateContactTsgh(contact = ${contact.getDisplayName(application)})")

        val saveResult = updateContact(contact)
        if (saveResult.status == Result.Status.SUCCESS) {
            saveResult.data?.let {
                // Update favorite list
                updateFavoriteList()
            }
        }
        return saveResult
    }

    override suspend fun getContactGroup(
        groupId: Int
    ): ContactGroup? {
        return localDataSource.getContactGroup(groupId)
    }

    /**
     * Reads groups of one specialized type straight from the local store; like saveContactGroups,
     * it needs the concrete ContactsLocalDataSource.
     */
    suspend fun getLocalContactGroups(specializedGroupType: Int): List<ContactGroup> {
        return (localDataSource as ContactsLocalDataSource).getLocalContactGroups(
            specializedGroupType
        )
    }

    /**
     * Returns what the local store reports after saving, which getContactGroups passes back to its
     * caller.
     */
    suspend fun saveContactGroups(contactGroups: List<ContactGroup>): List<ContactGroup> {
        Logger2.debug("saveContactGroups(contacts = ${contactGroups.size})")
        return (localDataSource as ContactsLocalDataSource).saveContactGroups(contactGroups)
    }

    /**
     * Call and chat launches go through the local source; the repository only adds logging.
     */
    override fun startCall(activity: Activity, number: String, name: String) {
        Logger2.debug("Starting audio call with $name, $number")
        localDataSource.startCall(
            activity,
            number,
            name
        )
    }

    override fun startChat(activity: Activity, imUser: String) {
        Logger2.debug("Starting conversation with $imUser")
        localDataSource.startChat(
            activity,
            imUser
        )
    }

    override fun startVideoCall(activity: Activity, number: String, name: String) {
        Logger2.debug("Starting video call with $name, $number")
        localDataSource.startVideoCall(
            activity,
            number,
            name
        )
    }

    /**
     * Favorites use a custom local query for the fallback, but the emptiness check is the default
     * hasLocalContacts rather than one for favorites. Remote favorites are saved together with the
     * remote favorite list, or with an empty list if that fetch fails.
     */
    override suspend fun getFavoriteContactsTsgh(
        forceFetch: Boolean
    ): Result<List<PhonebookContact>> {
        Logger2.debug("getFavoriteContactsTsgh(forceFetch = $forceFetch)")
        return getContacts(
            forceFetch,
            remoteSource = { remoteDataSource.getFavoriteContactsTsgh() },
            customLocalSource = { localDataSource.getFavoriteContactsTsgh() },
            processRemoteContacts = { contacts ->
                saveFavoriteContactsAndFetch(
                    contacts,
                    remoteDataSource.getFavoriteList().data ?: emptyList()
                )
            }
        )
    }

    override suspend fun getFavoriteImListTsgh(searchKey: String): List<PhonebookContact> {
        Logger2.debug("getFavoriteImListTsgh($searchKey)")
        return localDataSource.getFavoriteImListTsgh(searchKey)
    }

    override suspend fun hasLocalContacts(): Boolean {
        Logger2.debug("hasLocalContacts()")
        return localDataSource.hasLocalContacts()
    }

    override suspend fun hasCorporateContacts(): Boolean {
        Logger2.debug("hasCorporateContacts()")
        return localDataSource.hasCorporateContacts()
    }

    /**
     * Exact matches always come from the remote side, with no local fallback and no local write.
     */
    override suspend fun getExactMatch(id: String): Result<PhonebookContact> {
        Logger2.debug("getExactMatch(id = $id)")
        return remoteDataSource.getExactMatch(id)
    }

    /**
     * Avatar loading is delegated to the remote source, which receives the view and callback
     * directly.
     */
    override fun getAvatar(
        imageView: ImageView,
        user: String,
        isGroup: Boolean,
        defaultImage: Int,
        callback: AvatarCallback?
    ) {
        Logger2.debug("getBigAvatar(user = $user, isGroup = $isGroup)")
        remoteDataSource.getAvatar(imageView, user, isGroup, defaultImage, callback)
    }

    override fun getSmallAvatar(
        imageView: ImageView,
        user: String,
        isGroup: Boolean,
        defaultImage: Int,
        callback: AvatarCallback?
    ) {
        Logger2.debug("getSmallAvatar(user = $user, isGroup = $isGroup) with default image")
        remoteDataSource.getSmallAvatar(imageView, user, isGroup, defaultImage, callback)
    }

    /**
     * Returns an open Cursor from the local source; callers close it when done.
     */
    override suspend fun getNativeContacts(search: ContactQuery): Result<Cursor> {
        Logger2.debug("getNativeContacts(searchKey ${search.searchKey}, filters = ${search.filters.size})")
        return localDataSource.getNativeContacts(search)
    }

    override suspend fun searchImAndSmsUsers(searchKey: String): List<PhonebookContact> {
        Logger2.debug("searchImAndSmsUsers(searchKey = $searchKey)")
        return localDataSource.searchImAndSmsUsers(searchKey)
    }

    override suspend fun searchImUsers(searchKey: String): List<PhonebookContact> {
        Logger2.debug("searchImUsers(searchKey = $searchKey)")
        return localDataSource.searchImUsers(searchKey)
    }

    override suspend fun searchContacts(search: ContactQuery): Result<List<PhonebookContact>> {
        Logger2.debug("searchContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size})")
        return localDataSource.searchContacts(search)
    }

    /**
     * syncNames treats every value of the returned map as a phone number belonging to the given
     * native contact id.
     */
    override suspend fun getContactDetails(id: String): Result<Map<String, String>> {
        return localDataSource.getContactDetails(id)
    }

    /**
     * Both lists go to the local store in one call. getContacts and getFavoriteContactsTsgh route
     * remote results here when favorites are involved.
     */
    override suspend fun saveFavoriteContactsAndFetch(
        contacts: List<PhonebookContact>,
        favorites: List<PhonebookContact>
    ): Result<List<PhonebookContact>> {
        Logger2.debug("saveFavoriteContactsAndFetch(contacts = ${contacts.size}, favorites = ${favorites.size})")
        return localDataSource.saveFavoriteContactsAndFetch(contacts, favorites)
    }
}
