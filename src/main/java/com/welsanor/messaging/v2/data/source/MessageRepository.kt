/*
 * Acts as the single entry point for reading and writing messaging data: most calls pass to the
 * injected MessageDataSource, with logging, guards for empty input and a few side effects added
 * here. The companion keeps one instance per signed-in user address, each bound to that profile's
 * MessageDatabase. Suspend methods do the work; the blocking "Async" wrappers run them through
 * runBlocking for callers without coroutines, and the "launch" methods start them without waiting
 * on a private IO scope. Beyond delegation, the repository starts attachment downloads, sends
 * local broadcasts and notifications after batch inserts, tracks read and delivery status in
 * MessageStatusDB, and turns server group JSON into groups, users and participants.
 */
package com.welsanor.messaging.v2.data.source

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.LiveData
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.await
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.network.MessageStatusRequest
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.data.source.local.MessageLocalDataSource
import com.welsanor.messaging.v2.db.GroupType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Logger2
import unnamed.AppSettings
import unnamed.PermissionRequester
import unnamed.AsyncTaskExecutors
import unnamed.AttachmentDownloadTask
import unnamed.MessageNotificationManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.MutableLiveData
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import androidx.annotation.WorkerThread
import unnamed.ChatMessageManager

/**
 * Implements MessageDataSource itself, so it can be used wherever a data source is expected while
 * delegating to localDataSource. ioDispatcher defaults to Dispatchers.IO and can be replaced, for
 * example by a test dispatcher.
 */
class MessageRepository(
    private val context: Context,
    private val localDataSource: MessageDataSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : MessageDataSource {

    /**
     * Uid of the conversation currently on screen, set through setOpenConversationUid and -1 until
     * then. insertBatchMessages compares each notification's conversation against it to decide
     * whether to show a system notification.
     */
    private var openConversationUid: Long = -1L

    /**
     * With a SupervisorJob, one failed launched job ends without cancelling the other jobs started
     * on scope.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Every launch function starts its coroutine here, so that work runs on ioDispatcher and does
     * not depend on the caller's lifecycle.
     */
    private val scope = CoroutineScope(ioDispatcher + supervisorJob)

    /**
     * Status store read by getMsgStatus; it is fetched once, when the repository is built.
     */
    private val messageStatusDb= MessageStatusDB.getInstance(context)

    companion object {
        // Address of the profile the cached instance was built for. Every getInstance call
        // compares against it to detect a change of user.
        private var lastProfile = ""

        // Volatile, so an instance written by one thread is visible to other threads that read it.
        @Volatile
        private var instance: MessageRepository? = null

        /**
         * Returns the instance of this class, creating it if there is none or the profile has changed.
         *
         * @param context the Context
         * @return the repository
         */
        @JvmStatic
        fun getInstance(context: Context): MessageRepository {
            // The profile address selects the database. A null address makes the !! below throw
            // NullPointerException whenever an instance has to be built.
            val uniqueProfile = Profile.getUserAddress(context)
            Logger2.debug("lastProfile: $lastProfile, uniqueProfile: $uniqueProfile, equal: ${lastProfile == uniqueProfile}")
            // A new repository, and with it a new database binding, is built when none exists or
            // the address differs. Example: lastProfile "a" and address "b" give a fresh instance
            // for "b"; a second call with "b" returns that same instance.
            if (instance == null || (lastProfile != uniqueProfile)) {
                instance = createForProfile(context, uniqueProfile!!)
                lastProfile = uniqueProfile
            }

            // Non-null here, because the branch above assigns it whenever it was null.
            return instance!!
        }

        // Builds a repository on a supplied database without touching the cached instance, so
        // getInstance never returns the result.
        fun createWithDatabase(context: Context, messageDatabase: MessageDatabase): MessageRepository {
            return MessageRepository(context, MessageLocalDataSource(context, messageDatabase))
        }

        // getOrCreateInstance keys the database by the profile string, so each address reads and
        // writes its own data.
        fun createForProfile(context: Context, uniqueProfile: String): MessageRepository {
            return MessageRepository(context, MessageLocalDataSource(context,
                MessageDatabase.companion.getOrCreateInstance(context, uniqueProfile)))
        }

        // Turns one server group object into a Group that has no stored uid yet; insertGroup
        // stores it. "unique_id" is required, and getString throws JSONException when it is
        // missing. "name" and "group_type" are optional.
        @JvmStatic
        fun parseGroup(context: Context, groupJson: JSONObject): Group {
            val groupUniqueId = groupJson.getString("unique_id")
            // An id such as "team@site" is split at "@": "team" becomes the identifier, and "site"
            // is mapped through DomainManager to the server name. Without "@" the whole id is kept
            // and the local domain name is used. Only the first two pieces are read, so "a@b@c"
            // yields "a" and "b".
            val splitGroupUniqueId = if (groupUniqueId.contains("@")) groupUniqueId.split("@") else null
            val groupUniqueIdentifier = if (splitGroupUniqueId != null) splitGroupUniqueId[0] else groupUniqueId
            val groupServerName = if (splitGroupUniqueId != null) DomainManager.getDomainNameForDomain(context, splitGroupUniqueId[1])
            else DomainManager.getLocalDomainName(context)
            // A JSON null name becomes an empty string rather than the text getString would return
            // for null.
            val groupName = if (groupJson.isNull("name")) "" else groupJson.getString("name")

            // The chat type is kept as a GroupType ordinal, so reordering that enum changes the
            // meaning of values already stored. A missing or unrecognised group_type falls back to
            // IM.
            var chatType = GroupType.IM.ordinal
            if (groupJson.has("group_type")) {
                val type = groupJson.getString("group_type")
                when (type) {
                    "PUBLIC" -> chatType = GroupType.PUBLIC.ordinal
                    "PRIVATE" -> chatType = GroupType.PRIVATE.ordinal
                    else -> chatType = GroupType.IM.ordinal
                }
            }

            return Group(groupUniqueIdentifier, groupName, groupServerName, chatType)
        }

        /**
         * Clear the instance.
         */
        @JvmStatic
        fun clearInstance() {
            // After this, the next getInstance call builds a fresh repository, even for the same
            // profile.
            instance = null
        }

        // Shared by every instance. insertUser reads it to copy names and the external identifier
        // into local users before storing them.
        internal val userCache = mutableMapOf<String, User>()
    }

    // region: MessageDataSource

    override suspend fun getParticipants(groupUid: Long): List<ParticipantUser> {
        Logger2.debug("getParticipantsByGroup($groupUid)")
        return localDataSource.getParticipants(groupUid)
    }

    override suspend fun softDeleteConversation(conversation: Conversation) {
        Logger2.debug("softDeleteConversation($conversation)")
        localDataSource.softDeleteConversation(conversation)
    }


    override suspend fun getConversationByUser(uid: Long): ConversationDetails? {
        Logger2.debug("getConversationByUser($uid)")
            return localDataSource.getConversationByUser(uid)
        }

    override suspend fun addNewUserToExistingConversation(groupUid: Long, userUid: Long) {
        Logger2.debug("addNewUserToExistingConversation($groupUid, $userUid)")
        localDataSource.addNewUserToExistingConversation(groupUid, userUid)
    }

    override suspend fun isSystemMessageExists(messageId: String): Boolean {
        Logger2.debug("isSystemMessageExists($messageId)")
        return localDataSource.isSystemMessageExists(messageId)
    }

    override suspend fun getAllConversations(): List<ConversationDetails> {
            return localDataSource.getAllConversations()
        }

    override fun observeIsMember(groupUid: Long, userUid: Long): LiveData<Boolean> {
            Logger2.debug("observeParticipantExist($groupUid)")
            return localDataSource.observeIsMember(groupUid, userUid)
        }

    override fun observeConversations(): LiveData<List<ConversationDetails>> {
        Logger2.debug("observeConversationList()")
            return localDataSource.observeConversations()
        }

    override suspend fun findUser(userId: String, serverName: String): User? {
        Logger2.debug("getUser($userId, $serverName)")
        return localDataSource.findUser(userId, serverName)
    }

    override suspend fun getUserByUid(uid: Long): User? {
        Logger2.debug("getUser($uid)")
        return localDataSource.getUserByUid(uid)
    }

    /**
     * Stores a batch, then starts permitted attachment downloads and announces the new messages.
     * An empty messages list returns true at once, so any downloads and notifications passed with
     * it are dropped as well. Every path returns true.
     */
    override suspend fun insertBatchMessages(messages: List<Message>, attachments: List<Attachment>, locations: List<Location>, systemMessages: List<SystemMessage>, attachmentsToDownload: List<MessageDetails>, notifications: List<Bundle>): Boolean {
        if (messages.isEmpty()) {
            Logger2.debug("messages are empty. Will not proceed to insert by batch")
            return true
        }

        // Downloads and notifications are handled below in this method, so the local source
        // receives empty lists for them.
        localDataSource.insertBatchMessages(messages, attachments, locations, systemMessages, emptyList(), emptyList())

        // Start downloads of image and audio attachments when the current settings allow it
        attachmentsToDownload.forEach { messageDetails ->
            val attachment = messageDetails.attachment
            // Settings and permissions are read again for each attachment, so a change made during
            // a long batch applies to later items.
            val imageAutoDownload = AppSettings.getInstance().isImageAutoDownloadEnabled(context)
            val audioAutoDownload = AppSettings.getInstance().isAudioAutoDownloadEnabled(context)
            // Only image or audio attachments qualify. Even then, one of three combinations of
            // download permission and auto-download setting must hold.
            if ( ((attachment?.isImage == true) || (attachment?.isAudio == true))
                && ((!PermissionRequester.isMobileDownloadAllowed(context) && !PermissionRequester.isWifiDownloadAllowed(context))
                        || PermissionRequester.isMobileDownloadAllowed(context) && imageAutoDownload
                        || PermissionRequester.isWifiDownloadAllowed(context) && audioAutoDownload)
            ) {
                // Each download runs as an AsyncTask on a shared thread pool, so this coroutine
                // does not wait for any download to finish.
                AttachmentDownloadTask(messageDetails).executeOnExecutor(AsyncTaskExecutors.threadPoolExecutor)
            }
        }

        // Notify all messages + Show local notification for all messages
        notifications.forEach {
            // Each bundle must carry both serializable entries. If either is missing, the non-null
            // cast throws, and the remaining bundles are not processed. A missing "withTone" reads
            // as false.
            val conversationDetails = it.getSerializable("conversationDetails") as ConversationDetails
            val messageDetails = it.getSerializable("messageDetails") as MessageDetails
            val messageReadState = it.getBoolean("withTone")

            // The broadcast goes out for every new message, including those in the open
            // conversation, so screens listening locally can refresh.
            val messageStatusBroadcast = Intent("com.welsanor.messages.show.message.notification")
            messageStatusBroadcast.putExtra("com.welsanor.messages.msg.notification.msg.id", messageDetails.message.messageId)
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageStatusBroadcast)

            // For the conversation the user has open, only the broadcast is sent. The system
            // notification is skipped, and the loop moves on to the next bundle.
            if (conversationDetails.conversation != null && openConversationUid == conversationDetails.conversation?.uid) {
                return@forEach
            }
            val application: MessagingApplication = Messaging.getInstance().application
            MessageNotificationManager.showMessageNotification(
                    context,
                    application,
                    conversationDetails,
                    messageDetails,
                    Messaging.getInstance().application.getDefaultNotificationId(),
                    messageReadState
            )
        }

        return true
    }

    override suspend fun getMessages(conversation: Conversation, incomingOrOutgoing: String): List<Message> {
        return localDataSource.getMessages(conversation, incomingOrOutgoing)
    }

    /**
     * Any uid stored here suppresses system notifications for that conversation in
     * insertBatchMessages until a different value is set.
     */
    fun setOpenConversationUid(uid: Long) {
        openConversationUid = uid
    }

    /**
     * Marks unread messages as read with one batch update, then informs local listeners. apply
     * changes the Message objects in place, so the same instances are written back. When nothing
     * is unread, updateMessages still runs with an empty list and the broadcast is still sent.
     */
    override suspend fun readMessages(conversation: Conversation, lastMsgId: String) {
        // 1. Get messages from DB
        val messages = getMessages(conversation, lastMsgId).filter { !it.isRead }

        // 2. Mark all messages isRead to true
        val toBeReadMessages = ArrayList<Message>(messages.size)
        messages.forEach {
            val read = it.apply {
                isRead = true
            }
            toBeReadMessages.add(read)
        }

        // 3. Update to DB all messages
        updateMessages(toBeReadMessages)
        // Sent only after the update returns, so receivers that reload see the new read flags.
        val messageIsReadBroadcast = Intent("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ")
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageIsReadBroadcast)
    }

    /**
     * Deletes the file of every stored attachment; the database rows are kept. A failure is only
     * logged, and the loop goes on to the next attachment.
     */
    suspend fun deleteAllFiles() {
        Logger2.debug("deleteAllFiles")
        val all = getAllAttachments()
        all.forEach {
            // delete the attachments
            val attachment = it.attachment
            val isIncoming = it.message.isIncoming
            val file = attachment?.getFile(isIncoming)
            // Counts as a failure when the row has no attachment, the file is missing, or delete
            // returns false.
            val delete = attachment != null && file?.delete() == true
            if (!delete) {
                Logger2.debug("Failed to delete ${it.attachment}")
            }
        }
    }


     /**
      * Applies a remote read receipt to the messages of the found message's conversation. Nothing
      * happens when the message id is unknown, the conversation is null, or
      * getSentAndDeliveredMessages returns nothing for the found message's time.
      */
     suspend fun setMessageStatesToRead(messageId: String, senderUser: User, conversationDetails: ConversationDetails) {
        Logger2.debug("setMessageToRead($messageId, $conversationDetails)")
        val message = getMessage(messageId)
        if (message == null) return
        val conversation = conversationDetails.conversation
        val updateTime = System.currentTimeMillis()
        val messages = conversation?.let { getSentAndDeliveredMessages(it, message.time) }

        if (messages.isNullOrEmpty() || conversation == null) {
            return
        }

        // update database
        val dbInstance = MessageStatusDB.getInstance(context)
        // The writable database is opened once and passed to every updateStatus call in the loop.
        val database = dbInstance.writableDatabase
        // Group and one-to-one receipts are kept in separate MessageStatusDB tables.
        val messageTokenType = if (conversation.isGroup) {
            MessageStatusDB.TableClass.GROUP_CHAT
        } else {
            MessageStatusDB.TableClass.SINGLE_CHAT
        }

        // Any exception stops the loop at that message and is only printed. Messages already
        // updated stay updated, and notifyDataChanged is skipped.
        try {
            messages.forEach {
                // Only one-to-one messages get their own state set to ReadByRemote. In groups only
                // the per-user status row changes, since one member reading does not settle the
                // message for everyone.
                if (!conversation.isGroup) {
                    it.state = MessageState.ReadByRemote.value
                    updateMessage(it)
                }
                // Records senderUser as having read the message, with one shared updateTime for
                // the whole batch.
                dbInstance.updateStatus(messageTokenType, it.messageId, senderUser.id, false, database,
                        MessageStatusDB.nullLongDefault, MessageStatusDB.nullLongDefault, updateTime, true)
            }
            // Listeners are notified once, after all rows are written, not once per message.
            dbInstance.notifyDataChanged()

            Logger2.debug("setSingleChatMessageToRead updated list:%d", messages.size)
        }catch (e:Exception) { e.printStackTrace() }
    }

    override suspend fun getTotalMessagesCount(): Int {
        Logger2.debug("getTotalMessagesCount()")
        return localDataSource.getTotalMessagesCount()
    }

    /** Blocking form of [getTotalMessagesCount], for Java callers. */
    fun getMessageCount(): Int {
        // runBlocking blocks the calling thread until the count is read, and the async block runs
        // in runBlocking's own context rather than on ioDispatcher. A call from the main thread
        // therefore holds the UI for the length of the query.
        return await(runBlocking { async { getTotalMessagesCount() } })
    }


    /**
     * Asks the server for status. Results reach listener later through one of the nested callback
     * classes, with a null list turned into an empty one. Errors are only logged, so listener is
     * not called when the request fails.
     */
    private fun requestMsgStatus(isGroup: Boolean, msgId: String, listener: (List<MessageStatusDB.Companion.MsgStatus>) -> Unit) {
        if (isGroup && !TextUtils.isEmpty("")) {
            MessageStatusRequest.getGroupChatMessageStatus(context, "", msgId, GroupChatMsgStatusCallback { statuses -> listener(statuses.orEmpty()) })
        } else {
            MessageStatusRequest.getSingleChatMessageStatus(context, msgId, SingleChatMsgStatusCallback { statuses -> listener(statuses.orEmpty()) })
        }
    }

    /**
     * An unknown message id is ignored without any error.
     */
    suspend fun updateMessageState(messageId: String, state: Int) {
        Logger2.debug("updateMessageState($messageId, $state)")
        getMessage(messageId)?.apply {
            this.state = state
            updateMessage(this)
        }
    }

    override fun observeParticipantsByGroup(uid: Long): LiveData<List<ParticipantUser>> {
        Logger2.debug("observeParticipantsByGroup($uid)")
        return localDataSource.observeParticipantsByGroup(uid)
    }

    override suspend fun unArchiveConversationOfMessage(message: Message) {
        Logger2.debug("unArchive Conversation before insertMessage ")
            localDataSource.unArchiveConversationOfMessage(message)
    }

    fun getConversationAsync(group: Group?, user: User?): Conversation? {
        // Blocking lookup that never creates a conversation; it returns null when none matches.
        return await(runBlocking { async { getConversationNoCreate(group, user) } })
    }

    override suspend fun deleteParticipant(groupUid: Long, userUid: Long) {
            Logger2.debug("deleteParticipant($groupUid, $userUid")
            localDataSource.deleteParticipant(groupUid, userUid)
        }

    fun getConversationByGroupAsync(uid: Long): ConversationDetails? {
        return await(runBlocking { async { getConversationByGroup(uid) } })
    }

    override suspend fun getAllUsers(): List<User> {
            return localDataSource.getAllUsers()
        }

    fun getGroupAsync(groupId: String, serverName: String): Group? {
        return await(runBlocking { async { getGroup(groupId, serverName) } })
    }

    override suspend fun insertGroup(group: Group): Group {
            return localDataSource.insertGroup(group)
        }

    fun getGroupsUidByUserUidAsync(uid: Long): List<Long>? {
        return await(runBlocking { async { getGroupsUidByUserUid(uid) } })
    }

    /**
     * When both arguments are null, a warning is logged but the call still goes to the local
     * source.
     */
    override suspend fun findOrCreateConversation(group: Group?, user: User?): Conversation {
        Logger2.debug("getConversation($group, $user)")
        if (group == null && user == null) {
            Logger2.warn("Warning. Both group and user should not be null. Will return empty conversation instead")
        }
            return localDataSource.findOrCreateConversation(group, user)
        }

    override suspend fun getParticipantsDirect(list: List<Participant>): List<Participant> {
        return localDataSource.getParticipantsDirect(list)
    }

    fun getLastGroupMessageAsync(): Message? {
        return await(runBlocking { async { getLastGroupMessage() } })
    }

    override suspend fun updateGroup(group: Group) {
        Logger2.debug("updateGroup($group)")
            localDataSource.updateGroup(group)
        }

    fun getLastGroupMessageByServerAsync(serverName: String): Message? {
        return await(runBlocking { async { getLastMessageOfServer(serverName) } })
    }

    /**
     * Inserts users one at a time through the local source directly, not through insertUser, so
     * cached names are not applied here. Users whose insert returns null are left out: three
     * inputs with one null result give a list of two.
     */
    override suspend fun insertUsers(list: List<User>): List<User> {
        val users = ArrayList<User>()
        list.forEach { user ->
            localDataSource.insertUser(user)?.let { users.add(it) }
        }
        return users
    }

    fun getLastOneToOneMessageAsync(): Message? {
        return await(runBlocking { async { getLastOneToOneMessage() } })
    }

    override suspend fun unArchiveConversation(conversation: Conversation) {
        Logger2.debug("unArchiveConversation($conversation)")
        localDataSource.unArchiveConversation(conversation)
    }

    fun getMessageDetailsByIdAsync(messageId: String): MessageDetails? {
        return await(runBlocking { async { getMessageDetailsById(messageId) } })
    }

    override suspend fun updateUser(user: User) {
        localDataSource.updateUser(user)
    }

    /**
     * Unlike getConversationAsync, this creates the conversation when none exists yet.
     */
    fun getOrInsertConversationAsync(group: Group?, user: User?): Conversation? {
        return await(runBlocking { async { findOrCreateConversation(group, user) } })
    }

    override suspend fun deleteParticipantsByGroup(groupUid: Long) {
        Logger2.debug("deleteParticipantsByGroup($groupUid)")
            localDataSource.deleteParticipantsByGroup(groupUid)
    }

    fun getParticipantsByGroupAsync(groupUid: Long): List<ParticipantUser> {
        return await(runBlocking { async { getParticipants(groupUid) } })
    }

    override suspend fun getMessageByConversationPaginated(conversationUid: Long, limit: Long): List<MessageDetails> {
        Logger2.debug("getMessageByConversationPaginated($conversationUid, $limit)")
        return localDataSource.getMessageByConversationPaginated(conversationUid, limit)
    }

    /** Unread messages over all conversations, for the launcher badge. */
    fun getUnreadCount(): Int =
        MessageDatabase.getInstance()?.query("Select count(*) from Message where isRead = 0", null)
            ?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0

    fun getTotalMessagesCountAsync(): Int {
        return await(runBlocking { async { getTotalMessagesCount() } })
    }

    override suspend fun updateParticipant(participant: Participant) {
        Logger2.debug("updateParticipant($participant)")
            localDataSource.updateParticipant(participant)
    }

    fun getUnreadCountAsync(userUid: Long): Int {
        // Counts through the local source for the given uid. The no-argument getUnreadCount
        // instead runs its own count query on MessageDatabase and returns 0 when there is no
        // database.
        return await(runBlocking { async { getUnreadCount(userUid) } })
    }

    override suspend fun updateUsers(list: List<User>) {
        localDataSource.updateUsers(list)
    }

    fun getUserAsyncByUid(uid: Long): User? {
        return await(runBlocking { async { getUserByUid(uid) } })
    }

    override suspend fun nuke() {
        Logger2.debug("nuke()")
            localDataSource.nuke()
    }

    /**
     * Unarchives first, so the conversation is visible again by the time the new message lands in
     * it.
     */
    override suspend fun insertMessage(message: Message) {
        Logger2.debug("insertMessage($message")
        unArchiveConversationOfMessage(message)
        localDataSource.insertMessage(message)
    }

    fun getUserAsync(userId: String, serverName: String): User? {
        return await(runBlocking { async { findUser(userId, serverName) } })
    }

    /**
     * Unlike findOrCreateConversation, this never creates a conversation; a missing one gives
     * null.
     */
    override suspend fun getConversationNoCreate(group: Group?, user: User?): Conversation? {
        Logger2.debug("getConversationNoCreate($group, $user)")
        if (group == null && user == null) {
            Logger2.warn("Warning. Both group and user should not be null. Will return null instead")
        }
        return localDataSource.getConversationNoCreate(group, user)
    }

    /**
     * Empty lists are not passed on; only a debug line is logged.
     */
    override suspend fun insertConversations(list: List<Conversation>) {
        if (list.isNotEmpty()) {
            localDataSource.insertConversations(list)
        }
        else Logger2.debug("conversations are empty. Will not proceed to insert by batch")
    }

    /**
     * Stores one server group together with its conversation and members. Groups excluded by
     * Messaging are dropped before anything is written. The group is inserted first because its
     * uid is needed for the participants, and the conversation is created even when the object has
     * no "member" array.
     */
    suspend fun initGroup(groupJson: JSONObject) {
        val group = parseGroup(context, groupJson)
        if (Messaging.getInstance().isExcludedGroup(context, group)) return

        val g = insertGroup(group)

        findOrCreateConversation(g, null)

        if(!groupJson.has("member"))
            return

        val membersArray = groupJson.getJSONArray("member")

        var hasSMSMember = false
        for (memberPos in 0 until membersArray.length()) {
            val memberJson = membersArray.getJSONObject(memberPos)
            val username = memberJson.getString("username")
            // Member names use the same "id@server" form as group ids: "ann@site" gives "ann" on
            // server "site", while plain "ann" takes the local domain name. Here the server part
            // is used as written, without the DomainManager mapping that parseGroup applies.
            val userIdentifier = if (username.contains("@")) username.split("@")[0] else username
            val userServer = if (username.contains("@")) username.split("@")[1] else DomainManager.getLocalDomainName(context)
            val role = memberJson.getString("type")
            // Only a "type" of exactly "OWNER" marks an owner; any other role gives a plain
            // member. A missing "username" or "type" throws JSONException, and the members after
            // it are not stored.
            val isOwner = role == "OWNER"

            // Goes through insertUser, so cached names apply. If it returns null, a new empty User
            // is used, and that object's uid goes into the participant.
            val user = insertUser(User(userIdentifier, userServer)) ?: User()

            if (user.isSms()) hasSMSMember = true

            val participant = Participant(user.uid, g.uid, isOwner)

            insertParticipant(participant)
        }

        // Runs once, after the loop, when any member is an SMS user.
        if (hasSMSMember) markAsExternalPartyGroupChat(g.uid)
    }

    override suspend fun getGroup(grpId: String, serverName: String): Group? {
        Logger2.debug("getGroup($grpId, $serverName)")
        return localDataSource.getGroup(grpId, serverName)
    }

    override suspend fun insertParticipant(participant: Participant): Participant {
            return localDataSource.insertParticipant(participant)
        }

    /**
     * Processes groups one after another on ioDispatcher. A JSON error in one group stops the
     * rest, and groups already stored stay stored.
     */
    suspend fun initGroups(response: JSONArray) {
        withContext(ioDispatcher) {
            for (i in 0 until response.length()) {
                initGroup(response.getJSONObject(i))
            }
        }
    }

    override suspend fun getGroupsUidByUserUid(uid: Long): List<Long> {
        Logger2.debug("getGroupsUidByUserUid($uid)")
        return localDataSource.getGroupsUidByUserUid(uid)
    }

    /**
     * Walks every user returned by getAllUsers and overwrites first and last names from the
     * application's user settings. A missing key sets that name to an empty string. Each user is
     * written with its own updateUser call.
     */
    override suspend fun populateNames() {
        Logger2.debug("populateNames()")
        val emptyNameOrEmptyIdentifierUsers = getAllUsers()

        Logger2.debug("Size = " + emptyNameOrEmptyIdentifierUsers.size)
        emptyNameOrEmptyIdentifierUsers.forEach {
            val names = Messaging.getInstance().application.getUserSettings(it.id)
            it.firstName = names["firstName"] ?: ""
            it.lastName = names["lastName"] ?: ""
            updateUser(it)
        }
    }

    suspend fun insertParticipants(participants: List<Participant>) {
        if (participants.isNotEmpty()) localDataSource.getParticipantsDirect(participants)
        else Logger2.debug("participants are empty. Will not proceed to insert by batch")
    }

    override suspend fun getGroupsByUserUid(uid: Long): List<Group> {
        Logger2.debug("getGroupsByUserUid($uid)")
        return localDataSource.getGroupsByUserUid(uid)
    }

    override suspend fun syncNativeContactsWithSystemContacts() {
        localDataSource.syncNativeContactsWithSystemContacts()
    }

    fun insertConversationAsync(conversation: Conversation): Conversation? {
        return await(runBlocking { async { insertConversation(conversation) } })
    }

    override suspend fun isMessageExists(messageId: String): Boolean {
        Logger2.debug("isMessageExists($messageId)")
        return localDataSource.isMessageExists(messageId)
    }

    /**
     * An empty keyword returns a LiveData already holding an empty list, without a query. A
     * keyword made of spaces still goes to the database.
     */
    override fun searchUserByKeyword(keyword: String): LiveData<List<ConversationDetails>> {
            Logger2.debug("searchUserByKeyword($keyword)")
            if (keyword == "") {
                return MutableLiveData(emptyList())
            }
            return localDataSource.searchUserByKeyword(keyword)
        }

    /**
     * Stores each group, then each member's user and participant, writing the new uids back into
     * the given ParticipantUser objects. The same map is returned, changed in place. Example: a
     * participant for user "ann" gets ann's stored uid and the group's stored uid before
     * insertParticipant runs.
     */
    suspend fun insertGroupsAndParticipants(data: Map<Group, List<ParticipantUser>>): Map<Group, List<ParticipantUser>> {
        Logger2.debug("insertGroupsAndParticipants(" + data.size)
        for ((group, participants) in data) {
            val g = insertGroup(group)
            participants.forEach {
                val user = insertUser(it.user) ?: User()
                it.user = user

                it.participant.userUid = it.user.uid
                it.participant.groupUid = g.uid

                it.participant = insertParticipant(it.participant)
            }
        }
        return data
    }

    override fun searchGroupByKeyword(keyword: String): LiveData<List<ConversationDetails>> {
            Logger2.debug("searchGroupByKeyword($keyword)")
            if (keyword == "") {
                return MutableLiveData(emptyList())
            }
            return localDataSource.searchGroupByKeyword(keyword)
        }

    override suspend fun unArchiveConversationId(targetJid: String) {
        Logger2.debug("archiveConversation($targetJid)")
            localDataSource.unArchiveConversationId(targetJid)
        }

    fun insertMessageAsync(message: Message) {
        await(runBlocking { async { insertMessage(message) } })
    }

    override suspend fun deleteMessageById(messageId: String) {
        Logger2.debug("deleteMessageById($messageId)")
            localDataSource.deleteMessageById(messageId)
        }

    /**
     * Users with no server name, or on the local domain, take first name, last name and external
     * identifier from userCache when an entry with the same id exists. This changes the passed
     * object itself. Users on other servers are stored as given.
     */
    override suspend fun insertUser(user: User): User? {
        // Local users take their names from the cache
        if (user.serverName.isEmpty() || user.serverName == DomainManager.getLocalDomainName(context)) {
            val u = userCache[user.id] ?: null
            u?.let {
                user.firstName = it.firstName
                user.lastName = it.lastName
                user.externalIdentifier = it.externalIdentifier
            }
        }
        return localDataSource.insertUser(user)
    }

    fun insertUserAsync(user: User): User? {
        return await(runBlocking { async { insertUser(user) } })
    }

    override fun observeMessagesByConversation(uid: Long): LiveData<List<MessageDetails>> {
            Logger2.debug("observeMessagesByConversation($uid)")
            return localDataSource.observeMessagesByConversation(uid)
        }

    override suspend fun insertGroups(list: List<Group>) {
        if (list.isNotEmpty()) localDataSource.insertGroups(list)
        else Logger2.debug("groups are empty. Will not proceed to insert by batch")
    }

    fun isGroupExistsAsync(groupId: String, serverName: String): Boolean {
        return await(runBlocking { async { isGroupExists(groupId, serverName) } })
    }

    override fun observeGroup(uid: Long, serverName: String): LiveData<Group> {
        Logger2.debug("observeGroup($uid)")
        return localDataSource.observeGroup(uid, serverName)
    }

    /**
     * Returns cached status rows when they are sufficient; otherwise it starts a server request
     * and returns null, and the answer arrives only through listener. A group message with any
     * cached rows is not fetched again. A one-to-one message is fetched when its first row has no
     * byUser, or when that row lags behind the given state.
     */
    override suspend fun getMsgStatus(isGroup: Boolean, msgId: String, state: Int, listener: (List<MessageStatusDB.Companion.MsgStatus>) -> Unit): List<MessageStatusDB.Companion.MsgStatus>? {
        return withContext(ioDispatcher) {
            // Read the message status from the local cache; only request the remote status when needed.
            val cached = messageStatusDb.queryStatuses(if (isGroup) MessageStatusDB.TableClass.GROUP_CHAT else MessageStatusDB.TableClass.SINGLE_CHAT, msgId)
            var needFetch = false

            if (cached.isNullOrEmpty()) {
                needFetch = true
            } else {
                // cached is not empty
                if (!isGroup) {
                    val msgStatus = cached[0]
                    // single message, if there is no remote match, always need query
                    if (msgStatus.byUser == null) {
                        needFetch = true
                    } else {
                        val messageState = MessageState.from(state)
                        // Example: with state ReadByRemote, a row that has reached DELIVERED but
                        // not READ triggers a fetch; with state ReceivedByRemote, the same row is
                        // served from cache. Failed always fetches, and any other state never
                        // does.
                        needFetch = when (messageState) {
                            MessageState.Sent -> {
                                !msgStatus.hasReached(MessageStatusDB.MsgStatusEvent.SENT)
                            }
                            MessageState.ReceivedByRemote -> {
                                !msgStatus.hasReached(MessageStatusDB.MsgStatusEvent.DELIVERED)
                            }
                            MessageState.Failed -> {
                                true
                            }
                            MessageState.ReadByRemote -> {
                                !msgStatus.hasReached(MessageStatusDB.MsgStatusEvent.READ)
                            }
                            else -> {
                                false
                            }
                        }
                    }
                }
            }

            Logger2.info("showMsgStatus needFetch:%s for id:%s cached:%s", needFetch, msgId, cached?.size)

            // A null result tells the caller to wait for listener instead of drawing from the
            // cache.
            if (needFetch) {
                requestMsgStatus(isGroup, msgId, listener)
                null
            } else {
                cached
            }
        }
    }

    fun isMemberOfGroupAsync(groupUid: Long): Boolean {
        return await(runBlocking { async { isMemberOfGroup(groupUid) } })
    }

    override suspend fun isGroupExists(groupId: String, serverName: String): Boolean {
        Logger2.debug("isGroupExists($groupId, $serverName")
        return localDataSource.isGroupExists(groupId, serverName)
    }

    override suspend fun insertLocation(location: Location) {
        Logger2.debug("insertLocation($location)")
            localDataSource.insertLocation(location)
        }

    fun isMessageExistsAsync(messageId: String): Boolean {
        return await(runBlocking { async { isMessageExists(messageId) } })
    }

    override suspend fun isParticipantExists(groupUid: Long, userUid: Long): Boolean {
        Logger2.debug("isParticipantExists($groupUid, $userUid")
            return localDataSource.isParticipantExists(groupUid, userUid)
        }

    override suspend fun insertSystemMessage(message: SystemMessage) {
        Logger2.debug("insertSystemMessage($message)")
            localDataSource.insertSystemMessage(message)
        }

    /**
     * Declared for Java callers, because runBlocking throws InterruptedException when the blocked
     * thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun isParticipantExistsAsync(groupUid: Long, userUid: Long): Boolean = await(runBlocking { async { isParticipantExists(groupUid, userUid) } })

    override fun searchMessageByKeyword(keyword: String): LiveData<List<ConversationDetails>> {
        Logger2.debug("searchMessageByKeyword($keyword)")
            if (keyword == "") {
                return MutableLiveData(emptyList())
            }
            return localDataSource.searchMessageByKeyword(keyword)
        }

    override suspend fun insertAttachment(attachment: Attachment) {
        Logger2.debug("insertAttachment($attachment)")
            localDataSource.insertAttachment(attachment)
        }

    fun isSystemMessageExistsAsync(messageId: String): Boolean {
        return await(runBlocking { async { isSystemMessageExists(messageId) } })
    }

    override suspend fun getLastMessageOfServer(serverName: String): Message? {
        Logger2.debug("getLastMessageOfServer($serverName)")
        return localDataSource.getLastMessageOfServer(serverName)
    }

    override suspend fun archiveConversation(conversation: Conversation) {
        Logger2.debug("archiveConversation($conversation)")
            localDataSource.archiveConversation(conversation)
        }

    override fun observeConversationById(uid: Long): LiveData<ConversationDetails> {
            Logger2.debug("observeConversationById($uid)")
            return localDataSource.observeConversationById(uid)
        }

    override suspend fun insertUsersBatch(list: List<User>) {
        if (list.isNotEmpty()) localDataSource.insertUsersBatch(list)
        else Logger2.debug("users are empty. Will not proceed to insert by batch")
    }

    override fun searchMessageByKeywordInConversation(keyword: String, uid: Long): LiveData<List<ConversationDetails>> {
            Logger2.debug("searchMessageByKeywordInConversation($keyword, $uid)")
            if (keyword == "") {
                return MutableLiveData(emptyList())
            }
            return localDataSource.searchMessageByKeywordInConversation(keyword, uid)
        }

    override suspend fun getSentAndDeliveredMessages(conversation: Conversation, uid: Long): List<Message> {
            Logger2.debug("getSentAndDeliveredMessages($conversation, $uid)")
            return localDataSource.getSentAndDeliveredMessages(conversation, uid)
        }

    override suspend fun getAllAttachments(): List<MessageDetails> {
            Logger2.debug("getAllAttachments()")
            return localDataSource.getAllAttachments()
        }

    override suspend fun updateMessages(list: List<Message>) {
            Logger2.debug("updateMessage($list)")
            localDataSource.updateMessages(list)
        }

    override suspend fun getMessage(messageId: String): Message? {
        Logger2.debug("getMessage($messageId)")
            return localDataSource.getMessage(messageId)
        }

    override suspend fun insertConversation(conversation: Conversation): Conversation {
            Logger2.debug("insertConversation($conversation)")
            return localDataSource.insertConversation(conversation)
        }

    override suspend fun getUnreadCount(uid: Long): Int {
            Logger2.debug("getUnreadCount($uid)")
            return localDataSource.getUnreadCount(uid)
        }

    override suspend fun getMessageDetailsById(messageId: String): MessageDetails? {
            Logger2.debug("getMessageDetailsById($messageId)")
            return localDataSource.getMessageDetailsById(messageId)
        }

    override suspend fun getLastOneToOneMessage(): Message? {
            Logger2.debug("getLastOneToOneMessage()")
            return localDataSource.getLastOneToOneMessage()
        }

    override suspend fun getAllGroups(): List<Group> {
            Logger2.debug("getAllGroups()")
            return localDataSource.getAllGroups()
        }

    override suspend fun getLastGroupMessage(): Message? {
            Logger2.debug("getLastGroupMessage()")
            return localDataSource.getLastGroupMessage()
        }

    override suspend fun deleteParticipant(participant: Participant) {
            Logger2.debug("deleteParticipant($participant)")
            localDataSource.deleteParticipant(participant)
        }

    override suspend fun countMessagesAfter(uid: Long, date: Date): Long {
            return localDataSource.countMessagesAfter(uid, date)
        }

    override suspend fun updateAttachment(attachment: Attachment) {
        Logger2.debug("updateAttachment($attachment)")
            localDataSource.updateAttachment(attachment)
        }

    override fun observeMessagesByConversationPaginated(conversationUid: Long, limit: Long): LiveData<List<MessageDetails>> {
            return localDataSource.observeMessagesByConversationPaginated(conversationUid, limit)
        }

    override suspend fun archiveConversationId(targetJid: String) {
            Logger2.debug("archiveConversation($targetJid)")
            localDataSource.archiveConversationId(targetJid)
        }

    override suspend fun updateMessage(message: Message) {
        Logger2.debug("updateMessage($message)")
            localDataSource.updateMessage(message)
        }

    override suspend fun getConversationByGroup(uid: Long): ConversationDetails? {
            Logger2.debug("getConversationByGroup($uid)")
            return localDataSource.getConversationByGroup(uid)
        }

    override suspend fun markAsExternalPartyGroupChat(groupUid: Long) {
            Logger2.debug("markAsExternalPartyGroupChat($groupUid)")
            localDataSource.markAsExternalPartyGroupChat(groupUid)
        }

    override suspend fun isMemberOfGroup(groupUid: Long): Boolean {
            Logger2.debug("isMemberOfGroup($groupUid")
            return localDataSource.isMemberOfGroup(groupUid)
        }

    override fun observeUnreadCount(): LiveData<Int> {
            Logger2.debug("observeUnreadCount()")
            return localDataSource.observeUnreadCount()
        }

    // endregion: MessageDataSource

    // region: Coroutine functions for AsyncTasks

    fun launchArchiveConversationId(targetJid: String): Job {
        // Starts the work on scope and returns at once. The returned Job lets a caller join or
        // cancel it, and its failure does not cancel other jobs on scope.
        return scope.launch { archiveConversationId(targetJid) }
    }

    fun launchUnArchiveConversationId(targetJid: String): Job {
        return scope.launch { unArchiveConversationId(targetJid) }
    }

    fun launchDeleteAllFiles(): Job {
        // File deletion runs in the background; a caller that needs the files gone first must join
        // the Job.
        return scope.launch { deleteAllFiles() }
    }

    fun launchUpdateAttachment(attachment: Attachment): Job {
        return scope.launch { updateAttachment(attachment) }
    }

    fun launchUpdateGroup(group: Group): Job {
        return scope.launch { updateGroup(group) }
    }

    fun launchUpdateMessageState(messageId: String, state: Int): Job {
        return scope.launch { updateMessageState(messageId, state) }
    }

    fun launchUpdateUser(user: User): Job {
        return scope.launch { updateUser(user) }
    }

    fun launchNuke(): Job {
        // The wipe runs in the background, so reads started before the Job completes may still see
        // old data.
        return scope.launch { nuke() }
    }

    fun launchInitGroup(jsonObject: JSONObject): Job {
        return scope.launch {
            initGroup(jsonObject)
        }
    }

    fun launchDeleteParticipant(groupUid: Long, userUid: Long): Job {
        return scope.launch { deleteParticipant(groupUid, userUid) }
    }

    fun launchDeleteParticipant(participant: Participant): Job {
        return scope.launch { deleteParticipant(participant) }
    }

    fun launchDeleteParticipantByGroup(groupUid: Long): Job {
        return scope.launch { deleteParticipantsByGroup(groupUid) }
    }

    /**
     * For updating the names of the users
     */
    fun launchSyncNames(names: Map<String, Map<String, String>>): Job {
        // Reloads names for all users through populateNames.
        return scope.launch { populateNames() }
    }

    fun launchSyncNativeContactsWithSystemContacts(): Job {
        return scope.launch { syncNativeContactsWithSystemContacts() }
    }

    /**
     * Initialize multiple groups
     */
    fun launchInitGroups(jsonArray: JSONArray): Job {
        // The whole array is handled inside one job, so cancelling it stops the groups that have
        // not yet been stored.
        return scope.launch {
            initGroups(jsonArray)
        }
    }

    /**
     * Insert batch message
     */
    fun launchInsertBatchMessages(messages: List<Message>, attachments: List<Attachment>,
                                  locations: List<Location>, systemMessages: List<SystemMessage>, attachmentsToDownload: List<MessageDetails>,
                                  notifications: List<Bundle>): Job {
        // The Job completes once downloads are queued and notifications are shown, not when the
        // downloads finish.
        return scope.launch {
            insertBatchMessages(messages, attachments, locations, systemMessages, attachmentsToDownload, notifications)
        }
    }
    /**
     * Insert system message
     */
    fun launchInsertSystemMessage(systemMessage: SystemMessage): Job {
        return scope.launch { insertSystemMessage(systemMessage) }
    }

    fun launchSetMessageStatesToRead(messageId: String, senderUser: User, conversationDetails: ConversationDetails): Job {
        // Read receipts arriving from the network are applied here without blocking the caller's
        // thread.
        return scope.launch { setMessageStatesToRead(messageId, senderUser, conversationDetails) }
    }

    /**
     * Read messages
     */
    fun launchReadMessages(conversation: Conversation, lastMsgId: String): Job {
        // Background form of readMessages, for callers that cannot suspend.
        return scope.launch { readMessages(conversation, lastMsgId) }
    }

    fun loadRecentMessageOfAllConversationAsync() {
        await(runBlocking {
            async {
                getAllConversations()
                Unit
            }
        })
    }

    // endregion: Coroutine functions for AsyncTasks


    suspend fun getConversationAsync(group: Group, user: User): Deferred<Conversation> =
        coroutineScope { async { findOrCreateConversation(group, user) } }

    /**
     * coroutineScope returns only after its async child finishes, so the Deferred is already
     * complete when the caller gets it. A failure is thrown from this call rather than kept in the
     * Deferred.
     */
    suspend fun getAllGroupsAsync() = coroutineScope { async { getAllGroups() } }

    suspend fun getGroupsByUserUidAsync(uid: Long) = coroutineScope { async { getGroupsByUserUid(uid) } }

    /**
     * Adapts the group status callback to a Kotlin function. Errors are only logged, so callback
     * runs only when statuses arrive.
     */
    class GroupChatMsgStatusCallback(@JvmField val callback: (groupMsgStatuses: List<MessageStatusDB.Companion.MsgStatus>?) -> Unit) : MessageStatusRequest.GroupChatMsgStatusCallback {
        override fun onError(error: String) {
            Logger2.debug("GroupChatMsgStatusCallback onFailure, error:%s", error)
        }

        override fun onStatusesReceived(statuses: List<MessageStatusDB.Companion.MsgStatus>?) {
            Logger2.debug("MessageStatusRequest.getStatusForGroupMessage, result size:%d", statuses?.size ?: 0)
            callback(statuses)
        }
    }

    class SingleChatMsgStatusCallback(@JvmField val callback: (groupMsgStatuses: List<MessageStatusDB.Companion.MsgStatus>?) -> Unit) : MessageStatusRequest.SingleChatMsgStatusCallback {
        override fun onError(error: String) {
            Logger2.debug("SingleChatMsgStatusCallback onFailure, error:%s", error)
        }

        /**
         * Passes the full status list to callback; newMessageStatus is only logged.
         */
        override fun onStatusReceived(newMessageStatus: MessageStatusDB.Companion.MsgStatus?, allMessageStatus: List<MessageStatusDB.Companion.MsgStatus>?) {
            Logger2.info("MessageStatusRequest.getStatusForSingleChatMessage, result:%s", newMessageStatus)
            callback.invoke(allMessageStatus)
        }
    }

    /**
     * For each stored conversation, asks ChatMessageManager to load recent messages, passing 20:
     * group chats by group, one-to-one chats by user id and server. Entries with a null
     * conversation, and one-to-one entries without a user, are skipped. The calls run one after
     * another on the calling thread.
     */
    @WorkerThread
    suspend fun loadRecentMessageOfAllConversation() {
        val conversationList: List<ConversationDetails> = getAllConversations()
        Logger2.log("conversationList size: %s", conversationList.size)
        for (details in conversationList) {
            details.apply {
                if (conversation != null) {
                    if (conversation.isGroup) {
                        ChatMessageManager.getInstance(context)
                            .loadMoreGroupMessages(group, "", 20, null)
                    } else if (user != null) {
                        ChatMessageManager.getInstance(context)
                            .loadMoreMessages(user.id, "", 20, user.serverName, null)
                    }
                    Logger2.log("loadRecentMessageOfConversation: %s", conversation)
                }
            }

        }
    }

}
