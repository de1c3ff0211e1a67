/*
 * Keeps the message list of one conversation and carries out the chat screen's actions on it. The
 * conversation is resolved in one of three ways: directly from details, by looking up or creating
 * it for a user or group id on an IO thread, or lazily from the launching extras on the first
 * getMessages or syncMessages call. Its uid in conversationId then drives a paginated repository
 * query whose result, reversed, feeds the messages MediatorLiveData. Most lookups by position or
 * id read that LiveData's current value, so they find nothing until a page has arrived. Sending
 * first stores a Message in the Idle state, then hands it to XMPP or an upload task, which marks
 * it Sent or Failed. Selection, receipts and audio playback keep positions into that list, which
 * onMessagesUpdated and stopAudio keep in step.
 */
package com.welsanor.messaging.v2.message.list

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.AttachmentDownloadTask
import unnamed.AttachmentUploadTask
import unnamed.AvatarLoader
import unnamed.DeviceFeatures
import unnamed.Event
import unnamed.FileUtils
import unnamed.LocationExtension
import unnamed.Logger2
import unnamed.MessageNotificationManager
import unnamed.MessageViewModel

/**
 * The messages of one conversation (one-to-one, SMS or group) and everything the chat screen does
 * with them: paging through the stored history, sending text, replies, files and locations over
 * XMPP, resending, forwarding, deleting, opening and playing attachments, receipts of a selected
 * message, group members for mentions and presence.
 *
 * The conversation comes from [initWithConversation] or [initWithUser], or from the launching
 * extras ("conversation_detail", or "other_id"/"serverName"/"isMUC") when the screen does neither.
 */
open class MessageListViewModel(
    protected val repository: MessageRepository,
    protected val application: Application,
    private val arguments: Bundle?
) : ViewModel(), MessageViewModel {

    /**
     * Told after a page of older messages was requested whether still older ones remain.
     */
    interface FetchCallback {
        /**
         * True when limit is still below the freshly counted total after the request, so another
         * loadMore call can grow the list further.
         */
        fun onResult(isFetchable: Boolean)
    }

    /**
     * Obtained once from the application and used for every outgoing text, read marker, location
     * and last-activity query of this conversation.
     */
    internal val xmppUtils: XmppMessageUtils = XmppMessageUtils.getInstance(application)

    /** The room id of a group, the user id of a one-to-one conversation. */
    internal var targetId: String = ""
    /**
     * Server of the user or group; an empty value makes isRemoteServer false and is passed as it
     * is to XMPP calls, drafts and notifications.
     */
    internal var serverName: String = ""
    /**
     * Set by initWithConversation from the conversation's own flag, or by initWithUser from isMUC;
     * it decides whether targetId and serverName come from the group or the user.
     */
    internal var isGroupChat: Boolean = false
    private var userId: String? = null

    /**
     * Null until a conversation is resolved; ensureInitialized takes this null, together with an
     * empty targetId, to mean it still has to read the extras. The three switchMap fields below
     * follow it.
     */
    private val conversationDetails = MutableLiveData<ConversationDetails?>()
    /**
     * Starts at -1, which every reader treats like null, meaning no conversation yet; it is set to
     * the conversation's uid once that is resolved.
     */
    private val conversationId = MutableLiveData<Long?>(-1L)
    /**
     * What the screen observes: the current page, oldest first. It also carries the participants
     * and membership sources so that they stay active.
     */
    private val messages = MediatorLiveData<List<MessageDetails>>()
    /**
     * The paginated query now attached to messages, kept so that a reload can detach it before
     * attaching the larger one; two attached queries would both keep writing the list.
     */
    private var messageSource: LiveData<List<MessageDetails>>? = null
    /**
     * How many of the newest messages are requested; loadMore and loadFromDate grow it and nothing
     * shrinks it. It starts at one page.
     */
    private var limit = PAGE_SIZE
    /**
     * Number of messages in the conversation from the epoch on, refreshed on each load; compared
     * with limit to tell whether older ones remain.
     */
    private var totalCount = 0L
    /**
     * True only while a loadMore request, including its count query, is running.
     */
    private var loadingMore = false

    /**
     * Receipts of the selected message, set either from the cached answer or later from the
     * repository callback.
     */
    private val updatedMessages = MutableLiveData<List<MessageStatusDB.Companion.MsgStatus>>()
    /**
     * Position the last receipts belong to, or -1; it is kept apart from selectedPosition because
     * receipts can arrive after the selection has changed.
     */
    private var updatedPosition = -1
    /**
     * The selected position and the id it had, so that onMessagesUpdated can find the message
     * again when the list shifts.
     */
    private var selectedPosition = -1
    private var selectedMessageId: String? = null

    /**
     * Relative time of the other user's last activity, posted by loadLastActivity.
     */
    private val lastActivity = MutableLiveData<String?>()
    private val lastActivityVisible = MutableLiveData<Boolean>()
    /**
     * Hints from opening, sharing and forwarding attachments, for the screen to show, each wrapped
     * in an Event.
     */
    private val toastMessage = MutableLiveData<Event<String>>()

    /**
     * Follows the stored group of a group conversation; for any other conversation it is a
     * LiveData that never emits, so group.value stays null.
     */
    private val group: LiveData<Group> = conversationDetails.switchMap { details ->
        val g = details?.group
        if (details?.conversation?.isGroup == true && g != null) repository.observeGroup(g.uid, g.serverName)
        else MutableLiveData<Group>()
    }
    /**
     * Members of the current group, or an empty list for a one-to-one or SMS conversation;
     * isRoomOwner, filterMentions and the presence helpers read its value.
     */
    private val participants: LiveData<List<ParticipantUser>> = conversationDetails.switchMap { details ->
        val g = details?.group
        if (details?.conversation?.isGroup == true && g != null) repository.observeParticipantsByGroup(g.uid)
        else MutableLiveData(emptyList())
    }
    /**
     * Whether the current user may write: for a group, the current user's stored membership;
     * otherwise true.
     */
    private val sendEnabled: LiveData<Boolean> = conversationDetails.switchMap { details ->
        val g = details?.group
        if (details?.conversation?.isGroup == true && g != null)
            repository.observeIsMember(g.uid, Messaging.getCurrentUser(application).uid)
        else MutableLiveData(true)
    }

    /** Group members whose name matches the text typed after "@". */
    val searchedParticipantsLive = MutableLiveData<List<ParticipantUser>>(emptyList())

    /** The message the screen was opened on from search; cleared once its page is loaded. */
    private var searchedMessage: MessageDetails? = null

    /**
     * One voice message plays at a time. playAudio sets this player, its position and the callback
     * to tell on stop together, and stopAudio clears them together.
     */
    private var audioPlayer: MediaPlayer? = null
    private var playingPosition = -1
    private var onAudioChanged: ((Int, Boolean) -> Unit)? = null

    init {
        // Members and membership are read directly (isActiveMember, isRoomOwner, mentions): they
        // are kept current for as long as the screen watches the messages.
        messages.addSource(participants) {}
        messages.addSource(sendEnabled) {}
        // Only a screen opened from search carries a message to jump to; it is taken from the same
        // conversation details extra that ensureInitialized reads.
        if (arguments?.getBoolean("launched_from_search", false) == true) {
            searchedMessage = (arguments.getSerializable("conversation_detail") as? ConversationDetails)?.displayMessage
        }
    }

    //region conversation

    fun initWithConversation(details: ConversationDetails) {
        // The ids are set at once, so methods that read targetId work before any observer runs. A
        // group conversation takes the group's id and server even when a user is also set.
        isGroupChat = details.conversation?.isGroup == true
        if (isGroupChat) {
            targetId = details.group?.id ?: ""
            serverName = details.group?.serverName ?: ""
        } else {
            targetId = details.user?.id ?: ""
            serverName = details.user?.serverName ?: ""
        }
        conversationDetails.value = details
        // A conversation without a uid leaves the id null, which loadMessages and the send methods
        // treat as nothing to do.
        conversationId.value = details.conversation?.uid
    }

    /**
     * targetId and serverName are known at once; the details and uid arrive only after the IO
     * lookup finishes.
     */
    fun initWithUser(userId: String, serverName: String, isMUC: Boolean) {
        targetId = userId
        this.serverName = serverName
        isGroupChat = isMUC
        viewModelScope.launch {
            val details = withContext(Dispatchers.IO) {
                if (isMUC) {
                    // An unknown group ends the lookup with null and no group is created, unlike a
                    // one-to-one user, who is inserted when not found.
                    val g = repository.getGroup(userId, serverName) ?: return@withContext null
                    repository.findOrCreateConversation(g, null)
                    // The details are read back after findOrCreateConversation, so they carry the
                    // stored conversation and its uid.
                    repository.getConversationByGroup(g.uid)
                } else {
                    val user = repository.findUser(userId, serverName)
                        ?: repository.insertUser(User(userId, serverName))
                        ?: return@withContext null
                    repository.findOrCreateConversation(null, user)
                    repository.getConversationByUser(user.uid)
                }
            }
            // Without a conversation the LiveData keep their old values, so no messages load and
            // sends are ignored.
            if (details == null) {
                Logger2.error("No conversation for %s on %s", userId, serverName)
                return@launch
            }
            conversationDetails.value = details
            conversationId.value = details.conversation?.uid
        }
    }

    /**
     * Returns at once when a conversation or a target id is already known, so repeated calls never
     * attach a second conversationId source.
     */
    private fun ensureInitialized() {
        if (conversationDetails.value != null || targetId.isNotEmpty()) return
        val args = arguments ?: return
        val details = args.getSerializable("conversation_detail") as? ConversationDetails
        if (details != null) {
            initWithConversation(details)
        } else {
            // Missing extras become an empty id and server and a one-to-one lookup.
            initWithUser(args.getString("other_id") ?: "", args.getString("serverName") ?: "", args.getBoolean("isMUC", false))
        }
        // Screens that open the conversation this way do not watch its id: the messages load
        // as soon as the id is known.
        messages.addSource(conversationId) { if (it != null && it != -1L) loadMessages() }
    }

    fun getConversationDetails(): LiveData<ConversationDetails?> = conversationDetails

    fun getCurrentConversationDetails(): ConversationDetails? = conversationDetails.value

    fun getConversationId(): LiveData<Long?> = conversationId

    fun getRoomId(): String = targetId

    fun getServerName(): String = serverName

    fun getRoomName(): String? {
        val details = conversationDetails.value ?: return null
        // A group shows its name, a one-to-one conversation the user's name resolved with the
        // application context.
        return if (isGroupChat) details.group?.name else details.user?.getName(application)
    }

    fun isGroup(): Boolean = isGroupChat

    fun isSms(): Boolean = conversationDetails.value?.user?.isSms() == true

    /**
     * An empty server name gives false without asking DomainManager.
     */
    fun isRemoteServer(): Boolean = serverName.isNotEmpty() && !DomainManager.isLocalServer(application, serverName)

    fun setUserId(id: String?) {
        userId = id
    }

    fun getGroup(): LiveData<Group> = group

    fun getParticipants(): LiveData<List<ParticipantUser>> = participants

    fun getSendEnabled(): LiveData<Boolean> = sendEnabled

    /**
     * Reads the last emitted value: false until sendEnabled has emitted, which needs an observer
     * of sendEnabled or of messages.
     */
    fun isActiveMember(): Boolean = sendEnabled.value == true

    fun isRoomOwner(): Boolean {
        val self = Messaging.getCurrentUser(application)
        // Matches the current user by id, not uid; false while participants has no value yet.
        return participants.value?.any { it.participant.isAdmin && it.user.id == self.id } == true
    }

    fun getToastMessage(): LiveData<Event<String>> = toastMessage

    /**
     * Drafts are keyed by target id and server; no stored draft reads as an empty string.
     */
    fun getDraft(): String = Messaging.getDraft(application, targetId, serverName) ?: ""

    fun getReplyMessage(): MessageDetails? {
        val replyId = Messaging.getReplyDraft(application, targetId, serverName)
        // The stored reply id is looked up only in the loaded page, so a reply to a message
        // outside it reads as null.
        return if (replyId.isNullOrEmpty()) null else findMessageDetails(replyId)
    }

    //endregion

    //region messages

    fun getMessages(): LiveData<List<MessageDetails>> {
        // The first call also resolves the conversation from the extras when the screen has not
        // done so.
        ensureInitialized()
        return messages
    }

    fun getUpdatedMessages(): LiveData<List<MessageStatusDB.Companion.MsgStatus>> = updatedMessages

    fun getUpdatedPosition(): Int = updatedPosition

    /** True when the receipts just shown belong to the newest message. */
    fun shouldScrollToBottom(): Boolean = updatedPosition == getBottomPosition()

    fun loadMessages() {
        val uid = conversationId.value ?: return
        if (uid == -1L) return
        // Each call replaces the query with one for the current limit, so the old source is
        // removed first.
        messageSource?.let { messages.removeSource(it) }
        // The DAO gives the newest messages first; the list shows them oldest first.
        val source = repository.observeMessagesByConversationPaginated(uid, limit)
        messageSource = source
        // asReversed gives a reversed view, not a copy, so positions run from 0 for the oldest
        // loaded message to getBottomPosition for the newest.
        messages.addSource(source) { messages.value = it.asReversed() }
        viewModelScope.launch {
            // Counting from Date(0) counts every stored message of the conversation.
            totalCount = withContext(Dispatchers.IO) { repository.countMessagesAfter(uid, Date(0)) }
        }
    }

    /**
     * Example with 50-message pages: with 120 stored and limit 50, limit becomes 100 and the
     * callback gets true. A second call makes it 150 and gets false. A third call leaves limit at
     * 150, does not reload and reports false.
     */
    fun loadMore(callback: FetchCallback) {
        val uid = conversationId.value
        if (uid == null || uid == -1L) {
            callback.onResult(false)
            return
        }
        loadingMore = true
        viewModelScope.launch {
            // The count is taken again because messages may have arrived since the last load.
            totalCount = withContext(Dispatchers.IO) { repository.countMessagesAfter(uid, Date(0)) }
            if (limit < totalCount) {
                limit += PAGE_SIZE
                loadMessages()
            }
            loadingMore = false
            callback.onResult(limit < totalCount)
        }
    }

    /** Loads at least every message from [date] on, so that the message of that date is in the list. */
    fun loadFromDate(date: Date?) {
        // The jump target is cleared first, so getSearchedMessage returns null afterwards even
        // when the date is null or no reload is needed.
        searchedMessage = null
        val uid = conversationId.value ?: return
        if (date == null || uid == -1L) return
        viewModelScope.launch {
            // Example: 120 messages from the date on with limit 50 gives limit 170, one page
            // beyond the dated message; a count of 30 reloads nothing.
            val count = withContext(Dispatchers.IO) { repository.countMessagesAfter(uid, date) }
            if (count > limit) {
                limit = count + PAGE_SIZE
                loadMessages()
            }
        }
    }

    fun getSearchedMessage(): MessageDetails? = searchedMessage

    /** More history is wanted while a searched message is still not among those loaded. */
    fun needsMoreMessages(): Boolean {
        val searched = searchedMessage ?: return false
        // Both tests matter: the message must still be missing and older messages must remain,
        // otherwise the screen would keep asking for history that does not exist.
        return getPositionOf(searched.message.messageId) == -1 && limit < totalCount
    }

    fun isLoadingMore(): Boolean = loadingMore

    fun onMessagesUpdated() {
        // A new list may have moved the selected message: its receipts follow it, or are no longer
        // shown when it is gone.
        val id = selectedMessageId
        val position = if (id == null) -1 else getPositionOf(id)
        // Example: message m is selected at 4 and its receipts are shown at 4; after loadMore adds
        // 50 older messages, m is at 54, so both positions become 54. Receipts shown for any other
        // position are dropped only once that position is past the end of the list.
        if (updatedPosition == selectedPosition) {
            updatedPosition = position
        } else if (updatedPosition >= getMessageCount()) {
            updatedPosition = -1
        }
        selectedPosition = position
        if (position == -1) selectedMessageId = null
    }

    /** The messages on screen count as read. */
    fun onMessagesShown() {
        // Does nothing until a conversation and at least one loaded message exist.
        val details = conversationDetails.value ?: return
        val conversation = details.conversation ?: return
        val last = messages.value?.lastOrNull() ?: return
        // A read marker goes out only when the newest message is incoming and unread, but the
        // repository marks messages read up to it in every case.
        if (last.message.isIncoming && !last.message.isRead) {
            xmppUtils.sendViewAndReadExtensionAsync(application, targetId, serverName, last.message.messageId, isGroupChat)
        }
        repository.launchReadMessages(conversation, last.message.messageId)
    }

    fun getMessageCount(): Int = messages.value?.size ?: 0

    /**
     * Position of the newest message; 0 for an empty list as well.
     */
    fun getBottomPosition(): Int = if (getMessageCount() == 0) 0 else getMessageCount() - 1

    fun getMessageAt(position: Int): MessageDetails? = messages.value?.getOrNull(position)

    /**
     * -1 when the id is not in the loaded page or nothing has loaded.
     */
    fun getPositionOf(messageId: String): Int = messages.value?.indexOfFirst { it.message.messageId == messageId } ?: -1

    override fun findMessageDetails(messageId: String): MessageDetails? =
        messages.value?.firstOrNull { it.message.messageId == messageId }

    /**
     * Selects the message at [position] to show its delivery and read receipts, or unselects it
     * when it was selected. [onUnselect] is called with the position whose receipts are to be
     * hidden.
     */
    fun selectMessage(position: Int, onUnselect: (Int) -> Unit) {
        // Example: with 3 selected, selecting 3 again calls onUnselect(3) and clears the
        // selection; selecting 5 calls onUnselect(3) and then selects 5.
        val previous = selectedPosition
        if (previous != -1) {
            onUnselect(previous)
        }
        if (previous == position) {
            selectedPosition = -1
            selectedMessageId = null
            return
        }
        val details = getMessageAt(position) ?: return
        selectedPosition = position
        selectedMessageId = details.message.messageId
        viewModelScope.launch {
            // The returned cached list is shown at once, and the callback's list is posted, so
            // neither path depends on the thread it runs on. Both check the selected id again,
            // which drops receipts of a message unselected in the meantime.
            val cached = repository.getMsgStatus(isGroupChat, details.message.messageId, details.message.state) { fetched ->
                if (selectedMessageId == details.message.messageId) {
                    updatedPosition = selectedPosition
                    updatedMessages.postValue(fetched)
                }
            }
            if (cached != null && selectedMessageId == details.message.messageId) {
                updatedPosition = selectedPosition
                updatedMessages.value = cached
            }
        }
    }

    fun syncMessages() {
        ensureInitialized()
        // Unlike getMessages, this reloads the query every time. On the first call the list may
        // still be empty, and then no read marker is sent.
        loadMessages()
        val last = messages.value?.lastOrNull() ?: return
        xmppUtils.sendViewAndReadExtensionAsync(application, targetId, serverName, last.message.messageId, isGroupChat)
    }

    /**
     * Records the file id of an attachment once its transfer is known; the same id writes nothing,
     * and every other attachment field is kept.
     */
    fun updateAttachment(messageId: String, fileId: String) {
        viewModelScope.launch {
            val details = withContext(Dispatchers.IO) { repository.getMessageDetailsById(messageId) } ?: return@launch
            val attachment = details.attachment ?: return@launch
            if (attachment.id != fileId) {
                repository.launchUpdateAttachment(
                    Attachment(attachment.inMessageId, fileId, attachment.size, attachment.name, attachment.fileType, attachment.attachmentType)
                )
            }
        }
    }

    fun removeMessage(id: String) {
        viewModelScope.launch {
            // Deletion runs on the IO dispatcher; the list changes through the observed query.
            withContext(Dispatchers.IO) { repository.deleteMessageById(id) }
        }
    }

    //endregion

    //region sending

    fun sendTextMessage(text: String, replyMessageId: String, senderUid: Long) {
        // Without a conversation uid or a generated id the text is dropped without any message.
        val conversationUid = conversationId.value ?: return
        val messageId = Messaging.getInstance().generateMessageId(application) ?: return
        // Stored as Idle before sending, so the message shows at once and stays listed if sending
        // fails.
        val message = Message(messageId, conversationUid, Date(), text, MessageState.Idle.value, replyMessageId,
            false, true, senderUid, isSms())
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repository.insertMessage(message) }
            sendStoredText(message)
        }
    }

    /** Sends a stored text, to this conversation's user or group unless another target is given. */
    internal suspend fun sendStoredText(message: Message, to: String = targetId, group: Boolean = isGroupChat) {
        // Any exception while sending marks the message Failed, and retryMessage can later send it
        // again under the same id.
        try {
            xmppUtils.sendTextMessage(to, message.messageId, serverName, message.body, group, message.replyMessageId)
            repository.updateMessageState(message.messageId, MessageState.Sent.value)
        } catch (e: Exception) {
            Logger2.error(e)
            repository.updateMessageState(message.messageId, MessageState.Failed.value)
        }
    }

    /**
     * Sends the file at [path]; [isFile] is false for a voice recording, whose length goes with it.
     */
    @JvmOverloads
    fun sendFile(path: String?, isFile: Boolean, replyMessageId: String = "") {
        // A null or empty path is only logged.
        if (path.isNullOrEmpty()) {
            Logger2.error("No file to send")
            return
        }
        sendAttachmentFile(File(path), isFile, replyMessageId, "")
    }

    fun sendMediaResult(replyMessageId: String, data: Intent?) {
        // Missing extras send nothing. Each image pairs with the caption at the same index, a
        // missing caption becomes empty, and images go as files with no duration.
        val images = data?.extras?.getStringArrayList("images") ?: return
        val captions = data.extras?.getStringArrayList("captions")
        images.forEachIndexed { index, path ->
            sendAttachmentFile(File(path), true, replyMessageId, captions?.getOrNull(index) ?: "")
        }
    }

    /**
     * Stores the message, with the caption as its body, and an attachment whose file id is still
     * empty; the upload task starts only after both rows are written.
     */
    private fun sendAttachmentFile(file: File, isFile: Boolean, replyMessageId: String, caption: String) {
        val conversationUid = conversationId.value ?: return
        val messageId = Messaging.getInstance().generateMessageId(application) ?: return
        val mimeType = FileUtils.getMimeType(file)
        val message = Message(messageId, conversationUid, Date(), caption, MessageState.Idle.value, replyMessageId,
            false, true, Messaging.getCurrentUser(application).uid, isSms())
        val attachment = Attachment(messageId, "", file.length(), file.name, mimeType, FileUtils.getFileType(file.name))
        // Only a voice recording gets a length.
        val duration = if (isFile) 0 else durationSeconds(file)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.insertMessage(message)
                repository.insertAttachment(attachment)
            }
            AttachmentUploadTask(file, messageId, targetId, application, isGroupChat, duration,
                attachment.isImage, serverName, replyMessageId, caption).execute()
        }
    }

    /**
     * Reads a minutes:seconds duration, so "3:25" gives 205. Any other number of parts gives 0,
     * and an unreadable part counts as 0, so "x:10" gives 10.
     */
    private fun durationSeconds(file: File): Int {
        val parts = FileUtils.getAudioDuration(application, file).split(":")
        if (parts.size != 2) return 0
        return (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
    }

    fun sendLocation(context: Context, location: LocationExtension, text: String, replyMessageId: String) {
        viewModelScope.launch {
            try {
                // Any exception from the send is only logged.
                sendLocationMessage(context, location, replyMessageId, text, serverName)
            } catch (e: Exception) {
                Logger2.error(e)
            }
        }
    }

    /**
     * Writes the Idle message and its location under the given id in one IO block; nothing is
     * written without a conversation uid.
     */
    internal suspend fun insertLocationMessageFor(messageId: String, location: LocationExtension, replyMessageId: String, text: String) {
        val conversationUid = conversationId.value ?: return
        val message = Message(messageId, conversationUid, Date(), text, MessageState.Idle.value, replyMessageId,
            false, true, Messaging.getCurrentUser(application).uid, isSms())
        withContext(Dispatchers.IO) {
            repository.insertMessage(message)
            repository.insertLocation(location.toLocation(messageId))
        }
    }

    /** Sends a failed message again under its own id. */
    fun retryMessage(details: MessageDetails) {
        val message = details.message
        viewModelScope.launch {
            // The state goes back to Idle first, so the message no longer shows as failed while it
            // is sent again.
            repository.updateMessageState(message.messageId, MessageState.Idle.value)
            val attachment = details.attachment
            val location = details.location
            when {
                attachment != null -> {
                    val file = attachment.getFile(false)
                    // The file is looked up as an outgoing one; a voice message has its length
                    // measured again from that file, and any other attachment sends 0.
                    AttachmentUploadTask(file, message.messageId, targetId, application, isGroupChat,
                        if (attachment.isAudio) durationSeconds(file) else 0, attachment.isImage, serverName,
                        message.replyMessageId, message.body).execute()
                }
                // A location is sent directly and marked Sent or Failed, as text is.
                location != null -> try {
                    xmppUtils.shareLocation(application, message.messageId, targetId, isGroupChat,
                        LocationExtension(location.isLive, location.latitude, location.longitude), serverName, message.replyMessageId)
                    repository.updateMessageState(message.messageId, MessageState.Sent.value)
                } catch (e: Exception) {
                    Logger2.error(e)
                    repository.updateMessageState(message.messageId, MessageState.Failed.value)
                }
                else -> sendStoredText(message)
            }
        }
    }

    /**
     * Only opens the share screen with the message id; the copy is made later by
     * sendForwardedMessage.
     */
    fun forwardMessage(activity: Activity, msgId: String, shareClass: Class<out Activity>) {
        val intent = Intent(activity, shareClass)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", true)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", msgId)
        activity.startActivity(intent)
    }

    /** Sends a copy of the stored message [msgId] into this conversation. */
    fun sendForwardedMessage(msgId: String) {
        viewModelScope.launch {
            val details = withContext(Dispatchers.IO) { repository.getMessageDetailsById(msgId) } ?: return@launch
            val attachment = details.attachment
            val location = details.location
            when {
                attachment != null -> {
                    // An incoming message's file is looked up where downloads go, so an attachment
                    // not yet downloaded stops the forward with a toast.
                    val file = attachment.getFile(details.message.isIncoming)
                    // isFile is true for every attachment except audio, so a voice message is
                    // forwarded with its length; the original body becomes the caption.
                    if (file.exists()) sendAttachmentFile(file, !attachment.isAudio, "", details.message.body)
                    else toastMessage.value = Event(application.getString(R.string.please_dowload_file_first))
                }
                // Locations and texts are forwarded without a reply, and a text is sent as the
                // current user.
                location != null -> sendLocation(
                    application, LocationExtension(location.isLive, location.latitude, location.longitude), "", "")
                else -> sendTextMessage(details.message.body, "", Messaging.getCurrentUser(application).uid)
            }
        }
    }

    //endregion

    //region opening

    fun openImage(activity: Activity, position: Int, fileProviderPackage: String, themeColor: Int, statusBarColor: Int) {
        // Nothing opens for a position outside the loaded list.
        val details = getMessageAt(position) ?: return
        val intent = Intent(activity, AttachmentActivity::class.java)
        intent.putExtra("extra_messages", details)
        intent.putExtra("extra_conversation_detail", conversationDetails.value)
        intent.putExtra("extra_position", position)
        intent.putExtra("extra_file_provider_package", fileProviderPackage)
        intent.putExtra("extra_theme_color", themeColor)
        intent.putExtra("extra_status_color", statusBarColor)
        activity.startActivity(intent)
    }

    fun playVideo(activity: Activity, position: Int) {
        // Videos open through openAttachment, with the authority from DeviceFeatures instead of a
        // passed one.
        openAttachment(activity, position, DeviceFeatures.getFileProviderAuthority())
    }

    /** Opens a downloaded attachment in a viewer, or starts its download. */
    fun openAttachment(activity: Activity, position: Int, fileProviderPackage: String) {
        val details = getMessageAt(position) ?: return
        val attachment = details.attachment ?: return
        val file = attachment.getFile(details.message.isIncoming)
        // A missing file is not opened. While a transfer for the message is in progress only a
        // toast shows; otherwise a download starts and the user has to open the file again.
        if (!file.exists()) {
            if (Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(details.message.messageId)) {
                toastMessage.value = Event("The file is not finished uploading/downloading yet")
            } else {
                AttachmentDownloadTask(details).execute()
            }
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The file is exposed through a FileProvider content URI with read and write grants; a
            // failure to build it and a missing viewer both end in the no-viewer toast.
            intent.setDataAndType(FileProvider.getUriForFile(activity, fileProviderPackage, file), attachment.fileType)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivity(intent)
        } catch (e: Throwable) {
            toastMessage.value = Event(application.getString(R.string.no_compatible_viewer))
        }
    }

    fun openLocation(position: Int, activity: Activity) {
        val location = getMessageAt(position)?.location ?: return
        // Stored locations always open on a map, never in the picker.
        openLocationPicker(activity, location.latitude, location.longitude, true)
    }

    /**
     * With coordinates, shows that point on a map; without, lets the user pick a place, whose
     * coordinates come back to the screen under request 2018 ("share_location_result").
     */
    fun openLocationPicker(activity: Activity, latitude: String?, longitude: String?, isLatLng: Boolean) {
        if (isLatLng) {
            // The point is both the centre and the query, so map apps mark it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude"))
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                toastMessage.value = Event(application.getString(R.string.no_compatible_viewer))
            }
        } else {
            val intent = Intent()
            intent.setClassName(activity, "com.welsanor.messaging.activities.ShareLocationActivity")
            intent.putExtra("is_lat_lng", false)
            try {
                activity.startActivityForResult(intent, 2018)
            } catch (e: Exception) {
                Logger2.error(e)
            }
        }
    }

    fun shareMessage(activity: Activity, details: MessageDetails, fileProviderPackage: String) {
        val attachment = details.attachment
        val location = details.location
        val builder = ShareCompat.IntentBuilder.from(activity)
        // One chooser covers three cases: a downloaded attachment as a stream, a location as map
        // text, and anything else as its body.
        if (attachment != null) {
            val file = attachment.getFile(details.message.isIncoming)
            if (!file.exists()) {
                toastMessage.value = Event(application.getString(R.string.please_dowload_file_first))
                return
            }
            // Without a stored type, the type is guessed from the file.
            builder.setType(attachment.fileType ?: FileUtils.getMimeType(file))
            builder.setStream(FileProvider.getUriForFile(activity, fileProviderPackage, file))
            builder.setChooserTitle(application.getString(R.string.share_file))
        } else if (location != null) {
            builder.setType("text/plain")
            builder.setText("http://maps.google.com/maps?daddr=" + location.latitude + "," + location.longitude)
            builder.setChooserTitle(application.getString(R.string.share_location))
        } else {
            builder.setType("text/plain")
            builder.setText(details.message.body)
        }
        activity.startActivity(builder.createChooserIntent())
    }

    /**
     * Plays the voice message at [position], or stops it when it is the one playing. [onChanged]
     * is told which position started (true) or stopped (false) playing.
     */
    fun playAudio(position: Int, onChanged: (Int, Boolean) -> Unit) {
        // Example: with 2 playing, playing 2 again stops it and returns. Playing 4 stops 2,
        // telling the earlier callback false for 2, and then starts 4.
        val details = getMessageAt(position) ?: return
        val attachment = details.attachment ?: return
        val wasPlaying = playingPosition
        stopAudio()
        if (wasPlaying == position) return
        val file = attachment.getFile(details.message.isIncoming)
        if (!file.exists()) {
            // A voice message not yet on the device is downloaded, not played.
            AttachmentDownloadTask(details).execute()
            return
        }
        // prepare runs on the calling thread; if the source fails, the player is released and
        // nothing plays.
        val player = MediaPlayer()
        try {
            player.setDataSource(file.path)
            player.prepare()
        } catch (e: Exception) {
            Logger2.error(e)
            player.release()
            return
        }
        // At the end of playback the same cleanup runs as for a manual stop, so the screen gets
        // false for that position.
        player.setOnCompletionListener { stopAudio() }
        player.start()
        audioPlayer = player
        playingPosition = position
        onAudioChanged = onChanged
        onChanged(position, true)
    }

    /**
     * MediaPlayer.stop throws IllegalStateException in states where stopping is not allowed; that
     * is ignored, and release follows in every case.
     */
    private fun stopAudio() {
        audioPlayer?.let {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
            }
            it.release()
        }
        audioPlayer = null
        // The callback hears only when something was playing; it stays set for the next playback.
        if (playingPosition != -1) onAudioChanged?.invoke(playingPosition, false)
        playingPosition = -1
    }

    //endregion

    //region mentions and presence

    fun filterMentions(query: String) {
        // The current user never appears among mentions; an empty query matches every other
        // member, and matching ignores case.
        val all = participants.value ?: emptyList()
        val self = Messaging.getCurrentUser(application)
        searchedParticipantsLive.value = all.filter {
            it.user.id != self.id && it.user.getDisplayName(application).contains(query, ignoreCase = true)
        }
    }

    /**
     * Answers only for this conversation's group, so another grpId yields no members. A member
     * counts as online when its presence JSON has a state equal to the available state; a missing
     * entry or state reads as 0.
     */
    private fun onlineMembers(grpId: Long, presenceMap: HashMap<String, JSONObject>): List<ParticipantUser> {
        val group = conversationDetails.value?.group
        if (group == null || group.uid != grpId) return emptyList()
        return (participants.value ?: emptyList()).filter {
            presenceMap[it.user.id]?.optInt("state", 0) == State.AVAILABLE.state
        }
    }

    fun getOnlinePresenceCount(grpId: Long, presenceMap: HashMap<String, JSONObject>): Int = onlineMembers(grpId, presenceMap).size

    /**
     * Avatar URLs at size 200 for the first count online members.
     */
    fun getPresenceImages(grpId: Long, presenceMap: HashMap<String, JSONObject>, count: Int): List<String> =
        onlineMembers(grpId, presenceMap).take(count).map { AvatarLoader.buildAvatarUrl(application, it.user.id, 200, false) }

    /**
     * The group shows as available when any member is online, else as off work.
     */
    fun getGroupStateIcon(grpId: Long, presenceMap: HashMap<String, JSONObject>): Int =
        if (onlineMembers(grpId, presenceMap).isNotEmpty()) State.AVAILABLE.imageResource else State.OFF_WORK.imageResource

    fun getLastActivity(): LiveData<String?> = lastActivity

    fun getLastActivityVisible(): LiveData<Boolean> = lastActivityVisible

    /** Asks the server when the other user was last active (one-to-one only). */
    suspend fun loadLastActivity() {
        // Only for a known one-to-one, non-SMS user; a negative idle time posts nothing.
        if (isGroupChat || targetId.isEmpty() || isSms()) return
        try {
            val activity = xmppUtils.getLastActivity(xmppUtils.buildJid(targetId, serverName, false))
            val idle = activity.idleTime
            if (idle < 0) return
            // idleTime is taken in seconds: 90 gives a moment 90000 ms ago, shown as a relative
            // time span.
            val text = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() - idle * 1000).toString()
            lastActivity.postValue(text)
            lastActivityVisible.postValue(true)
        } catch (e: Exception) {
            Logger2.error(e)
            // A failure hides the label but leaves the last text in place.
            lastActivityVisible.postValue(false)
        }
    }

    //endregion

    //region screen lifecycle

    /** While the screen shows this conversation its messages count as read and are not notified. */
    fun resumeConversation() {
        // Without a uid, -1 is stored, the same value onScreenStopped stores for no open
        // conversation.
        repository.setOpenConversationUid(conversationId.value ?: -1L)
    }

    fun resumeNotifications() {
        // Needs the target id, so it does nothing before the conversation is resolved.
        if (targetId.isNotEmpty()) MessageNotificationManager.cancelNotification(application, targetId, serverName)
    }

    suspend fun onScreenStopped() {
        repository.setOpenConversationUid(-1L)
    }

    fun onScreenDestroyed() {
        // Stops through stopAudio so that the screen hears that the position stopped.
        stopAudio()
    }

    /**
     * Unlike stopAudio, this releases without stopping and without telling the callback, which is
     * dropped; onCleared calls it.
     */
    fun release() {
        audioPlayer?.release()
        audioPlayer = null
        playingPosition = -1
        onAudioChanged = null
    }

    override fun onCleared() {
        release()
        super.onCleared()
    }

    //endregion

    companion object {
        /**
         * Number of messages added to limit per page; a Long, like limit and the counts it is
         * compared with.
         */
        const val PAGE_SIZE = 50L
    }
}
