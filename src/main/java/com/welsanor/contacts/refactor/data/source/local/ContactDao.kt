/*
 * Declares suspend data-access operations for phonebook contacts, along with two default methods
 * that rebuild the whole table. Each default method empties the table with deleteAll, bulk inserts
 * the given list, and then returns the result of a query supplied by the caller. As a result, the
 * table afterwards holds only that list. The favourite variant also reloads each favourite by
 * contactId and writes it back flagged.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.content.Context
import unnamed.PhonebookContact
import unnamed.Logger2
import androidx.sqlite.db.SupportSQLiteQuery

interface ContactDao {

    suspend fun insertAll(vararg contacts: PhonebookContact)

    suspend fun getAllContacts(): List<PhonebookContact>

    suspend fun queryContacts(query: SupportSQLiteQuery): List<PhonebookContact>

    suspend fun getContactByKeys(accountId: String, contactId: String): PhonebookContact?

    suspend fun insert(contact: PhonebookContact)

    suspend fun deleteAll()

    suspend fun getCount(): Int

    suspend fun getContactByLookupKey(lookupKey: String): PhonebookContact?

    suspend fun getContactById(contactId: String): PhonebookContact?

    suspend fun updateContact(contact: PhonebookContact)

    suspend fun getContactsWithImUser(): List<PhonebookContact>

    suspend fun getContactByUuid(uuid: String): PhonebookContact?

    suspend fun deleteContact(contact: PhonebookContact)

    /**
     * Every previously stored contact is dropped first. If contacts is empty, the query runs
     * against an empty table.
     */
    suspend fun insertAllAndQuery(
        query: SupportSQLiteQuery,
        contacts: List<PhonebookContact>
    ): List<PhonebookContact> {
        Logger2.log("InsertAllAndQuery(contacts = ${contacts.size})")
        deleteAll()
        insertAll(*contacts.toTypedArray())
        // This getCount call is an extra read that serves only the log line.
        Logger2.log("Count = ${getCount()}")
        return queryContacts(query)
    }

    suspend fun insertAllWithFavoriteAndQuery(
        context: Context,
        query: SupportSQLiteQuery,
        contacts: List<PhonebookContact>,
        favoriteContacts: List<PhonebookContact>
    ): List<PhonebookContact> {
        deleteAll()
        insertAll(*contacts.toTypedArray())
        // Flag the stored copy of each favourite and refresh its indexes
        for (contact in favoriteContacts) {
            // Favourites are matched by contactId against the rows just inserted. A favourite with
            // no stored row is skipped without error.
            getContactById(contact.contactId)?.let {
                it.favorite = true
                it.updateIndexes(context)
                updateContact(it)
            }
        }
        return queryContacts(query)
    }

}
