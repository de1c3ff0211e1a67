/*
 * Searches IM users by key in a child coroutine of the receiving scope.
 */
package com.welsanor.contacts.refactor.data.source

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.PhonebookContact

internal suspend fun CoroutineScope.deferredSearchImUsers(
    repository: ContactsRepository,
    searchKey: String
): List<PhonebookContact> {
    // await rethrows any failure from the repository.
    return async { repository.searchImUsers(searchKey) }.await()
}
