package com.welsanor.contacts.refactor.data.source

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.AvatarLoader.AvatarCallback
import unnamed.PhonebookContact
import unnamed.ContactGroup
import unnamed.ContactQuery

/**
 * What a source of contacts offers: the local store (ContactsLocalDataSource), the server
 * (ContactsRemoteDataSource) and the repository that combines the two (ContactsRepository).
 * A source that cannot serve a member answers with an empty or default value.
 */
interface ContactSource {

    /** The application context the source works in. */
    val context: Context

    /** All contacts; [forceFetch] asks the repository to go to the server first. */
    suspend fun getContacts(forceFetch: Boolean = false): Result<List<PhonebookContact>>

    /** The UChat phonebook. */
    suspend fun getUchatContacts(forceFetch: Boolean = false): Result<List<PhonebookContact>>

    /** The corporate phonebook. */
    suspend fun getCorporateContacts(forceFetch: Boolean = false): Result<List<PhonebookContact>>

    /** The favorite contacts (Tsgh phonebook). */
    suspend fun getFavoriteContactsTsgh(forceFetch: Boolean = false): Result<List<PhonebookContact>>

    /** The contacts marked favorite. */
    suspend fun getFavoriteList(): Result<List<PhonebookContact>>

    suspend fun getContact(id: String, forceFetch: Boolean = false): Result<PhonebookContact>

    /** A corporate contact, looked up by its IM user. */
    suspend fun getCorporateContact(id: String): Result<PhonebookContact>

    /** The directory entry whose name is exactly [id]. */
    suspend fun getExactMatch(id: String): Result<PhonebookContact>

    suspend fun searchContacts(search: ContactQuery): Result<List<PhonebookContact>>

    /** The default query lists every corporate contact. */
    suspend fun searchCorporateContacts(search: ContactQuery = ContactQuery()): Result<List<PhonebookContact>>

    /** Contacts with an IM user that match [searchKey]. */
    suspend fun searchImUsers(searchKey: String): List<PhonebookContact>

    /** Contacts with an IM user or an SMS number that match [searchKey]. */
    suspend fun searchImAndSmsUsers(searchKey: String): List<PhonebookContact>

    /** Favorite contacts with an IM user that match [searchKey]. */
    suspend fun getFavoriteImListTsgh(searchKey: String): List<PhonebookContact>

    /** The device address book rows matching [search]; the receiver closes the cursor. */
    suspend fun getNativeContacts(search: ContactQuery = ContactQuery()): Result<Cursor>

    /** The numbers of the native contact [id], by label. */
    suspend fun getContactDetails(id: String): Result<Map<String, String>>

    suspend fun saveContact(contact: PhonebookContact, updateRemote: Boolean = true): Result<PhonebookContact>

    suspend fun updateContact(contact: PhonebookContact, updateRemote: Boolean = true): Result<Boolean>

    suspend fun deleteContact(contact: PhonebookContact, updateRemote: Boolean = true): Result<Boolean>

    /** Stores the favorite state of [contact]; [favorites] is the whole favorite list to keep. */
    suspend fun updateFavoriteList(
        contact: PhonebookContact = PhonebookContact(),
        favorites: List<PhonebookContact> = emptyList()
    ): Result<Boolean>

    /** Replaces the stored contacts with [contacts] and returns what is stored. */
    suspend fun saveContactsAndFetch(contacts: List<PhonebookContact>): Result<List<PhonebookContact>>

    suspend fun saveCorporateContactsAndFetch(contacts: List<PhonebookContact>): Result<List<PhonebookContact>>

    /** As saveContactsAndFetch, marking the stored copies of [favorites] favorite. */
    suspend fun saveFavoriteContactsAndFetch(
        contacts: List<PhonebookContact>,
        favorites: List<PhonebookContact>
    ): Result<List<PhonebookContact>>

    suspend fun hasLocalContacts(): Boolean

    suspend fun hasCorporateContacts(): Boolean

    suspend fun getContactGroups(forceFetch: Boolean = false): List<ContactGroup>

    suspend fun getContactGroup(groupId: Int): ContactGroup?

    fun getContactById(id: String): PhonebookContact?

    fun getContactByImUser(imUser: String): PhonebookContact?

    fun getContactByNumber(number: String): PhonebookContact?

    /** [number] without and [numberWithCode] with the country code. */
    fun getContactBySmsNumber(number: String, numberWithCode: String): PhonebookContact?

    fun startCall(activity: Activity, number: String, name: String)

    fun startVideoCall(activity: Activity, number: String, name: String)

    fun startChat(activity: Activity, imUser: String)

    /** Loads the big avatar of [user] into [imageView]. */
    fun getAvatar(
        imageView: ImageView,
        user: String,
        isGroup: Boolean,
        defaultImage: Int,
        callback: AvatarCallback? = null
    )

    fun getSmallAvatar(
        imageView: ImageView,
        user: String,
        isGroup: Boolean,
        defaultImage: Int,
        callback: AvatarCallback? = null
    )
}
