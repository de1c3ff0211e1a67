/*
 * Reports contacts as synced whenever the repository says local contacts exist.
 */
package com.welsanor.contacts.refactor.data.source

suspend fun getContactsIsSynced(repository: ContactsRepository): Boolean =
    repository.hasLocalContacts()
