package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.PhonebookContact

/**
 * Forwards the list to saveContactsAndFetch unchanged; an empty list is not short-circuited here.
 */
suspend fun getContactsDeleteList(
    repository: ContactsRepository,
    list: List<PhonebookContact>
): Result<List<PhonebookContact>> {
    return repository.saveContactsAndFetch(list)
}
