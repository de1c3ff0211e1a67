package com.welsanor.contacts.refactor.data.source

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.AvatarLoader.AvatarCallback
import unnamed.Contact2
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
    suspend fun getContacts(forceFetch: Boolean = false): Result<List<Contact2>>

    /** The UChat phonebook. */
    suspend fun getUchatContacts(forceFetch: Boolean = false): Result<List<Contact2>>

    /** The corporate phonebook. */
    suspend fun getCorporateContacts(forceFetch: Boolean = false): Result<List<Contact2>>

    /** The favorite contacts (Tsgh phonebook). */
    suspend fun getFavoriteContactsTsgh(forceFetch: Boolean = false): Result<List<Contact2>>

    /** The contacts marked favorite. */
    suspend fun getFavoriteList(): Result<List<Contact2>>

    suspend fun getContact(id: String, forceFetch: Boolean = false): Result<Contact2>

    /** A corporate contact, looked up by its IM user. */
    suspend fun getCorporateContact(id: String): Result<Contact2>

    /** The directory entry whose name is exactly [id]. */
    suspend fun getExactMatch(id: String): Result<Contact2>

    suspend fun searchContacts(search: ContactQuery): Result<List<Contact2>>

    /** The default query lists every corporate contact. */
    suspend fun searchCorporateContacts(search: ContactQuery = ContactQuery()): Result<List<Contact2>>

    /** Contacts with an IM user that match [searchKey]. */
    suspend fun searchImUsers(searchKey: String): List<Contact2>

    /** Contacts with an IM user or an SMS number that match [searchKey]. */
    suspend fun searchImAndSmsUsers(searchKey: String): List<Contact2>

    /** Favorite contacts with an IM user that match [searchKey]. */
    suspend fun getFavoriteImListTsgh(searchKey: String): List<Contact2>

    /** The device address book rows matching [search]; the receiver closes the cursor. */
    suspend fun getNativeContacts(search: ContactQuery = ContactQuery()): Result<Cursor>

    /** The numbers of the native contact [id], by label. */
    suspend fun getContactDetails(id: String): Result<Map<String, String>>

    suspend fun saveContact(contact: Contact2, updateRemote: Boolean = true): Result<Contact2>

    suspend fun updateContact(contact: Contact2, updateRemote: Boolean = true): Result<Boolean>

    suspend fun deleteContact(contact: Contact2, updateRemote: Boolean = true): Result<Boolean>

    /** Stores the favorite state of [contact]; [favorites] is the whole favorite list to keep. */
    suspend fun updateFavoriteList(
        contact: Contact2 = Contact2(),
        favorites: List<Contact2> = emptyList()
    ): Result<Boolean>

    /** Replaces the stored contacts with [contacts] and returns what is stored. */
    suspend fun saveContactsAndFetch(contacts: List<Contact2>): Result<List<Contact2>>

    suspend fun saveCorporateContactsAndFetch(contacts: List<Contact2>): Result<List<Contact2>>

    /** As saveContactsAndFetch, marking the stored copies of [favorites] favorite. */
    suspend fun saveFavoriteContactsAndFetch(
        contacts: List<Contact2>,
        favorites: List<Contact2>
    ): Result<List<Contact2>>

    suspend fun hasLocalContacts(): Boolean

    suspend fun hasCorporateContacts(): Boolean

    suspend fun getContactGroups(forceFetch: Boolean = false): List<ContactGroup>

    suspend fun getContactGroup(groupId: Int): ContactGroup?

    fun getContactById(id: String): Contact2?

    fun getContactByImUser(imUser: String): Contact2?

    fun getContactByNumber(number: String): Contact2?

    /** [number] without and [numberWithCode] with the country code. */
    fun getContactBySmsNumber(number: String, numberWithCode: String): Contact2?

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
