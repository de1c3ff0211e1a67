package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Conversation

/**
 * Callers get back whatever getOrSaveConversation returns, which need not be the passed object.
 */
suspend fun MessageRepository.insertConversationAsync(conversation: Conversation): Conversation {
    return getOrSaveConversation(conversation)
}
