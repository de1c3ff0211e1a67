/*
 * Copies each profile's messaging data out of the shared SQLite tables into a Room database of its
 * own, then empties the source tables. execute starts one coroutine on the IO dispatcher. It opens
 * the writable ConnectionManager database, which the helpers read from under the parameter name
 * oldDb, and the LegacyDatabaseHelper database, which is read only for tbSystemMessage rows. For
 * each profile it builds a MessageRepository over that profile's Room database and runs the
 * helpers in a fixed order, because later steps look up users and groups that earlier steps
 * inserted. migrationRunning lets observers follow progress through LiveData.
 */
package com.welsanor.messaging.v2.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.system.messages.MucSystemMessage
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.jobs.JoinGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AppUtils
import unnamed.AvatarSystemMessage
import unnamed.BlockSystemMessage
import unnamed.ConnectionManager
import unnamed.GenericSystemMessage
import unnamed.HotlineStatusMessage
import unnamed.LegacyDatabaseHelper
import unnamed.ScreenSharingSystemMessage
import unnamed.TitleSystemMessage
import unnamed.Logger2.log
import unnamed.Logger2.logError
import java.util.Date

/**
 * Responsible for migrating from old to new database.
 */
object MessageMigration {

    /**
     * Upper bound on rows buffered before one repository batch insert, shared by every helper.
     */
    private const val MESSAGE_BATCH_SIZE = 500

    /**
     * A SupervisorJob keeps a failed child coroutine from cancelling the scope, so a later execute
     * or sample call can still launch in it.
     */
    private val migrationJob = SupervisorJob()
    private val migrationScope = CoroutineScope(Dispatchers.IO + migrationJob)

    /**
     * Posted with postValue from background coroutines, so observers on the main thread see the
     * change asynchronously. The setter is private, so only this object changes it.
     */
    @JvmStatic
    var migrationRunning: MutableLiveData<Boolean> = MutableLiveData(false)
        private set

    @JvmStatic
    fun execute(
        application: FrsipApplication,
        uniqueProfiles: List<String>
    ): Job {
        // The returned Job lets callers join or cancel the whole migration. The body runs on
        // Dispatchers.IO, so the blocking SQLite and Room calls stay off the main thread.
        return migrationScope.launch {
            log("start")
            log("uniqueProfiles = ${uniqueProfiles.size}")

            // An empty profile list never posts true, but the false posted at the end still runs,
            // so observers see false in both cases.
            migrationRunning.postValue(uniqueProfiles.isNotEmpty())

            // Every helper except the tbSystemMessage lookup reads its source rows from this
            // database.
            val newDb = ConnectionManager.getInstance(application).writableDatabase
            val legacyDatabaseHelper = LegacyDatabaseHelper(application)
            // Passed to migrateMessages only as systemOldDb, for resolving system message ids.
            val oldDb = legacyDatabaseHelper.open()

            for (profile in uniqueProfiles) {
                log("========migrating for $profile========")

                // Each profile gets a separate Room file named after the profile string, for
                // example "alice_message_database". allowMainThreadQueries means Room does not
                // reject these calls for running on the main thread.
                val messageDatabase = Room.databaseBuilder(
                    application,
                    MessageDatabase::class.java, "${profile}_message_database"
                ).allowMainThreadQueries().build()

                // Each profile gets its own database and repository
                val messageRepository = MessageRepository.createWithDatabase(
                    application,
                    messageDatabase
                )

                try {
                    // 1. Users migration first
                    // 2. Get the list of groups
                    // 3. Participants migration
                    // 4. Conversations migrations.
                    // 5. Then messages migration last.
                    migrateUsers(application, profile, newDb, messageRepository)
                    // The returned list holds every muc_info row of this profile and drives the
                    // per-group participant loop in the next step.
                    val groups = migrateGroups(profile, newDb, messageRepository)
                    migrateParticipants(application, groups, profile, messageRepository, newDb)
                    migrateConversations(profile, newDb, messageRepository)
                    migrateMessages(application, profile, newDb, oldDb, messageRepository)
                } catch (e: Exception) {
                    // Migration failed for this profile, rollback its changes
                    logError("Database migration failed for $profile")
                    // Any exception from one step skips the steps after it for this profile only.
                    // The loop then continues with the next profile.
                    e.printStackTrace()
                    // Rollback runs before the finally block closes messageDatabase, so nuke still
                    // has an open database to clear.
                    rollbackChanges(messageRepository, application.applicationContext)
                } finally {
                    messageDatabase.close()
                }
            }

            // These deletes run after every profile has been tried, whether or not each one
            // succeeded, since each failure is caught inside the loop.
            oldDb.delete("tbSystemMessage", null, null)
            newDb.delete("messages", null, null)
            newDb.delete("muc_info", null, null)
            newDb.delete("muc_participants", null, null)

            log("Deleted message, system message, group and participants table")

            // The shared connection is closed here, so a later execute call on the same process
            // gets whatever ConnectionManager.getInstance provides next.
            newDb.close()
            legacyDatabaseHelper.close()

            log("finished")
            // Reached only if nothing after the per-profile try block throws. The flag goes back
            // to false, which signals observers that the run is over.
            migrationRunning.postValue(false)
        }
    }

    /**
     * Toggles migrationRunning for ten seconds without touching any database, which exercises
     * observers of the flag alone.
     */
    fun sample() {
        migrationScope.launch {
            migrationRunning.postValue(true)
            delay(10000)
            migrationRunning.postValue(false)
        }
    }

    /**
     * Builds one Conversation per source message row: group messages key on the group uid with the
     * group flag set, and other messages key on the sender's user uid. A group missing from the
     * Room database is inserted on the spot.
     */
    private suspend fun migrateConversations(
        profileId: String,
        oldDb: SQLiteDatabase,
        messageRepository: MessageRepository
    ) {
        val messageCursor = oldDb.rawQuery(
            "SELECT * FROM messages WHERE owner = ?",
            arrayOf(profileId)
        )
        val conversations = ArrayList<Conversation>()

        try {
            // Reads the same messages query as migrateMessages, so both steps see the same rows in
            // the same order.
            while (messageCursor.moveToNext()) {
                val actualSender = messageCursor.getString(messageCursor.getColumnIndex("mucActualSender")) ?: ""
                val mucActualSenderServerName = messageCursor.getString(messageCursor.getColumnIndex("mucSenderServerName")) ?: ""
                val fromWhom = messageCursor.getString(messageCursor.getColumnIndex("fromWhom"))
                    ?: ""
                val serverName = messageCursor.getString(messageCursor.getColumnIndex("serverName"))
                    ?: ""

                // A row with no fromWhom can be tied to neither a group nor a user, so it is
                // skipped.
                if (fromWhom.isEmpty()) {
                    log("***********Error from is empty. Message migration failed**********")
                    continue
                }

                if (serverName.isNotEmpty()) {
                    log("crosssite in user = $serverName %%%%%%%%%%%%")
                }

                val conversation: Conversation

                // A non-empty mucActualSender marks a group message, in which fromWhom is the
                // group id and mucActualSender is the member who wrote it.
                if (actualSender.isNotEmpty()) {
                    val group = messageRepository.getGroup(fromWhom, serverName)
                        ?: messageRepository.insertGroup(Group(fromWhom, serverName))
                    val user = messageRepository.findUser(actualSender, mucActualSenderServerName) ?: User()
                    conversation = Conversation(group.uid, true) // new conversation for each group
                } else {
                    val user = messageRepository.findUser(fromWhom, serverName) ?: User()
                    // A sender not found in the repository falls back to an empty User(), so the
                    // conversation takes that object's default uid.
                    conversation = Conversation(user.uid) // new conversation for each user
                }

                conversations.add(conversation)

                // Flushes at 500 buffered conversations or on the cursor's final row. For example,
                // 1,200 rows flush as 500, 500 and 200.
                if (conversations.size >= MESSAGE_BATCH_SIZE || messageCursor.isLast) {
                    messageRepository.insertConversations(conversations)
                    log("Batch insert of conversations finished. Size ${conversations.size}")
                    conversations.clear()
                }
            }
        } finally {
            messageCursor.close()
        }
    }

    /**
     * Copies this profile's muc_info rows into Room in batches and returns every group read,
     * without the uids Room assigns. The next step looks each one up again by id and server name.
     */
    private suspend fun migrateGroups(
        profileId: String,
        oldDb: SQLiteDatabase,
        messageRepository: MessageRepository
    ): List<Group> {
        val mucInfoCursor = oldDb.rawQuery(
            "select * from muc_info where owner = ?;",
            arrayOf(profileId)
        )
        val groups = ArrayList<Group>()
        val allOldGroups = ArrayList<Group>()

        while (mucInfoCursor.moveToNext()) {
            // Columns 0, 1 and 2 are read by position as id, display name and server name, so this
            // depends on the column order of muc_info. groupType is read by name.
            val id = mucInfoCursor.getString(0)
            val displayName = mucInfoCursor.getString(1)
            val serverName = mucInfoCursor.getString(2)
            val groupType = mucInfoCursor.getLong(mucInfoCursor.getColumnIndex("groupType")).toInt()

            val oldGroup = Group(id, serverName, displayName, groupType)
            groups.add(oldGroup) // groups of the current batch
            allOldGroups.add(oldGroup) // contains all old groups that will be returned

            // An empty muc_info result never enters the loop, so no insert happens and an empty
            // list is returned.
            if (groups.size >= MESSAGE_BATCH_SIZE || mucInfoCursor.isLast) {
                messageRepository.insertGroups(groups)
                log("Batch insert of groups finished. Size ${groups.size}")
                groups.clear()
            }
        }

        mucInfoCursor.close()
        return allOldGroups
    }

    /**
     * Rebuilds every message of the profile together with its attachment, location and system
     * message rows, and writes all four kinds in one batched repository call. Conversations are
     * found, or created when missing, per row through the repository.
     */
    private suspend fun migrateMessages(
        application: FrsipApplication,
        profileId: String,
        oldDb: SQLiteDatabase,
        systemOldDb: SQLiteDatabase,
        messageRepository: MessageRepository
    ) {
        // oldDb is the ConnectionManager database here too. systemOldDb is the legacy database and
        // is queried only for tbSystemMessage.
        val messageCursor = oldDb.rawQuery(
            "SELECT * FROM messages WHERE owner = ?",
            arrayOf(profileId)
        )
        val messages = ArrayList<Message>()
        val attachments = ArrayList<Attachment>()
        val locations = ArrayList<Location>()
        val systemMessages = ArrayList<SystemMessage>()

        while (messageCursor.moveToNext()) {
            val actualSender = messageCursor.getString(messageCursor.getColumnIndex("mucActualSender")) ?: ""
            val mucActualSenderServerName = messageCursor.getString(messageCursor.getColumnIndex("mucSenderServerName")) ?: ""
            val fromWhom = messageCursor.getString(messageCursor.getColumnIndex("fromWhom"))
                ?: ""
            val serverName = messageCursor.getString(messageCursor.getColumnIndex("serverName"))
                ?: ""

            if (fromWhom.isEmpty()) {
                log("***********Error from is empty. Message migration failed**********")
                continue
            }

            if (serverName.isNotEmpty()) {
                log("crosssite in user = $serverName %%%%%%%%%%%%")
            }

            val conversation: Conversation
            val user: User

            // Users and the conversation are resolved the same way as in migrateConversations.
            // findOrCreateConversation receives the group or the user, with null for the other.
            if (actualSender.isNotEmpty()) {
                val group = messageRepository.getGroup(fromWhom, serverName)
                    ?: messageRepository.insertGroup(Group(fromWhom, serverName))
                user = messageRepository.findUser(actualSender, mucActualSenderServerName) ?: User()
                conversation = messageRepository.findOrCreateConversation(group, null)
            } else {
                user = messageRepository.findUser(fromWhom, serverName) ?: User()
                conversation = messageRepository.findOrCreateConversation(null, user)
            }

            // Create new message
            val id = messageCursor.getString(messageCursor.getColumnIndex("id")) ?: ""
            // dateRec is passed to java.util.Date as milliseconds since the epoch.
            val dateReceived = messageCursor.getLong(messageCursor.getColumnIndex("dateRec"))
            val bodyText = messageCursor.getString(messageCursor.getColumnIndex("bodytext")) ?: ""
            val isIncoming = messageCursor.getInt(messageCursor.getColumnIndex("isIncoming")) == 1
            val oldMessageState = messageCursor.getInt(messageCursor.getColumnIndex("state"))
            val replyTo = messageCursor.getString(messageCursor.getColumnIndex("replyto")) ?: ""
            val isRead = messageCursor.getInt(messageCursor.getColumnIndex("isread")) == 1

            // Create the message for each cursor
            messages.add(
                Message(
                    id, conversation.uid, Date(dateReceived), bodyText, oldMessageState,
                    replyTo, isIncoming, isRead, user.uid, false
                )
            )

            log("Message migration $id finished")

            // Attachment migration
            val fid = messageCursor.getString(messageCursor.getColumnIndex("fid"))
            // An attachment row is written only when fid is non-null and non-empty. It shares the
            // message id, which links it to its message.
            if (!fid.isNullOrEmpty()) {
                val fname = messageCursor.getString(messageCursor.getColumnIndex("fname")) ?: ""
                val fsize = messageCursor.getLong(messageCursor.getColumnIndex("fsize"))
                val ftype = messageCursor.getString(messageCursor.getColumnIndex("ftype")) ?: ""
                val attachmentType = messageCursor.getInt(messageCursor.getColumnIndex("attachmentType"))

                attachments.add(Attachment(id, fid, fsize, fname, ftype, attachmentType))
                log("Migrated attachment")
            }

            // Location migration
            val latitude = messageCursor.getString(messageCursor.getColumnIndex("latitude"))
            val longitude = messageCursor.getString(messageCursor.getColumnIndex("longitude"))

            // A location needs both coordinates. A row with only one of them yields no Location.
            if (!latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()) {
                val isLive = messageCursor.getString(messageCursor.getColumnIndex("is_live"))
                locations.add(Location(id, isLive, latitude, longitude))
                log("Migrated location")
            }

            // System message migration
            val systemMessage = messageCursor.getString(messageCursor.getColumnIndex("systemMessage"))

            // The contains test ignores case, but the startsWith tests below are case-sensitive. A
            // value such as "mucsystemmessage..." passes the outer check and falls through to
            // GenericSystemMessage. The text each parser produces is kept as oldDisplay.
            if (!systemMessage.isNullOrEmpty()) {
                if (systemMessage.contains("SystemMessage", true) ||
                    systemMessage.contains("HotlineStatus", true)
                ) {
                    val text: String = when {
                        systemMessage.startsWith("HotlineStatus") -> HotlineStatusMessage(
                            application,
                            systemMessage
                        ).text
                        systemMessage.startsWith("BlockSystemMessage") -> BlockSystemMessage(
                            systemMessage
                        ).text
                        systemMessage.startsWith("ScreenSharingSystemMessage") -> ScreenSharingSystemMessage(
                            systemMessage
                        ).text
                        systemMessage.startsWith("AvatarSystemMessage") -> AvatarSystemMessage(
                            application as MessagingApplication,
                            systemMessage,
                            false
                        ).text
                        systemMessage.startsWith("MucSystemMessage") -> MucSystemMessage(
                            application as MessagingApplication,
                            systemMessage
                        ).text
                        systemMessage.startsWith("TitleSystemMessage") -> TitleSystemMessage(
                            application as MessagingApplication,
                            systemMessage
                        ).text
                        else -> GenericSystemMessage(application, systemMessage).text
                    }
                    systemMessages.add(SystemMessage(id, oldDisplay = text))

                    log("Migrated old system message")
                } else {
                    // Any other non-empty value is treated as an id in the legacy tbSystemMessage
                    // table. distinct = true collapses duplicate identical rows.
                    val systemMessageCursor = systemOldDb.query(
                        true,
                        "tbSystemMessage",
                        null,
                        "id = ?",
                        arrayOf(systemMessage),
                        null,
                        null,
                        null,
                        null
                    )

                    while (systemMessageCursor.moveToNext()) {
                        val sysMessageFromJid = systemMessageCursor.getString(systemMessageCursor.getColumnIndex("fromJid"))
                        // A JID splits at "@". "bob@remote" gives user "bob" on domain "remote",
                        // while a bare "bob" gets the local domain name.
                        val splitFromJid = sysMessageFromJid.split("@")

                        val fromUsername = splitFromJid[0]
                        val fromDomain = if (splitFromJid.size == 1) {
                            DomainManager.getLocalDomainName(application)
                        } else {
                            splitFromJid[1]
                        }

                        // A sender not found in the repository becomes an empty User(), so the
                        // system message keeps that object's default uid.
                        val involvedUser = messageRepository.findUser(fromUsername, fromDomain) ?: User()
                        val type = systemMessageCursor.getInt(systemMessageCursor.getColumnIndex("type"))
                        val details = systemMessageCursor.getString(systemMessageCursor.getColumnIndex("details")) ?: ""
                        val participants = systemMessageCursor.getString(systemMessageCursor.getColumnIndex("participants")) ?: ""
                        val users = ArrayList<User>()

                        if (participants.isNotEmpty()) {
                            // participants is a comma-separated JID list. Each entry is split the
                            // same way as fromJid, and any user the repository does not know is
                            // dropped from the list.
                            for (participantWithDomain in participants.split(",")) {
                                val splitParticipantDomains = participantWithDomain.split("@")

                                val participantUsername = splitParticipantDomains[0]
                                val participantDomain = if (splitParticipantDomains.size == 1) {
                                    DomainManager.getLocalDomainName(application)
                                } else {
                                    splitParticipantDomains[1]
                                }

                                val user = messageRepository.findUser(participantUsername, participantDomain)

                                if (user != null) {
                                    users.add(user)
                                }
                            }
                        }

                        // When no participant resolved, the constructor without a user list is
                        // used.
                        val sysMessage = if (users.size > 0) {
                            SystemMessage(id, involvedUser.uid, type, details, users)
                        } else {
                            SystemMessage(id, involvedUser.uid, type, details)
                        }

                        systemMessages.add(sysMessage)

                        log("Migrated system message")
                    }

                    systemMessageCursor.close()
                }
            }

            // Running batch of insert
            if (messages.size >= MESSAGE_BATCH_SIZE || messageCursor.isLast) {
                // Flushes at 500 buffered messages or on the final cursor row. The two empty lists
                // fill the repository's last two parameters, which this migration does not
                // populate.
                messageRepository.insertBatchMessages(messages, attachments, locations, systemMessages, emptyList(), emptyList())
                log("Batch insert of messages finished. Size ${messages.size}")
                messages.clear()
                attachments.clear()
                locations.clear()
                systemMessages.clear()
            }
        }

        // Catches rows still buffered when the loop ends without reaching the isLast flush, which
        // happens when the final row is skipped for an empty fromWhom.
        if (messages.isNotEmpty()) {
            messageRepository.insertBatchMessages(messages, attachments, locations, systemMessages, emptyList(), emptyList())
            log("Batch insert of messages finished. Size ${messages.size}")
        }

        messageCursor.close()
    }

    /**
     * For each migrated group, reads its muc_participants rows, inserts each participant as a User
     * and links it to the group's Room uid. For the active profile it also triggers JoinGroup, so
     * rejoining happens as groups are processed.
     */
    private suspend fun migrateParticipants(
        application: FrsipApplication,
        groups: List<Group>,
        profileId: String,
        messageRepository: MessageRepository,
        oldDb: SQLiteDatabase
    ) {
        val participants = ArrayList<Participant>()

        // return@forEachIndexed skips only the current group, like continue, when Room has no
        // group with that id and server name. No cursor has been opened yet at that point.
        groups.forEachIndexed { index, oldGroup ->
            // Get the group uid from new db
            val group = messageRepository.getGroup(oldGroup.id, oldGroup.serverName)
                ?: return@forEachIndexed
            // A profile counts as active only when auto-start is enabled and the profile equals
            // the address Profile reports for the signed-in user.
            val isActiveProfile = AppUtils.isAutoStartEnabled(application) &&
                    profileId == Profile.getUserAddress(application)

            if (isActiveProfile) {
                log("Logged in and same profile. Joining group")
                JoinGroup.execute(application, group, null)
            }

            // Get the participants associated with the group id
            val cursor = oldDb.rawQuery(
                "select * from muc_participants where row_id = (select rowid from " +
                        "muc_info where id = ?" +
                        " and serverName = ? and owner = ?);",
                arrayOf(group.id, group.serverName, profileId)
            )

            // The subquery matches muc_participants.row_id to the rowid of the muc_info row for
            // this group, server name and owner.
            for (i in 0 until cursor.count) {
                cursor.moveToPosition(i)

                val participantFullId = cursor.getString(cursor.getColumnIndex("participant"))

                if (participantFullId.trim().isEmpty()) {
                    log("***********Error id is empty. Participant migration failed**********")
                    continue
                }

                val participantUserName = cursor.getString(cursor.getColumnIndex("serverName")) ?: ""
                // A blank serverName column becomes the local domain when DomainManager has
                // domains configured, otherwise an empty string. The same rule is used in
                // migrateUsers.
                val serverName = if (participantUserName.isNullOrEmpty()) {
                    if (DomainManager.hasDomains(application)) {
                        DomainManager.getLocalDomainName(application)
                    } else {
                        ""
                    }
                } else {
                    participantUserName
                }

                // insertUser may return null, and then an empty User() supplies the uid for the
                // participant link.
                val user = messageRepository.insertUser(
                    User(
                        participantFullId,
                        serverName
                    )
                ) ?: User()

                if (serverName.isNotEmpty()) {
                    log("crosssite in participant = $serverName %%%%%%%%%%%%")
                }

                // isOwner is stored as an integer, and only exactly 1 marks the group owner.
                val isGroupOwner = cursor.getLong(cursor.getColumnIndex("isOwner")) == 1L

                participants.add(Participant(user.uid, group.uid, isGroupOwner))
            }

            // Participants collect across groups and flush at 500 or at the final group index. One
            // large group can push a single batch well past 500.
            if (participants.size >= MESSAGE_BATCH_SIZE || index == groups.size - 1) {
                // Insert a batch of participants
                messageRepository.insertParticipants(participants)
                log("Batch insert of participants finished. Size ${participants.size}")
                participants.clear()
            }

            // Each group's cursor is closed before the next group opens its own.
            cursor.close()
        }
    }

    /**
     * Inserts the distinct senders of this profile's one-to-one messages before the other steps
     * need them. The query excludes hotline rows, system message rows and any row with a group
     * actual sender or sender server name, and GROUP BY returns each (fromWhom, serverName) pair
     * once.
     */
    private suspend fun migrateUsers(
        application: FrsipApplication,
        profileId: String,
        oldDb: SQLiteDatabase,
        messageRepository: MessageRepository
    ) {
        // Insert users of non-group, non-hotline, non-system messages
        val cursor = oldDb.rawQuery(
            "SELECT fromWhom, serverName FROM messages " +
                    "WHERE owner=? AND hotline_id IS NULL AND " +
                    "((mucActualSender ='' or mucActualSender is null) AND " +
                    "(mucSenderServerName = '' or mucSenderServerName IS NULL)) AND " +
                    "systemMessage IS NULL group by fromWhom, serverName;",
            arrayOf(profileId)
        )

        // Buffer for the current batch, cleared after each insert.
        val users = ArrayList<User>()

        while (cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex("fromWhom")) ?: ""
            val userName = cursor.getString(cursor.getColumnIndex("serverName")) ?: ""

            // A missing server name is filled with the local domain only when DomainManager has
            // domains. Otherwise it stays empty and the user is treated as local.
            val serverName = if (userName.isNullOrEmpty()) {
                if (DomainManager.hasDomains(application)) {
                    DomainManager.getLocalDomainName(application)
                } else {
                    ""
                }
            } else {
                userName
            }

            // A blank id is only logged. The row still counts toward the isLast check below, so a
            // trailing blank row still triggers the final flush.
            if (id.trim().isEmpty()) {
                log("***********Error id is empty. User migration failed**********")
            } else {
                users.add(User(id, serverName))

                if (serverName.isNotEmpty()) {
                    log("crosssite in user = $serverName %%%%%%%%%%%%")
                }
            }

            // Uses > rather than >=, so a batch here can hold 501 users before it is written.
            if (users.size > MESSAGE_BATCH_SIZE || cursor.isLast) {
                messageRepository.insertUsersBatch(users)
                log("Batch insert of user finished. Size = ${users.size}")
                users.clear()
            }
        }

        cursor.close()
    }

    /**
     * Undoes a failed profile by clearing its whole repository with nuke, not only the rows this
     * run inserted.
     */
    private suspend fun rollbackChanges(
        messageRepository: MessageRepository,
        context: Context
    ) {
        // Clears the database
        messageRepository.nuke()
        // Records the running time through Messaging after the wipe, for whichever caller reads it
        // back.
        Messaging.saveRunningTime(context)
    }
}
