/*
 * Returns isMessageExists's result for the given message id, unchanged.
 */
package com.welsanor.messaging.v2.data.source

suspend fun MessageRepository.isMessageExistsAsync(messageId: String): Boolean {
    return isMessageExists(messageId)
}
