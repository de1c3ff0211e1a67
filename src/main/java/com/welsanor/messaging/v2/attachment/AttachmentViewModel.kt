/*
 * Holds the state of a pager that browses the attachments of one conversation. loadIntentExtras
 * must run first. It sets the current message and then the conversation, and the conversation
 * drives messagesByConversation through switchMap. messagesWithAttachment drops messages that are
 * audio or have no attachment, swaps in the fresh copy of the current message and publishes its
 * index. setPosition and updateTitles then push the pager position and the title texts to
 * observers.
 */
package com.welsanor.messaging.v2.attachment

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.switchMap
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import java.util.ArrayList
import java.util.Date
import androidx.lifecycle.ViewModel
import unnamed.DateFormatter
import androidx.lifecycle.MutableLiveData

class AttachmentViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application
) : ViewModel() {

    /**
     * Starting index from the intent. It is kept apart from positionData, which later tracks the
     * index within the filtered list.
     */
    var position = 0
        private set

    /**
     * Setting this starts the switchMap chain below.
     */
    private var conversationDetails = MutableLiveData<ConversationDetails>()

    private var defaultText: String = ""

    private val titleData: MutableLiveData<String> = MutableLiveData()
    val titleLiveData: LiveData<String> = titleData

    private val subtitleData: MutableLiveData<String> = MutableLiveData()
    val subtitleLiveData: LiveData<String> = subtitleData

    /**
     * Empty when the intent carries no authority.
     */
    lateinit var fileProviderPackage: String

    /**
     * Replaced whenever a reloaded list holds a message with the same messageId.
     */
    private lateinit var currentMessage: MessageDetails

    private val pagerPositionData: MutableLiveData<Int> = MutableLiveData()
    val pagerPositionLiveData: LiveData<Int> = pagerPositionData

    private val positionData: MutableLiveData<Int> = MutableLiveData()
    val positionLiveData: LiveData<Int> = positionData

    /**
     * A null conversation, or one without a uid, gives an empty source that never emits.
     */
    private val messagesByConversation: LiveData<List<MessageDetails>> = conversationDetails.switchMap { details ->
        if (details == null) {
            MutableLiveData<List<MessageDetails>>()
        } else {
            mRepository.observeMessagesByConversation(details.conversation?.uid ?: return@switchMap MutableLiveData())
        }
    }

    /**
     * Each emission creates a fresh LiveData that already holds the filtered list.
     */
    var messagesWithAttachment: LiveData<List<MessageDetails>> = messagesByConversation.switchMap { messages ->
        val result: MutableLiveData<List<MessageDetails>> = MutableLiveData()
        var messageWithAttachment: List<MessageDetails> = ArrayList()
        messageWithAttachment = messages.filter {
            val attachment = it.attachment
            attachment != null && !attachment.isAudio
        }
            .map { message ->
                if (message.message.messageId == currentMessage.message.messageId)
                    // Swapping in the list's own instance lets indexOf match it, even if
                    // MessageDetails compares by identity.
                    currentMessage = message
                message
            }

            result.setValue(messageWithAttachment)

            // This is -1 when the current message was filtered out, such as an audio attachment.
            positionData.setValue(messageWithAttachment.indexOf(currentMessage))

        result
    }
        private set

    fun formatDateTime(date: Date?): String {
        return "${DateFormatter.formatDate(date)} ${DateFormatter.formatTime(date)}"
    }

    fun loadIntentExtras(intent: Intent) {
        // Set before the conversation, because setting the conversation can run the mapping step,
        // which reads currentMessage.
        currentMessage = intent.getSerializableExtra("extra_messages") as MessageDetails

        conversationDetails.setValue(intent.getSerializableExtra("extra_conversation_detail") as ConversationDetails)

        position = intent.getIntExtra("extra_position", 0)
        fileProviderPackage = intent.getStringExtra("extra_file_provider_package") ?: ""
    }

    fun setPosition(position: Int) {
        // setValue needs the main thread and updates at once; the pager value is posted and
        // arrives later.
        positionData.setValue(position)
        pagerPositionData.postValue(position)
    }

    fun updateTitles(position: Int) {
        // -2 selects the list-view titles instead of a single attachment.
        if (position == -2) {
            titleData.postValue("Media List")
            subtitleData.postValue("")
        } else {
            // The position indexes the filtered list. For example, 0 gives the first non-audio
            // attachment.
            val messageWithAttachment: MessageDetails? = messagesWithAttachment.value?.get(position)
            titleData.postValue(messageWithAttachment?.attachment?.name)
            subtitleData.postValue(formatDateTime(messageWithAttachment?.message?.dateTime))
        }
    }

    companion object {
    }
}
