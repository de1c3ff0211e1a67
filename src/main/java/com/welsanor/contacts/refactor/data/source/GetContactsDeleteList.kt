package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact2

/**
 * Forwards the list to saveContactsAndFetch unchanged; an empty list is not short-circuited here.
 */
suspend fun getContactsDeleteList(
    repository: ContactsRepository,
    list: List<Contact2>
): Result<List<Contact2>> {
    return repository.saveContactsAndFetch(list)
}
