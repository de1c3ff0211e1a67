/*
 * Searches IM and SMS users by key in a child coroutine of the caller's scope.
 */
package com.welsanor.contacts.refactor.data.source

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.PhonebookContact

internal suspend fun CoroutineScope.deferredSearchImAndSmsUsers(
    repository: ContactsRepository,
    searchKey: String
): List<PhonebookContact> {
    // The caller suspends until the search finishes.
    return async { repository.searchImAndSmsUsers(searchKey) }.await()
}
