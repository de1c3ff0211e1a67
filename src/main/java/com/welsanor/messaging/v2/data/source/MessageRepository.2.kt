package com.welsanor.messaging.v2.data.source

import androidx.annotation.WorkerThread
import com.welsanor.messaging.v2.data.ConversationDetails
import unnamed.ChatMessageManager
import unnamed.Logger2

open class MessageRepository {
    @WorkerThread
    suspend fun loadRecentMessageOfAllConversation() {
        val conversationList: List<ConversationDetails> = getAllConversations()
        Logger2.log("conversationList size: %s", conversationList.size)
        for (details in conversationList) {
            details.apply {
                // Entries without a conversation are skipped without logging.
                if (conversation != null) {
                    // Group conversations take the group branch even when user is set; a
                    // one-to-one conversation with no user loads nothing.
                    if (conversation.isGroup) {
                        ChatMessageManager.getInstance(context)
                            .loadMoreGroupMessages(group, "", 20, null)
                    } else if (user != null) {
                        ChatMessageManager.getInstance(context)
                            .loadMoreMessages(user.id, "", 20, user.serverName, null)
                    }
                    // This logs even when no load ran for that conversation.
                    Logger2.log("loadRecentMessageOfConversation: %s", conversation)
                }
            }

        }
    }

}
