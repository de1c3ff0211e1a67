/*
 * Fetches favorite IM contacts that match a search key, running inside the caller's coroutine
 * scope.
 */
package com.welsanor.contacts.refactor.data.source

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.PhonebookContact

internal suspend fun CoroutineScope.deferredFavoriteImList(
    repository: ContactsRepository,
    searchKey: String
): List<PhonebookContact> {
    // The call is awaited at once, so the caller suspends until the repository returns, and await
    // rethrows any failure.
    return async { repository.getFavoriteImListTsgh(searchKey) }.await()
}
