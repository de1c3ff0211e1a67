/*
 * Returns isSystemMessageExists's result for the given message id, unchanged.
 */
package com.welsanor.messaging.v2.data.source

suspend fun MessageRepository.isSystemMessageExistsAsync(messageId: String): Boolean {
    return isSystemMessageExists(messageId)
}
