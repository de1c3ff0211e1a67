package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.PhonebookContact

/**
 * Always passes true to saveContact, and suspends until that save finishes.
 */
suspend fun CoroutineScope.saveContactsAsync(
    repository: ContactsRepository,
    contact: PhonebookContact
): Result<PhonebookContact> =
    async { repository.saveContact(contact, true) }.await()
