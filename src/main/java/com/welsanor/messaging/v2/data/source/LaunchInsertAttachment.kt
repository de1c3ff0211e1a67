package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Attachment

/**
 * Runs in the caller's coroutine and returns only after insertAttachment completes.
 */
suspend fun MessageRepository.launchInsertAttachment(attachment: Attachment) {
    insertAttachment(attachment)
}
