/*
 * Forwards the given message to insertMessage from a suspending caller.
 */
package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Message

suspend fun MessageRepository.insertMessageAsync(message: Message) {
    insertMessage(message)
}
