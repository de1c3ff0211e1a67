/*
 * Queries native contacts with a ContactQuery in a child coroutine and returns the repository's
 * Result, which wraps a Cursor.
 */
package com.welsanor.contacts.refactor.data.source

import android.database.Cursor
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import unnamed.ContactQuery

internal suspend fun CoroutineScope.deferredSearchNativeContacts(
    repository: ContactsRepository,
    search: ContactQuery
): Result<Cursor> {
    // The query is awaited at once, so nothing overlaps with it.
    return async { repository.getNativeContacts(search) }.await()
}
