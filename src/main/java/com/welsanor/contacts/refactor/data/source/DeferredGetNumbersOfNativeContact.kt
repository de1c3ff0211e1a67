/*
 * Looks up a native contact's details by id in a child coroutine and returns the repository's
 * Result of string-to-string pairs.
 */
package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.deferredGetNumbersOfNativeContact(
    repository: ContactsRepository,
    id: String
): Result<Map<String, String>> {
    return async { repository.getContactDetails(id) }.await()
}
