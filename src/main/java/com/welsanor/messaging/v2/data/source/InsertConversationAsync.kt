package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Conversation

/**
 * Callers get back whatever insertConversation returns, which need not be the passed object.
 */
suspend fun MessageRepository.insertConversationAsync(conversation: Conversation): Conversation {
    return insertConversation(conversation)
}
