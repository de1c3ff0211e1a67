package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Location

/**
 * Runs in the caller's coroutine and returns only after insertLocation completes.
 */
suspend fun MessageRepository.launchInsertLocation(location: Location) {
    insertLocation(location)
}
