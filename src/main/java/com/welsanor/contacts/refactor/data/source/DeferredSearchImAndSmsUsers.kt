package com.welsanor.contacts.refactor.data.source

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.Contact2

/**
 * Searches by name and suspends the caller until the search finishes.
 */
internal suspend fun CoroutineScope.deferredSearchImAndSmsUsers(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> {
    return async { repository.searchImAndSmsUsers(searchKey) }.await()
}
