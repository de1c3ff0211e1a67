/*
 * Stores one profile's messaging data in Room, reading and writing users, groups, conversations,
 * participants and messages through the DAOs of MessageDatabase. Most methods forward to a single
 * DAO call. The insert paths avoid duplicates by natural key: users and groups are looked up by id
 * and server first, and conversations and participants are re-read after an insert that may have
 * been ignored. Archive, unarchive and delete change the passed Conversation in place and then
 * write it back. JID strings are resolved through DomainManager to a group, or failing that a
 * user, before their conversation is looked up.
 */
package com.welsanor.messaging.v2.data.source.local

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.MultiUserConversation
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageDataSource
import unnamed.AttachmentDao
import unnamed.AttachmentQueries
import unnamed.Logger2
import java.util.Date

/**
 * The message database of one profile, behind MessageDataSource. MessageRepository adds the
 * logging, notifications and downloads; this class only reads and writes rows through the DAOs.
 */
class MessageLocalDataSource(
    private val context: Context,
    private val database: MessageDatabase
) : MessageDataSource {

    /**
     * These getters read the database property on every access; each DAO getter shown for the Room
     * implementation returns the one instance it caches, so repeated reads yield the same DAO.
     */
    private val messageDao get() = database.messageDao
    private val conversationDao get() = database.conversationDao
    private val participantDao get() = database.participantDao
    private val userDao get() = database.userDao
    private val groupDao get() = database.groupDao
    private val mediaDao get() = database.mediaDao
    private val multiUserConversationDao get() = database.multiUserConversationDao
    /**
     * Built once, on first use, from the same database object.
     */
    private val attachmentDao: AttachmentQueries by lazy { AttachmentDao(database) }

    // The signed-in user, as stored in the User table (null until a message or group names it).
    private suspend fun myUser(): User? =
        userDao.findUser(Profile.getUsername(context) ?: "", DomainManager.getLocalDomainName(context))

    override suspend fun getParticipants(groupUid: Long): List<ParticipantUser> =
        participantDao.getParticipantUsersByGroup(groupUid)

    // The conversation stays (so it is found again) but is marked deleted and loses its history.
    override suspend fun softDeleteConversation(conversation: Conversation) {
        // The caller's Conversation object is changed as well, so it reflects the deleted state
        // after the call.
        conversation.isDeletedByUser = true
        conversation.deletionDateTime = Date()
        conversationDao.update(conversation)
        messageDao.deleteByConversation(conversation.uid)
    }

    override suspend fun getConversationByUser(uid: Long): ConversationDetails? = conversationDao.fetchDetails(uid)

    // The conversation now targets the new user (a number switch), and the user is linked to it
    // (MultiUserConversation), so that user's messages land in the same conversation.
    override suspend fun addNewUserToExistingConversation(userUid: Long, conversationUid: Long) {
        conversationDao.updateTargetUser(userUid, conversationUid)
        multiUserConversationDao.insert(MultiUserConversation(userUid, conversationUid))
    }

    override suspend fun isSystemMessageExists(messageId: String): Boolean = mediaDao.systemMessageExists(messageId)

    override suspend fun getAllConversations(): List<ConversationDetails> = conversationDao.loadAllDetails()

    override fun observeIsMember(groupUid: Long, userUid: Long): LiveData<Boolean> =
        participantDao.observeExists(groupUid, userUid)

    override fun observeConversations(): LiveData<List<ConversationDetails>> = conversationDao.observeAllDetails()

    override suspend fun findUser(userId: String, serverName: String): User? = userDao.findUser(userId, serverName)

    override suspend fun getUserByUid(uid: Long): User? = userDao.getUser(uid)

    // All rows of a batch are written in one transaction.
    override suspend fun insertBatchMessages(messages: List<Message>, attachments: List<Attachment>, locations: List<Location>, systemMessages: List<SystemMessage>, attachmentsToDownload: List<MessageDetails>, notifications: List<Bundle>): Boolean {
        // withTransaction commits the message rows and their attachments, locations and system
        // messages together. If any insert throws, the whole batch rolls back and the exception
        // propagates, so true is returned only after a commit. Empty lists skip their DAO call.
        database.withTransaction {
            messageDao.insertMessages(messages)
            if (attachments.isNotEmpty()) attachmentDao.insertAll(attachments)
            if (locations.isNotEmpty()) mediaDao.insertLocations(locations)
            if (systemMessages.isNotEmpty()) mediaDao.insertSystemMessages(systemMessages)
        }
        return true
    }

    // The unread messages of the conversation up to the given message (all of them when it is unknown).
    override suspend fun getMessages(conversation: Conversation, incomingOrOutgoing: String): List<Message> {
        // The cutoff is the found message's dateTime. If the message is unknown, or its dateTime
        // is null, the cutoff falls back to the current time.
        val last = messageDao.getMessageById(incomingOrOutgoing)
        return messageDao.getUnreadMessagesBefore(conversation.uid, last?.dateTime ?: Date())
    }

    override suspend fun readMessages(conversation: Conversation, lastMsgId: String) {
        // onEach sets isRead on each message in place and returns the same list, which is then
        // written back in one updateMessages call.
        val messages = getMessages(conversation, lastMsgId).onEach { it.isRead = true }
        updateMessages(messages)
    }

    override suspend fun getTotalMessagesCount(): Int = messageDao.countMessages()

    override fun observeParticipantsByGroup(uid: Long): LiveData<List<ParticipantUser>> =
        participantDao.observeParticipantUsersByGroup(uid)

    override suspend fun unArchiveConversationOfMessage(message: Message) {
        // Nothing happens when the conversation is missing or is not archived.
        conversationDao.loadDetailsById(message.inConversationUid)?.conversation?.let {
            if (it.isArchivedByUser) unArchiveConversation(it)
        }
    }

    override suspend fun deleteParticipant(groupUid: Long, userUid: Long) {
        participantDao.deleteByGroupAndUser(groupUid, userUid)
    }

    override suspend fun getAllUsers(): List<User> = userDao.getAllUsers()

    // An existing group (same id and server) keeps its uid and takes the new name and type.
    override suspend fun insertGroup(group: Group): Group {
        val stored = groupDao.findGroup(group.id, group.serverName)
        if (stored == null) {
            group.uid = groupDao.insertGroup(group)
        } else {
            group.uid = stored.uid
            // The external-party flag is combined with OR, so it can be set here but never
            // cleared: stored true and incoming false gives true.
            group.isExternalPartyGroupChat = group.isExternalPartyGroupChat || stored.isExternalPartyGroupChat
            groupDao.updateGroup(group)
        }
        return group
    }

    override suspend fun findOrCreateConversation(group: Group?, user: User?): Conversation {
        // An existing conversation is returned as is; only a missing one is inserted.
        getConversationNoCreate(group, user)?.let { return it }
        val conversation = when {
            // A group takes precedence when both group and user are given.
            group != null -> Conversation(group.uid, true)
            user != null -> Conversation(user.uid)
            else -> return Conversation(0L)
        }
        return insertConversation(conversation)
    }

    // Inserts the participants (existing ones are kept) and returns them with their uids.
    override suspend fun getParticipantsDirect(list: List<Participant>): List<Participant> {
        participantDao.insertParticipants(list)
        // Each entry is re-read by (groupUid, userUid) so that it carries the stored uid, whether
        // it was just inserted or already existed. This costs one query per participant, and any
        // entry that is not found is returned unchanged.
        return list.map { participantDao.getParticipant(it.groupUid, it.userUid) ?: it }
    }

    override suspend fun updateGroup(group: Group) {
        groupDao.updateGroup(group)
    }

    /**
     * insertUser returns a non-null user on both of its paths, so every input user appears in the
     * result.
     */
    override suspend fun insertUsers(list: List<User>): List<User> = list.mapNotNull { insertUser(it) }

    override suspend fun unArchiveConversation(conversation: Conversation) {
        conversation.isArchivedByUser = false
        conversation.archiveDateTime = null
        conversationDao.update(conversation)
    }

    override suspend fun updateUser(user: User) {
        userDao.updateUser(user)
    }

    override suspend fun deleteParticipantsByGroup(groupUid: Long) {
        participantDao.deleteByGroup(groupUid)
    }

    // The newest page of the conversation: limit messages, newest first.
    override suspend fun getMessageByConversationPaginated(conversationUid: Long, limit: Long): List<MessageDetails> =
        messageDao.getMessagesPage(conversationUid, limit, 0)

    override suspend fun updateParticipant(participant: Participant) {
        participantDao.updateParticipant(participant)
    }

    override suspend fun updateUsers(list: List<User>) {
        userDao.updateUsers(list)
    }

    // Empties every table of the database.
    override suspend fun nuke() {
        // clearAllTables asserts that it is off the main thread, so this must run on a background
        // dispatcher unless main-thread queries were allowed.
        database.clearAllTables()
    }

    override suspend fun insertMessage(message: Message) {
        messageDao.insertMessage(message)
    }

    override suspend fun getConversationNoCreate(group: Group?, user: User?): Conversation? = when {
        // A group conversation is stored with targetUserUid 0, so group 5 is looked up as (5, 0).
        group != null -> conversationDao.findConversation(group.uid, 0)
        // A user's conversation is first found through its MultiUserConversation link, which also
        // covers a user switched into an existing conversation. The fallback is the direct row (0,
        // userUid).
        user != null -> conversationDao.fetchDetails(user.uid)?.conversation ?: conversationDao.findConversation(0, user.uid)
        else -> null
    }

    override suspend fun insertConversations(list: List<Conversation>) {
        conversationDao.insertConversations(list)
    }

    override suspend fun getGroup(groupId: String, serverName: String): Group? = groupDao.findGroup(groupId, serverName)

    // An existing membership (same group and user) is kept and returned.
    override suspend fun insertParticipant(participant: Participant): Participant {
        // The re-read supplies the stored uid; the passed object is returned only if the lookup
        // finds nothing.
        participantDao.insertParticipant(participant)
        return participantDao.getParticipant(participant.groupUid, participant.userUid) ?: participant
    }

    override suspend fun getGroupsUidByUserUid(uid: Long): List<Long> = participantDao.getGroupUidsForUser(uid)

    override suspend fun populateNames() {
        // Names are filled in by MessageRepository, which reads them from the application.
    }

    override suspend fun getGroupsByUserUid(uid: Long): List<Group> =
        getGroupsUidByUserUid(uid).mapNotNull { groupDao.getGroup(it) }

    override suspend fun syncNativeContactsWithSystemContacts() {
        // The message database keeps no native contacts; nothing to bring in line here.
    }

    override suspend fun isMessageExists(messageId: String): Boolean = messageDao.existsById(messageId)

    override fun searchUserByKeyword(keyword: String): LiveData<List<ConversationDetails>> = userDao.searchConversations(keyword)

    override fun searchGroupByKeyword(keyword: String): LiveData<List<ConversationDetails>> = groupDao.searchConversations(keyword)

    // targetJid is "id@server" of a user or a group; its conversation is brought back from the archive.
    override suspend fun unArchiveConversationId(targetJid: String) {
        conversationOfJid(targetJid)?.let { unArchiveConversation(it) }
    }

    override suspend fun deleteMessageById(messageId: String) {
        messageDao.deleteById(messageId)
    }

    // An existing user (same id and server) keeps its uid; names given here replace the stored ones.
    override suspend fun insertUser(user: User): User? {
        val stored = userDao.findUser(user.id, user.serverName)
        if (stored == null) {
            user.uid = userDao.insertUser(user)
            return user
        }
        user.uid = stored.uid
        // Names are kept from the stored row only when both are empty. Incoming ("Ann", "")
        // replaces stored ("Ann", "Lee") and clears the last name, while ("", "") keeps "Ann Lee".
        if (user.firstName.isEmpty() && user.lastName.isEmpty()) {
            user.firstName = stored.firstName
            user.lastName = stored.lastName
        }
        if (user.externalIdentifier.isEmpty()) user.externalIdentifier = stored.externalIdentifier
        // The update is skipped when the merged user equals the stored row.
        if (user != stored) userDao.updateUser(user)
        return user
    }

    override fun observeMessagesByConversation(uid: Long): LiveData<List<MessageDetails>> =
        messageDao.getConversationMessagesLive(uid)

    override suspend fun insertGroups(list: List<Group>) {
        // Each group passes through insertGroup's lookup, so groups already stored are updated
        // rather than added twice.
        list.forEach { insertGroup(it) }
    }

    override fun observeGroup(uid: Long, serverName: String): LiveData<Group> = groupDao.observeGroup(uid)

    // Statuses are fetched by MessageRepository; the local source has none of its own.
    override suspend fun getMsgStatus(isGroup: Boolean, msgId: String, state: Int, listener: (List<MessageStatusDB.Companion.MsgStatus>) -> Unit): List<MessageStatusDB.Companion.MsgStatus>? = null

    override suspend fun isGroupExists(groupId: String, serverName: String): Boolean = groupDao.findGroup(groupId, serverName) != null

    override suspend fun insertLocation(location: Location) {
        mediaDao.insertLocations(listOf(location))
    }

    override suspend fun isParticipantExists(groupUid: Long, userUid: Long): Boolean =
        participantDao.existsParticipant(groupUid, userUid)

    override suspend fun insertSystemMessage(message: SystemMessage) {
        mediaDao.insertSystemMessages(listOf(message))
    }

    override fun searchMessageByKeyword(keyword: String): LiveData<List<ConversationDetails>> =
        messageDao.searchConversations(keyword)

    override suspend fun insertAttachment(attachment: Attachment) {
        attachmentDao.insert(attachment)
    }

    override suspend fun getLastMessageOfServer(serverName: String): Message? = messageDao.getLatestIncomingGroupMessageByServerName(serverName)

    override suspend fun archiveConversation(conversation: Conversation) {
        conversation.isArchivedByUser = true
        conversation.archiveDateTime = Date()
        conversationDao.update(conversation)
    }

    override fun observeConversationById(uid: Long): LiveData<ConversationDetails> = conversationDao.observeDetailsById(uid)

    override suspend fun insertUsersBatch(list: List<User>) {
        list.forEach { insertUser(it) }
    }

    override fun searchMessageByKeywordInConversation(keyword: String, uid: Long): LiveData<List<ConversationDetails>> =
        messageDao.searchInConversation(keyword, uid)

    // Outgoing messages of the conversation that are sent or delivered, up to the given time.
    override suspend fun getSentAndDeliveredMessages(conversation: Conversation, uid: Long): List<Message> =
        messageDao.getPendingMessages(conversation.uid, uid)

    override suspend fun getAllAttachments(): List<MessageDetails> = messageDao.getMessagesWithAttachments()

    override suspend fun updateMessages(list: List<Message>) {
        messageDao.updateMessages(list)
    }

    override suspend fun getMessage(messageId: String): Message? = messageDao.getMessageById(messageId)

    // A conversation already stored for the same group or user is returned instead of a second one.
    override suspend fun insertConversation(conversation: Conversation): Conversation {
        // insertIgnore gives a positive row id only for a new row. A conflict on the unique
        // (targetGroupUid, targetUserUid) index gives no positive id, and the stored row is
        // fetched instead. For example, a second insert for group 5 returns the existing (5, 0)
        // conversation.
        val id = conversationDao.insertIgnore(conversation)
        if (id > 0) {
            conversation.uid = id
            // A one-to-one conversation is found by its user through this link (getConversationByUser).
            if (!conversation.isGroup) multiUserConversationDao.insert(MultiUserConversation(conversation.targetUserUid, id))
            return conversation
        }
        return conversationDao.findConversation(conversation.targetGroupUid, conversation.targetUserUid) ?: conversation
    }

    override suspend fun getUnreadCount(uid: Long): Int = messageDao.countUnreadFromSender(uid)

    override suspend fun getMessageDetailsById(messageId: String): MessageDetails? = messageDao.getMessageDetails(messageId)

    override suspend fun getLastOneToOneMessage(): Message? = messageDao.getLatestIncomingIndividualMessage()

    override suspend fun getAllGroups(): List<Group> = groupDao.getAllGroups()

    override suspend fun getLastGroupMessage(): Message? = messageDao.getLatestIncomingGroupMessage()

    override suspend fun deleteParticipant(participant: Participant) {
        participantDao.deleteParticipant(participant)
    }

    override suspend fun countMessagesAfter(uid: Long, date: Date): Long = messageDao.countMessagesSince(uid, date)

    override suspend fun updateAttachment(attachment: Attachment) {
        attachmentDao.update(attachment)
    }

    override fun observeMessagesByConversationPaginated(conversationUid: Long, limit: Long): LiveData<List<MessageDetails>> =
        messageDao.getConversationMessagesLimited(conversationUid, limit)

    override suspend fun archiveConversationId(targetJid: String) {
        conversationOfJid(targetJid)?.let { archiveConversation(it) }
    }

    override suspend fun updateMessage(message: Message) {
        messageDao.updateMessages(listOf(message))
    }

    override suspend fun getConversationByGroup(uid: Long): ConversationDetails? = conversationDao.getDetails(uid)

    override suspend fun markAsExternalPartyGroupChat(groupUid: Long) {
        groupDao.getGroup(groupUid)?.let {
            it.isExternalPartyGroupChat = true
            groupDao.updateGroup(it)
        }
    }

    override suspend fun isMemberOfGroup(groupUid: Long): Boolean {
        // Returns false without querying participants when the signed-in user has no User row yet.
        val me = myUser() ?: return false
        return participantDao.existsParticipant(groupUid, me.uid)
    }

    override fun observeUnreadCount(): LiveData<Int> = messageDao.countUnread()

    // "id@server" (or a bare id on the local domain) names a group first, else a user.
    private suspend fun conversationOfJid(jid: String): Conversation? {
        // substringBefore returns the whole string when there is no '@', so a bare id is used as
        // is.
        val id = jid.substringBefore("@")
        // Users and groups are stored under the server's name, which the JID's domain maps to.
        val server = if (jid.contains("@")) DomainManager.getDomainNameForDomain(context, jid.substringAfter("@"))
            else DomainManager.getLocalDomainName(context)
        val group = groupDao.findGroup(id, server)
        // A group with the same id and server wins, and the user lookup is skipped.
        val user = if (group == null) userDao.findUser(id, server) else null
        if (group == null && user == null) {
            Logger2.debug("no conversation for $jid")
            return null
        }
        return getConversationNoCreate(group, user)
    }
}
