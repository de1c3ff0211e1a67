package com.welsanor.contacts.refactor.data.source.local

import android.content.Context
import unnamed.Contact2
import unnamed.Logger2
import androidx.sqlite.db.SupportSQLiteQuery

interface ContactDao {

    suspend fun insertAll(vararg contacts: Contact2)

    suspend fun getAllContacts(): List<Contact2>

    suspend fun queryContacts(query: SupportSQLiteQuery): List<Contact2>

    suspend fun getContactByKeys(accountId: String, contactId: String): Contact2?

    suspend fun insert(contact: Contact2)

    suspend fun deleteAll()

    suspend fun getCount(): Int

    suspend fun getContactByLookupKey(lookupKey: String): Contact2?

    suspend fun getContactById(contactId: String): Contact2?

    suspend fun updateContact(contact: Contact2)

    suspend fun getContactsWithImUser(): List<Contact2>

    suspend fun getContactByUuid(uuid: String): Contact2?

    suspend fun deleteContact(contact: Contact2)

    suspend fun insertAllAndQuery(
        query: SupportSQLiteQuery,
        contacts: List<Contact2>
    ): List<Contact2> {
        Logger2.log("InsertAllAndQuery(contacts = ${contacts.size})")
        // Clears the table first, so the query sees only the passed list. An empty list leaves the
        // table empty.
        deleteAll()
        insertAll(*contacts.toTypedArray())
        Logger2.log("Count = ${getCount()}")
        return queryContacts(query)
    }

    suspend fun insertAllWithFavoriteAndQuery(
        context: Context,
        query: SupportSQLiteQuery,
        contacts: List<Contact2>,
        favoriteContacts: List<Contact2>
    ): List<Contact2> {
        deleteAll()
        // This must run before the loop below, because the loop can only update rows that are
        // already stored.
        insertAll(*contacts.toTypedArray())
        // Flag the stored copy of each favourite and refresh its indexes
        for (contact in favoriteContacts) {
            // Favourites are matched by contactId. A favourite with no stored row is skipped, not
            // inserted.
            getContactById(contact.contactId)?.let {
                it.favorite = true
                it.updateIndexes(context)
                updateContact(it)
            }
        }
        return queryContacts(query)
    }

}
