package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.network.MessageStatusRequest
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.User
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.Logger2

class MessageRepository {

    /**
     * coroutineScope returns only after its async child finishes, so each Deferred from these
     * methods is already complete and awaiting it does not suspend.
     */
    suspend fun getLastGroupMessageByServerAsync(serverName: String): Deferred<Message?> {
        return coroutineScope { async { getMessageById(serverName) } }
    }

    suspend fun getConversationByGroupAsync(uid: Long): Deferred<ConversationDetails?> =
        coroutineScope { async { getConversationInfo(uid) } }

    suspend fun getConversationAsync(group: Group, user: User): Deferred<Conversation> =
        coroutineScope { async { createConversation(group, user) } }

    suspend fun getLastGroupMessageAsync(): Deferred<Message?> {
        return coroutineScope { async { getFirstMessage() } }
    }

    suspend fun getAllGroupsAsync() = coroutineScope { async { getAllGroups2() } }

    suspend fun getGroupsByUserUidAsync(uid: Long) = coroutineScope { async { getGroupsByUser(uid) } }

    suspend fun getGroupsUidByUserUidAsync(uid: Long): Deferred<List<Long>?> =
        coroutineScope { async { getUserUids(uid) } }

    suspend fun getGroupAsync(groupId: String, serverName: String): Deferred<Group?> =
        coroutineScope { async { getGroupByName(groupId, serverName) } }

    class GroupChatMsgStatusCallback(@JvmField val callback: (groupMsgStatuses: List<MessageStatusDB.Companion.MsgStatus>?) -> Unit) : MessageStatusRequest.GroupChatMsgStatusCallback {
        /**
         * Failures are only logged; the callback is never invoked, so callers waiting on it get no
         * result on error.
         */
        override fun onError(error: String) {
            Logger2.debug("GroupChatMsgStatusCallback onFailure, error:%s", error)
        }

        override fun onStatusesReceived(statuses: MutableList<MessageStatusDB.Companion.MsgStatus>?) {
            // A null list is logged as size 0 but passed to the callback as null.
            Logger2.debug("MessageStatusRequest.getStatusForGroupMessage, result size:%d", statuses?.size ?: 0)
            callback(statuses)
        }
    }

    class SingleChatMsgStatusCallback(@JvmField val callback: (groupMsgStatuses: List<MessageStatusDB.Companion.MsgStatus>?) -> Unit) : MessageStatusRequest.SingleChatMsgStatusCallback {
        override fun onError(error: String) {
            Logger2.debug("SingleChatMsgStatusCallback onFailure, error:%s", error)
        }

        /**
         * The callback receives the full status list, not just the new status, which is only
         * logged.
         */
        override fun onStatusReceived(newMessageStatus: MessageStatusDB.Companion.MsgStatus?, allMessageStatus: List<MessageStatusDB.Companion.MsgStatus>?) {
            Logger2.info("MessageStatusRequest.getStatusForSingleChatMessage, result:%s", newMessageStatus)
            callback.invoke(allMessageStatus)
        }
    }
}
