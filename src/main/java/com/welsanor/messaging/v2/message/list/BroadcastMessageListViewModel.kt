package com.welsanor.messaging.v2.message.list

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * The view model of the broadcast message screen: the same conversation logic as
 * [MessageListViewModel], opened from the launching extras, under the names that screen uses.
 */
class BroadcastMessageListViewModel(
    repository: MessageRepository,
    application: Application,
    arguments: Bundle?
) : MessageListViewModel(repository, application, arguments) {

    /** The groups picked on the broadcast list ("broadcastGroups"); empty when the screen is a plain chat. */
    private val broadcastGroups: List<String> = arguments?.getStringArrayList("broadcastGroups").orEmpty()

    init {
        // A broadcast opens on the conversation of the first picked group.
        broadcastGroups.firstOrNull()?.let {
            arguments?.putString("other_id", it)
            arguments?.putBoolean("isMUC", true)
        }
    }

    fun isGroupChat(): Boolean = isGroup()

    fun isSmsMode(): Boolean = isSms()

    fun showServerName(): Boolean = isRemoteServer()

    fun getReceiver(): String? = getRoomName()

    fun getDataSize(): Int = getMessageCount()

    fun getMessagePosition(messageId: String): Int = getPositionOf(messageId)

    /** True while the screen, opened on a searched message, has not shown it yet. */
    fun isJumpingToMessage(): Boolean = getSearchedMessage() != null

    /** The searched message once it is among the loaded ones, else null. */
    fun getJumpTarget(): MessageDetails? = getSearchedMessage()?.let { findMessageDetails(it.message.messageId) }

    fun refresh() {
        resumeConversation()
        resumeNotifications()
        syncMessages()
    }

    suspend fun handleStop() {
        onScreenStopped()
    }

    /** Leaves nothing playing or selected behind the closed screen. */
    fun reset() {
        onScreenDestroyed()
    }

    fun onAttachmentDownloaded(messageId: String, fileId: String) {
        updateAttachment(messageId, fileId)
    }

    fun sendText(text: String, replyMessageId: String, senderUid: Long) {
        if (broadcastGroups.isEmpty()) {
            sendTextMessage(text, replyMessageId, senderUid)
            return
        }
        // A broadcast: the text goes to each picked group, stored in its conversation.
        viewModelScope.launch {
            for (groupId in broadcastGroups) {
                val conversation = withContext(Dispatchers.IO) {
                    repository.getGroup(groupId, serverName)?.let { repository.findOrCreateConversation(it, null) }
                } ?: continue
                val message = Message(Messaging.getInstance().generateMessageId(application), conversation.uid, Date(), text,
                    MessageState.Idle.value, replyMessageId, false, true, senderUid, false)
                withContext(Dispatchers.IO) { repository.insertMessage(message) }
                sendStoredText(message, groupId, true)
            }
        }
    }

    fun sendAttachment(path: String?, isFile: Boolean, replyMessageId: String) {
        sendFile(path, isFile, replyMessageId)
    }

    fun sendImages(replyMessageId: String, data: Intent?) {
        sendMediaResult(replyMessageId, data)
    }

    fun retryMessage(messageId: String) {
        findMessageDetails(messageId)?.let { retryMessage(it) }
    }

    fun toggleSelection(position: Int, onUnselect: (Int) -> Unit) {
        selectMessage(position, onUnselect)
    }

    fun filterGroupMembers(query: String) {
        filterMentions(query)
    }

    fun shareAttachment(activity: Activity, details: MessageDetails, fileProviderPackage: String) {
        shareMessage(activity, details, fileProviderPackage)
    }

    fun openVideo(position: Int, activity: Activity) {
        playVideo(activity, position)
    }

    fun openLocation(activity: Activity, position: Int) {
        openLocation(position, activity)
    }
}
