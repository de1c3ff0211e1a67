/*
 * Processes a batch of received XMPP message stanzas on a background task, turning each one into
 * stored chat data and into calls on an injected callback. doInBackground holds a partial wake
 * lock while it passes every packet to handleMessage. handleMessage works out the counterpart JID,
 * loads or creates the user, group and conversation records, and drops the stanza when
 * shouldIgnoreMessage says so. It then sends at most one extension kind to PacketExtensionCallback
 * and adds any message with content to the instance lists, along with its system message,
 * location, attachment and notification bundle. onPostExecute hands those lists to the repository
 * in one batch insert unless isSync is set, and then reports to ResponseCallback, so it is only
 * useful after doInBackground has filled the lists.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.CommandExtension
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.model.MessageInfoPrefs
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.util.CoroutinesAsyncTask
import java.util.Date
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message as XMPPMessage
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * The primary constructor leaves skipSaving and isSync false; only the secondary constructor
 * further down sets them. The packets list is kept as given and is only read in doInBackground,
 * where a null list fails at packets!! inside the wake-lock try block.
 */
class XmppMessageTask @SuppressLint("InvalidWakeLockTag") constructor(
    private val context: Context,
    packets: List<XMPPMessage>?,
    private val packetExtensionCallback: PacketExtensionCallback,
    private val responseCallback: ResponseCallback
) : CoroutinesAsyncTask<Void?, Void, Boolean?>("HandleXmppMessagesTask") {
    /**
     * Receives the Boolean that doInBackground returns, which is true whenever the packet list had
     * at least one element. It does not depend on how many packets were saved, dispatched or
     * ignored, and onPostExecute calls it only when that result is non-null.
     */
    interface ResponseCallback {
        /**
         * Called with whether any packets were handled.
         */
        fun onHandled(packetsHandled: Boolean)
    }

    /**
     * handleMessage calls these hooks from inside doInBackground, only for stanzas that have a
     * conversation and were not ignored. The hooks sit in one else-if chain ordered kicked, title,
     * kick, receipt request, muc, block, screensharing, avatar, group, view-conversation,
     * read-conversation, command, so each message reaches at most one hook. For example, a stanza
     * carrying both a title and a group extension gets only onTitleChanged.
     */
    interface PacketExtensionCallback {
        /**
         * To callback for the MUC extensions.
         *
         * @param context context of the application.
         * @param mucExtension MUC extension to handle.
         */
        fun onMucExtension(context: Context, mucExtension: MUCExtension)

        /**
         * To callback for the group update.
         *
         * @param context context of the application.
         * @param connection connection to the chat server
         * @param sender sender who send this update.
         * @param groupPacketExtension group update extension to handle.
         */
        fun onGroupUpdate(
            context: Context,
            connection: XMPPConnection?,
            message: XMPPMessage,
            groupPacketExtension: GroupPacketExtension?,
            conversationWith: String,
            isIncomingChat: Boolean,
            sender: String,
            server: String,
            serverName: String
        )

        /**
         * To callback for group update request.
         *
         * @param context context of the application.
         * @param groupId group ID of requested target.
         * @param groupServer server of the requested target.
         */
        fun onGroupUpdateRequest(
            context: Context,
            groupId: String,
            groupServer: String
        )

        /**
         * To callback for delivery receipt request.
         *
         * @param connection connection to the chat server
         * @param msgType message type of the message request
         * @param msgId message id of the chat to reply.
         * @param from sender jid to build the reply stanza.
         */
        fun onDeliveryReceiptRequest(
            connection: XMPPConnection,
            msgType: XMPPMessage.Type,
            msgId: String,
            from: String
        )

        /**
         * To callback during a kick situation by system.
         *
         * @param context context of the application.
         * @param connection connection to the chat server.
         * @param packet system packet to handle.
         * @param currentUserId id of current user.
         */
        fun onKicked(
            context: Context,
            connection: XMPPConnection,
            packet: KickedExtension,
            currentUserId: String,
            server: String
        )

        /**
         * To callback for kick extension.
         *
         * @param context context of the application.
         * @param packet message that carries the kick.
         * @param kickPacket kick extension to handle.
         * @param currentUserId id of the group the kick belongs to.
         */
        fun onKick(
            context: Context,
            packet: XMPPMessage?,
            kickPacket: KickExtension,
            currentUserId: String,
            server: String
        )

        /**
         * To callback for title changed.
         *
         * @param context context of the application.
         * @param toUser id of the group
         * @param packet TitleExtension this change need to handle
         * @param server server name of the group
         */
        fun onTitleChanged(
            context: Context,
            toUser: String,
            packet: TitleExtension,
            server: String
        )

        /**
         * To callback for view conversation.
         *
         * @param context context of the application.
         * @param targetServerName server name of the target conversation.
         * @param viewConversationExtension Extension that is containing MUCChatId.
         */
        fun onViewConversation(
            context: Context,
            targetServerName: String,
            viewConversationExtension: ViewConversationExtension
        )

        /**
         * To callback for read conversation.
         *
         * @param context context of the application.
         * @param conversationDetails target conversationDetails
         * @param lastReadMsgId last message read id to update in db target conversationDetails
         */
        fun onReadConversation(
            context: Context,
            conversationDetails: ConversationDetails,
            lastReadMsgId: String?
        )

        /**
         * To callback for group read conversation.
         *
         * @param context context of the application.
         * @param sender target user
         * @param conversationDetails target conversationDetails
         * @param lastReadMsgId last message read id to update in db target conversationDetails
         */
        fun onGroupReadConversation(
            context: Context,
            sender: User?, conversationDetails: ConversationDetails?, lastReadMsgId: String?
        )
    }

    /**
     * The six lists below are filled while packets are handled and are passed together to
     * launchInsertBatchMessages in onPostExecute. Entries belong together through the stanza id,
     * which is also the id given to each Location and Attachment built here.
     */
    private val pendingMessages = ArrayList<Message>() // List of message which need to saved
    private val systemMessages = ArrayList<SystemMessage>() // System messages
    private val locations: ArrayList<Location> = ArrayList()
    private val attachments: ArrayList<Attachment> = ArrayList()
    /**
     * Receives a MessageDetails only when the message carries an attachment. Messages without one
     * go only into pendingMessages and the other lists.
     */
    private val otherDetails = ArrayList<MessageDetails>()
    /**
     * Holds one Bundle per message that should raise a notification, under the keys
     * conversationDetails, messageDetails and withTone. The bundles are inserted in the batch
     * alongside the rows they describe.
     */
    private val bundles = ArrayList<Bundle>()

    private val messageRepository = MessageRepository
        .getInstance(context)
    /**
     * Set by the init block at the end of the class. Kotlin runs property initializers and init
     * blocks in declaration order, and no initializer above reads this field, so assigning it last
     * works.
     */
    private val packets: List<XMPPMessage>?
    private val xmppConnection = Messaging.getRawConnection(context)
    /**
     * Created at construction but acquired only in doInBackground. releaseWakeLock sets it to null
     * afterwards, so a later acquire or release on the same instance does nothing.
     */
    private var wakeLock: PowerManager.WakeLock? = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppConnectionUtils")


    private val connectionManager =
        ConnectionManager.getInstance(context)
    /**
     * Its uid becomes the owner of the system message created when the own account is kicked from
     * a group.
     */
    private val currentUser = Messaging.getCurrentUser(context)
    /**
     * Set only through the secondary constructor. When true, shouldIgnoreMessage keeps group
     * stanzas echoed from this same device, and it no longer drops same-device outgoing or muc
     * stanzas.
     */
    private var skipSaving = false
    /**
     * When true, onPostExecute skips the batch insert, so everything collected is thrown away.
     * Callbacks fired during handling still happen.
     */
    private var isSync = false
    /**
     * Returns the id under which a message is stored. For a stanza with no outgoing extension that
     * is addressed to the own bare JID and whose id already exists, it returns a prefixed id.
     * Example: a note-to-self with id abc that is already stored becomes DUPLICATE-abc.
     */
    private fun resolveStanzaId(
        message: XMPPMessage,
        outgoingExtension: OutgoingExtension?,
        selfBareJid: String,
        conversationWith: String
    ): String {
        // A null stanza id becomes an empty string for the lookup and for the returned value.
        // message.stanzaId itself is left unchanged in that case.
        var messageStanzaIdOriginal = message.stanzaId ?: ""

        // An incoming message to self whose id is already stored gets a distinct id
        val isDuplicating =
            outgoingExtension == null && messageRepository.isMessageExistsAsync(
                messageStanzaIdOriginal
            ) && conversationWith == selfBareJid

        if (isDuplicating) {
            // The packet itself is rewritten, not just the returned value. shouldIgnoreMessage
            // later checks message.stanzaId for duplicates, and it then looks up DUPLICATE-abc, so
            // the self-copy is not dropped as already stored.
            message.stanzaId = "DUPLICATE-$messageStanzaIdOriginal"
            messageStanzaIdOriginal = message.stanzaId
        }

        return messageStanzaIdOriginal
    }

    /**
     * Starts from Idle for incoming messages and Sent for outgoing ones. Only outgoing messages
     * with a non-empty readAt or receivedAt value in the read extension can rise above Sent.
     * isIncomingMessage receives handleMessage's unread flag, which for groups means that the real
     * sender is not the own account.
     */
    private fun resolveMessageState(
        isIncomingMessage: Boolean,
        message: XMPPMessage,
        groupId: String,
        serverName: String
    ): Int {
        var messageState =
            (if (isIncomingMessage) MessageState.Idle else MessageState.Sent).value

        // Both attributes hold JSON objects whose keys are participant ids.
        // areAllParticipantsListed parses them below.
        val readExtension = message.getExtension(
            "read",
            "http://www.welsanor.com/im"
        ) as DefaultExtensionElement?
        val deliveredReceiveStatus =
            readExtension?.getValue("receivedAt") ?: ""
        val seenReadStatus =
            readExtension?.getValue("readAt") ?: ""

        if (seenReadStatus.isNotEmpty() || deliveredReceiveStatus.isNotEmpty()) {
            if (!isIncomingMessage) { //outgoing msg
                // Looked up by the localpart and server passed in. When this returns null,
                // areAllParticipantsListed returns true, so any non-empty status list counts as
                // covering everyone.
                val conversationRecords =
                    messageRepository.getGroupAsync(groupId, serverName)

                when {
                    // Read is tested before delivered, so a message that every other participant
                    // has both received and read ends as ReadByRemote. When only some participants
                    // are listed in readAt but all are in receivedAt, it falls through to
                    // ReceivedByRemote.
                    seenReadStatus.isNotEmpty() && areAllParticipantsListed(
                        seenReadStatus,
                        conversationRecords
                    ) -> {
                        Logger2.debug("Status: 4")
                        messageState = MessageState.ReadByRemote.value
                    }

                    deliveredReceiveStatus.isNotEmpty()
                            && areAllParticipantsListed(
                        deliveredReceiveStatus,
                        conversationRecords
                    ) -> {
                        Logger2.debug("Status: 2")
                        messageState = MessageState.ReceivedByRemote.value
                    }

                    else -> {
                        Logger2.debug("Status: 1")
                        messageState = MessageState.Sent.value
                    }
                }
            }
            Logger2.debug("messageState: $messageState, msgId: ${message.stanzaId}")
        }
        return messageState
    }

    /**
     * Gives the time used as the message date and for the deletion cutoff. It is the timestamp
     * attribute of the unread extension, read as epoch milliseconds, or the current time when that
     * extension is absent. The attribute must be a decimal number whenever the extension is
     * present, because toLong has no fallback.
     */
    private fun getUnreadTimestamp(packet: XMPPMessage): Date {
        var unreadDate = Date(System.currentTimeMillis())
        val unreadExtension = packet.getExtension(
            "unread",
            "http://www.welsanor.com/im"
        ) as DefaultExtensionElement?

        unreadExtension?.apply {

            val timeStamp = getValue("timestamp").toLong()
            unreadDate = Date(timeStamp)

        }
        return unreadDate

    }

    /**
     * Returns true only when every participant other than the current user appears as a key in the
     * JSON object. Example: participants self, B and C with {"B":1,"C":2} gives true, while
     * {"B":1} gives false. A null group gives true. A null or empty participant list, or text that
     * does not parse as JSON, gives false.
     */
    private fun areAllParticipantsListed(listString: String, group: Group?): Boolean {
        Logger2.debug("listString: $listString, cr: $group")

        group?.let {
            val participants =
                messageRepository.getParticipantsByGroupAsync(group.uid)


            participants?.let {
                if (participants.isNotEmpty()) {
                    Logger2.debug("participants: %s", participants.toString())
                    try {
                        Logger2.debug("listString: %s", listString)
                        val jsonObject = JSONObject(listString)
                        val map = JsonUtils.mapFromJson(jsonObject)

                        for (participant in participants) {
                            Logger2.debug("map: $map, participants: ${participant.user}")
                            if (!participant.user.isSelf(context)) {
                                if (!map.containsKey(participant.user?.id)) {
                                    return false
                                }
                            }
                        }

                        return true
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                return false
            }
            return false
        } ?: return true
    }

    /**
     * A message is stored only if it has a non-empty body, an attachment, a location or a system
     * message built by one of the extension branches. A stanza that only triggers a callback, such
     * as read-conversation, is therefore not saved.
     */
    private fun hasContent(
        messageBody: String?,
        attachmentExtension: AttachmentExtension?,
        systemMessage: SystemMessage?,
        locationExtension: LocationExtension?
    ): Boolean {
        return (messageBody != null
                && messageBody.isNotEmpty()
                || attachmentExtension != null
                || systemMessage != null
                || locationExtension != null)
    }

    /**
     * Saving happens here in one batch, after all packets were handled, rather than per packet.
     * The insert runs even when every list is empty; isSync alone suppresses it.
     */
    override fun onPostExecute(result: Boolean?) {
        if (!isSync) {

            messageRepository.launchInsertBatchMessages(
                pendingMessages,
                attachments,
                locations,
                systemMessages,
                otherDetails,
                bundles
            )
        }
        result?.let { responseCallback.onHandled(it) }
    }

    /**
     * Handles one stanza in several stages. Error replies are handled first. Then the counterpart
     * JID, group flag and server are resolved, and the user, group and conversation records are
     * loaded or inserted. Duplicates and unwanted echoes are filtered, at most one extension
     * handler runs, and finally a Message with its details is queued. Every stage after record
     * setup requires a conversation.
     */
    private fun handleMessage(message: XMPPMessage?) {
        message
            ?: return

        // Error stanzas only mark the message as failed
        if (message.type == XMPPMessage.Type.error) {
            val error = message.error
            // Only not_acceptable errors of type modify can mark a message as failed. Every other
            // error stanza ends here with no effect.
            if (error.condition == StanzaError.Condition.not_acceptable && error.type == StanzaError.Type.MODIFY) {

                if (JidUtils.shouldMarkAsFailed(message.from)) {
                    // Per XMPP, an error reply carries the id of the stanza it answers, so this id
                    // names the sent message whose state becomes Failed.
                    MessageRepository.getInstance(context)
                        .launchUpdateMessageState(
                            message.stanzaId,
                            MessageState.Failed.value
                        )
                }

            }

            return
        }

        // Extract extensions
        val outgoingExtension =
            findExtension<OutgoingExtension>(message, "outgoing")?.takeIf { isFromOwnAccount(message) }
        val crossSiteExtension =
            findExtension<CrossSiteExtension>(message, CrossSiteExtension.elementName())
        val kickExtension =
            findExtension<KickExtension>(message, "kick")
        val titleExtension =
            findExtension<TitleExtension>(message, "title")
        val kickedExtension =
            findExtension<KickedExtension>(message, "kicked")
        // This is the standard delivery-receipt request in the urn:xmpp:receipts namespace, not
        // the custom namespace that findExtension searches.
        val deliveryReceiptRequestExtension =
            message.getExtension("request", "urn:xmpp:receipts") as DeliveryReceiptRequest?
        val mucExtension =
            findExtension<MUCExtension>(message, "muc")
        val attachmentExtension =
            findExtension<AttachmentExtension>(message, "attachment")
        // Like the outgoing marker, view-conversation is only accepted from the own account,
        // because it retargets the whole message below.
        val viewConversationExtension =
            findExtension<ViewConversationExtension>(
                message,
                "view-conversation"
            )?.takeIf { isFromOwnAccount(message) }
        val readConversationExtension =
            findExtension<ReadConversationExtension>(
                message,
                "read-conversation"
            )
        val replyToExtension =
            findExtension<ReplyToExtension>(message, "reply-to")
        val blockExtension =
            findExtension<BlockExtension>(message, "block")
        val screenSharingExtension =
            findExtension<ScreensharingExtension>(
                message,
                "screensharing"
            )
        val avatarExtension =
            findExtension<AvatarExtension>(message, "avatar")
        val groupPacketExtension =
            findExtension<GroupPacketExtension>(message, "group")
        val unreadExtension = message.getExtension(
            "unread",
            "http://www.welsanor.com/im"
        ) as DefaultExtensionElement?

        var delayExtension = message.getExtension("x", "jabber:x:delay") as DelayInformation?
        val commandExtension =
            findExtension<CommandExtension>(message, "command")
        val locationExtension =
            findExtension<LocationExtension>(message, "location")
        val archviveExtension =
            findExtension<ArchiveExtension>(message, ArchiveExtension.elementName())
        val unArchviveExtension =
            findExtension<UnarchiveExtension>(message, UnarchiveExtension.elementName())


        // The legacy jabber:x:delay element is tried first and urn:xmpp:delay second. Either one
        // marks the stanza as delayed for the muc branch here and for the ignore rules in
        // shouldIgnoreMessage.
        if (delayExtension == null) {
            delayExtension = message.getExtension("delay", "urn:xmpp:delay") as DelayInformation?
        }

        var isGroup = message.type == XMPPMessage.Type.groupchat

        // For an outgoing copy this is the recipient named in the extension, otherwise the bare
        // JID of the sender. The localpart picks the user or group row.
        var fromOrToUser = resolveSenderJid(outgoingExtension, message)
        var fromOrToUserExtension = AddressUtils.parseLocalpart(fromOrToUser)

        // Receiving kicked from a group you're a member
        if (kickedExtension != null) {
            // A kicked notice addressed to the own bare JID is filed under the group it names.
            // isGroup is forced to true even though the stanza type is not groupchat.
            if (message.to.equals(getSelfBareJid(context))) {
                fromOrToUserExtension = AddressUtils.parseLocalpart(kickedExtension.getGroupJid(context))
                isGroup = true
            }
        }

        // Computed before a view-conversation target can replace the localpart, so the flag always
        // reflects the original counterpart. It becomes the last constructor argument of Message
        // for one-to-one chats.
        var isSMS = fromOrToUserExtension.startsWith("sms")

        // crossSite
        if (outgoingExtension == null && crossSiteExtension != null) {
            val domainName = AddressUtils.parseDomain(fromOrToUser)
            val domainTarget = crossSiteExtension.getDomain()
            val domainTargetName = DomainManager.Companion.getConferenceDomain(context, domainTarget)

            // Only readdress when the target domain is known and differs
            if (domainTargetName != "" && domainName != domainTargetName){
                fromOrToUser = AddressUtils.parseLocalpart(fromOrToUser) + "@" + domainTargetName
            }

        }

        if (viewConversationExtension != null) {
            // The target replaces the counterpart JID, the localpart and the group flag.
            // Everything after this point, including the user and conversation lookups, works on
            // the viewed conversation.
            fromOrToUser = viewConversationExtension.getTarget()
            fromOrToUserExtension = AddressUtils.parseLocalpart(fromOrToUser)
            isGroup = viewConversationExtension.isGroup()
        }


        val currentUserName = getSelfBareJid(context)


        // In a room the resource of the sender address holds the real member's JID. Example:
        // room@conf/alice@host/phone gives alice@host/phone, then alice@host, then alice. For
        // one-to-one chats these stay empty.
        val mucActualSender = if (isGroup) AddressUtils.parseResource(message.from.toString()) else ""
        val mucActualSenderBareJid = if (isGroup) AddressUtils.parseBareJid(mucActualSender) else ""
        val mucActualSenderLocalPart = AddressUtils.parseLocalpart(mucActualSenderBareJid)

        // Must run before shouldIgnoreMessage, because it may rewrite message.stanzaId, which the
        // duplicate check there reads.
        val messageStanzaIdOriginal =
            resolveStanzaId(message, outgoingExtension, currentUserName, fromOrToUser)

        // In groups a message is unread when the real sender is someone else. In direct chats it
        // is unread when there is no accepted outgoing marker. The flag also serves as the
        // incoming flag for resolveMessageState and onGroupUpdate.
        val unread = if (isGroup) mucActualSenderBareJid != currentUserName else outgoingExtension == null

        var isRead: Boolean = isMessageRead(message, outgoingExtension)

        val unreadDate = getUnreadTimestamp(message)

        val messageBody = message.body?.let { it } ?: ""

        var server = resolveServerName(isGroup, fromOrToUser)

        val mucServer = AddressUtils.parseDomain(mucActualSenderBareJid)

        // Maps the real sender's domain to its conference server name. For one-to-one chats the
        // input domain comes from an empty string.
        val mucActualServer =
            DomainManager.Companion.getDomainNameForConference(context, mucServer)

        // Groups are only looked up here, never created. A group unknown to the database leaves
        // conversation null, and the message is dropped at the final else.
        var group: Group? = null
            if (isGroup) {
                group = messageRepository
                    .getGroupAsync(fromOrToUserExtension, server)
            }


        // Setup models
        var sender: User? = null
        var mucActualSend: User? = null
        var conversation: Conversation? = null
        var conversationDetails: ConversationDetails? = null

        // A counterpart whose localpart is serverAck, in any letter case, gets no user, group or
        // conversation. Its stanza therefore always ends in the Conversation is null log.
        if (!fromOrToUserExtension.equals("serverAck", ignoreCase = true)){
            // Exactly one of sender and mucActualSend is filled: the counterpart for direct chats
            // and the real member for groups. The code after this relies on that to choose the
            // owner of the message.
            if (!isGroup) {
                sender =
                    messageRepository.insertUserAsync(
                        User(
                            fromOrToUserExtension,
                            server
                        )
                    )
            } else {

                mucActualSend = messageRepository.insertUserAsync(
                    User(
                        mucActualSenderLocalPart,
                        mucActualServer
                    )
                )
            }


            if (isGroup) {
                if (group == null) {
                    Logger2.error("Received a message from group $fromOrToUserExtension but doesn't exists in DB. Will not create conversation")
                } else {
                    conversation = messageRepository.getOrInsertConversationAsync(group, null)
                    conversationDetails =
                        ConversationDetails(conversation, group)
                }

            } else {
                if (sender == null) {
                    Logger2.error("userSender == null in one to one chat when parsing messages %s", message.toString())
                } else {
                    conversation =
                        messageRepository.getOrInsertConversationAsync(null, sender)
                    conversationDetails =
                        ConversationDetails(conversation, sender)
                }
            }
        } else {
        Logger2.debug("Message from serverAck. Will not create User, Group or Conversation")
        }


        Logger2.debug(
            "titleExtension null = %s",
            titleExtension == null
        )
        Logger2.debug("fromOrToUserExtension: $fromOrToUserExtension, serverName$server")
        Logger2.debug("mucActualSenderLocalPart: $mucActualSenderLocalPart, mucActualSenderServerName:$mucActualServer")
        if (conversationDetails != null && conversation != null) {

            // Message Status
            val messageState = resolveMessageState(
                unread,
                message,
                fromOrToUserExtension,
                server
            )

            // shouldIgnoreMessage parses the stanza again by itself, so the kicked, cross-site and
            // view-conversation overrides made above do not affect its decisions.
            if (shouldIgnoreMessage(message, conversation, unreadDate)) {
                Logger2.debug("shouldIgnoreMessage = true. Ignoring")
                return
            }

            // The one-to-one branch only refreshes the partner's avatar; group chats skip it.
            dismissNotification(
                isGroup,
                server, fromOrToUserExtension, fromOrToUser
            )

            var systemMessage: SystemMessage? = null

            // Cleared by the archive, unarchive, kicked, title and kick branches, so those stanzas
            // never produce a notification bundle.
            var notify = true
            // A stanza to the own bare JID may come without a 'to', which then means the account
            // (RFC 6120, 8.1.1.1).
            if (archviveExtension != null && message.to
                    ?.equals(getSelfBareJid(context)) != false
            ) {
                // Archive and unarchive are tested before the main extension chain. A later branch
                // that also builds a system message replaces the one created here.
                Logger2.debug(" Archive message Receive : ${archviveExtension.getConversationId()}")

                messageRepository.launchArchiveConversationId(archviveExtension.getConversationId())



                // Archive builds a system message of type 7 owned by the conversation and marks it
                // read. The message is then saved through hasContent even without a body.
                systemMessage = messageStanzaIdOriginal?.let {
                    SystemMessage(
                        it,
                        conversation.uid,
                        7
                    )
                }
                Logger2.debug(" Archive systemMessage : $systemMessage")
                notify = false
                isRead = true
            } else if (unArchviveExtension != null && message.to
                    ?.equals(getSelfBareJid(context)) != false
            ) {
                Logger2.debug(" unArchive Extension message Receive : ${unArchviveExtension.getConversationId()}")
                messageRepository.launchUnArchiveConversationId(unArchviveExtension.getConversationId())

                // Unarchive mirrors archive with type 8, and it is also marked read and not
                // notified.
                systemMessage = messageStanzaIdOriginal?.let {
                    SystemMessage(
                        it,
                        conversation.uid,
                        8
                    )
                }
                Logger2.debug(" unArchive systemMessage : $systemMessage")
                notify = false
                isRead = true
            }


            // The system message of type 0 is owned by the current user and is only added while
            // the group row still exists. onKicked needs a live connection and is skipped when
            // none is available.
            if (kickedExtension != null && message.to
                    .equals(getSelfBareJid(context))
            ) {
                val kickedFromGroup = AddressUtils.parseLocalpart(kickedExtension.getGroupJid(context))

                if (messageRepository.isGroupExistsAsync(kickedFromGroup, server)) {
                    systemMessage = messageStanzaIdOriginal?.let {
                        SystemMessage(
                            it,
                            currentUser.uid,
                            0
                        )
                    }
                    notify = false
                }

                Logger2.debug("kickedExtension serverName: $server")
                xmppConnection?.let {
                    this.packetExtensionCallback.onKicked(
                        context, it, kickedExtension, currentUserName, server
                    )
                }
            } else if (titleExtension != null) {
                // A title system message of type 3 carries the new title, but only for groups,
                // since mucActualSend is null in direct chats. The callback runs either way.
                if (mucActualSend != null) {
                    systemMessage = SystemMessage(
                        messageStanzaIdOriginal,
                        mucActualSend.uid,
                        3,
                        titleExtension.getTitle()
                    )
                }
                packetExtensionCallback.onTitleChanged(
                    context, fromOrToUserExtension, titleExtension,  server
                )

                notify = false
            } else if (kickExtension != null) {
                // Only a kick of someone other than the own account creates a type 0 system
                // message, owned by the kicked user after inserting that user. onKick is called in
                // every case.
                if (messageRepository.isGroupExistsAsync(
                        fromOrToUserExtension,
                        server
                    ) && kickExtension.getKickedJid(context) != currentUserName
                ) {
                    // Host has kicked someone else. This won't come as self kicked.
                    val kicked = kickExtension.getUser()



                    val savedKicked = MessageRepository.getInstance(context)
                        .insertUserAsync(kicked)
                    systemMessage = SystemMessage(
                        messageStanzaIdOriginal,
                        savedKicked!!.uid,
                        0
                    )
                    notify = false
                }
                packetExtensionCallback.onKick(
                    context, message, kickExtension, fromOrToUserExtension, server
                )
            } else if (xmppConnection != null && deliveryReceiptRequestExtension != null) {

                // The receipt goes to the counterpart JID as resolved above, which may have been
                // readdressed by the cross-site step, and echoes the possibly prefixed stanza id.
                this.packetExtensionCallback
                    .onDeliveryReceiptRequest(
                        xmppConnection, message.type,
                        messageStanzaIdOriginal, fromOrToUser
                    )
            } else if (mucExtension != null && delayExtension == null && unreadExtension == null) {
                Logger2.debug("mucExtension -> " + mucExtension.buildXml())

                this.packetExtensionCallback.onMucExtension(context, mucExtension)
            } else if (blockExtension != null) {

                Logger2.debug("Block system message not implemented for now")
            } else if (screenSharingExtension != null) {

                Logger2.debug("Screen sharing system message not implemented for now")
            } else if (avatarExtension != null) {

                // The avatar is refetched for the counterpart localpart in all chats. The type 6
                // system message is only built for groups, where mucActualSend is set.
                AvatarLoader.fetchAvatar(context, fromOrToUserExtension, null)
                if (mucActualSend != null) {
                    systemMessage = SystemMessage(
                        messageStanzaIdOriginal,
                        mucActualSend.uid,
                        6
                    )
                }
            } else if (groupPacketExtension != null) {
                val action = groupPacketExtension.getAction()
                val users = groupPacketExtension.getUsers()
                val numberOfUsers = users.size
                // Each listed user is replaced in place by its stored copy, so the system message
                // and onGroupUpdate both see database rows.
                for (i in 0 until numberOfUsers) {
                    val user = users[i]
                    users[i] = messageRepository.insertUserAsync(user)
                }

                // INVITE creates type 4 listing the invited users. LEAVE creates type 5. Both
                // require the group to exist in the database and the real sender to be known, and
                // onGroupUpdate runs for every action afterwards.
                if (action == GroupPacketExtension.GroupAction.INVITE) {
                    Logger2.debug("Create SystemMessage - INVITE")
                    if (messageRepository.isGroupExistsAsync(
                            fromOrToUserExtension,
                            server
                        )
                        && mucActualSend != null
                    ) {
                        Logger2.debug("Create SystemMessage - 1")
                        systemMessage =
                            messageStanzaIdOriginal?.let {
                                SystemMessage(
                                    it,
                                    mucActualSend.uid,
                                    4,
                                    users
                                )
                            }
                    }
                } else if (action == GroupPacketExtension.GroupAction.LEAVE) {
                    Logger2.debug("Create SystemMessage - LEAVE")
                    if (messageRepository.isGroupExistsAsync(
                            fromOrToUserExtension,
                            server
                        )
                    ) {
                        Logger2.debug("Create SystemMessage - 1")

                        if (group != null && mucActualSend != null) {
                            systemMessage = messageStanzaIdOriginal?.let {
                                SystemMessage(
                                    it,
                                    mucActualSend.uid,
                                    5
                                )
                            }
                        }
                    }
                }
                this.packetExtensionCallback.onGroupUpdate(
                    context,
                    xmppConnection,
                    message,
                    groupPacketExtension,
                    fromOrToUserExtension,
                    unread,
                    mucActualSenderLocalPart , server, mucActualServer
                )
            } else if (viewConversationExtension != null) {



                Logger2.debug( "viewConversationPacketExtension")
                val domainTarget = viewConversationExtension.getTarget()
                val domainTargetStripped = AddressUtils.parseDomain(domainTarget)
                // Only the domain of the target is mapped to a conference server name. The
                // extension itself still carries the full target.
                val domainTargetName = DomainManager.Companion.getDomainNameForConference(context, domainTargetStripped)
                Logger2.debug(
                    "got viewConversationPacketExtension, target:%s domainTarget:%s, domainTargetName:%s",
                    domainTarget, domainTargetStripped, domainTargetName)
                packetExtensionCallback.onViewConversation(
                    context, domainTargetName, viewConversationExtension
                )
            } else if (readConversationExtension != null
                && (readConversationExtension.getTarget() == currentUserName || isGroup)
            ) {
                // Only update conversation if we are the target or group
                Logger2.debug(
                    "got readConversationPacketExtension, isGroup:%s server:%s, mucActualSenderLocalPart:%s, fromOrToUserExtension:%s",
                    isGroup, server, mucActualSenderLocalPart, fromOrToUserExtension)
                // Groups report the member who read the conversation. Direct chats only pass the
                // conversation, because the reader is the partner or the own account.
                val lastReadMsgId = readConversationExtension.getLastMsgId()

                if (isGroup) {
                    // Groups
                    packetExtensionCallback.onGroupReadConversation(
                        context, mucActualSend, conversationDetails, lastReadMsgId
                    )
                } else {
                    // 1 on 1
                    packetExtensionCallback.onReadConversation(
                        context, conversationDetails, lastReadMsgId
                    )
                }
            } else if (commandExtension != null && commandExtension.getType() == CommandExtension.CommandType.UPDATE_GROUP) {


                // Asks for the group to be refreshed by its localpart and server and stores
                // nothing itself.
                packetExtensionCallback.onGroupUpdateRequest(
                    context, fromOrToUserExtension,  server
                )
            }


            //          Only save messages when it has information
            val replyTo = if (replyToExtension != null) replyToExtension.getReplyToId() else ""


            // Both users are null only when the insert above returned null, or for a serverAck
            // stanza, which never gets this far.
            if (sender == null && mucActualSend == null) {
                Logger2.error("Invalid state. fromOrToUserExtension = %s", fromOrToUserExtension)
            } else if (hasContent(
                    messageBody, attachmentExtension, systemMessage,
                    locationExtension
                )
            ) {
                Logger2.debug(
                    "Message needs to be saved in DB. %s",
                    messageStanzaIdOriginal
                )
                // group!! holds because a group conversation is only created when the group row
                // was found. mucActualSend!! holds because the check above guarantees that at
                // least one user is set.
                val newMessage = Message(
                    messageStanzaIdOriginal,
                    conversation.uid,
                    unreadDate,
                    messageBody,
                    messageState,
                    replyTo,
                    unread,
                    isRead,
                    sender?.uid ?: mucActualSend!!.uid,
                    if (isGroup) group!!.isExternalPartyGroupChat else isSMS
                )
                val imMessageDetails = MessageDetails(newMessage, sender ?: mucActualSend!!)
                // The same MessageDetails object collects the system message, location and
                // attachment below, and it is what the notification bundle serializes.
                pendingMessages.add(imMessageDetails.message)


                systemMessage?.also { all ->
                    imMessageDetails.systemMessage = all
                    systemMessages.add(all)
                }

                // The location and attachment rows take the message's stanza id so that the batch
                // insert can relate them to it.
                locationExtension?.let {
                    val location: Location = it.toLocation(messageStanzaIdOriginal)
                    imMessageDetails.location = location
                    locations.add(location)
                }

                attachmentExtension?.let {
                    val attachment: Attachment = it.toAttachment(messageStanzaIdOriginal)
                    imMessageDetails.attachment = attachment
                    attachments.add(attachment)
                    otherDetails.add(imMessageDetails)
                }

                // Without an unread extension the tone plays. With one, it plays only when
                // withTone equals the string 1.
                val tone = unreadExtension == null || unreadExtension.getValue("withTone") == "1"
                // A bundle is queued only for an incoming, unread message that no system branch
                // silenced. Example: an archived copy has isRead true and notify false, so it gets
                // none.
                if (unread && !isRead && notify) {
                    val bundle = Bundle()
                    bundle.putSerializable("conversationDetails", conversationDetails)
                    bundle.putSerializable("messageDetails", imMessageDetails)
                    bundle.putBoolean("withTone", tone)
                    bundles.add(bundle)
                }
            } else {
                Logger2.debug(
                    "Message don't need to be save in DB but will try to save message to sync from. " +
                            messageStanzaIdOriginal
                )
            }
        } else {
            Logger2.error(
                "Conversation is null. Illegal state. isGroup = "
                        + isGroup
                        + ", Group = " + group
                        + ", User = " + sender
                        + ", fromOrToUserExtension = " + fromOrToUserExtension
            )
        }
    }

    /**
     * Check if message should be ignored.
     */
    private fun shouldIgnoreMessage(
        message: XMPPMessage,
        conversation: Conversation,
        unreadDate: Date
    ): Boolean {

        // Recomputed from the raw stanza. A kicked notice or a view-conversation target that
        // handleMessage treated as a group is still judged here by the stanza type.
        val isGroup = message.type == XMPPMessage.Type.groupchat

        // Passing null makes the blocked-sender lookup use the stanza's bare from, never the
        // recipient named in an outgoing marker.
        val fromOrToUser = resolveSenderJid(null, message)

        val from = message.from?.toString() ?: ""

        val fullJid = Messaging.getInstance().getFullJid(context)

        val bareJid = getSelfBareJid(context)

        val mucActualSender = if (isGroup) AddressUtils.parseResource(message.from.toString()) else ""
        val mucActualSenderBareJid = if (isGroup) AddressUtils.parseBareJid(mucActualSender) else ""

        // Unlike handleMessage, this does not filter the outgoing marker by isFromOwnAccount.
        val outgoingExtension =
            findExtension<OutgoingExtension>(message, "outgoing")
        val crossSiteExtension =
            findExtension<CrossSiteExtension>(message, CrossSiteExtension.elementName())
        val groupPacketExtension =
            findExtension<GroupPacketExtension>(message, "group")
        val kickExtension =
            findExtension<KickExtension>(message, "kick")

        val archviveExtension =
            findExtension<ArchiveExtension>(message, ArchiveExtension.elementName())
        val unArchviveExtension =
            findExtension<UnarchiveExtension>(message, UnarchiveExtension.elementName())
        val titleExtension =
            findExtension<TitleExtension>(message, "title")
        val mucExtension =
            findExtension<MUCExtension>(message, "muc")
        val blockExtension =
            findExtension<BlockExtension>(message, "block")
        val deliveryReceiptExtension =
            message.getExtension("received", "urn:xmpp:receipts") as DeliveryReceipt?

        var delayExtension = message.getExtension("x", "jabber:x:delay") as DelayInformation?
        if (delayExtension == null) {
            delayExtension = message.getExtension("delay", "urn:xmpp:delay") as DelayInformation?
        }

        val shouldProcessGroupChatFromSameDevice: Boolean
        val shouldIgnoreBecauseOutgoingMucAndIsFromSameDevice: Boolean
        val shouldIgnoreBecauseCrossSite: Boolean
        var fromSameDevice: Boolean
        val shouldIgnoreBecauseBlockedAndUnsupportedExtension: Boolean

//          Check and ignore if message should be ignored !!!!
        fromSameDevice = if (isGroup) {
            (mucActualSenderBareJid == bareJid) && (mucActualSender == fullJid)
        } else {
            from == fullJid
        }
        Logger2.debug("fromSameDevice: $fromSameDevice")

        // Update default value of ignore
        var shouldIgnore = false
        // Reads message.stanzaId after resolveStanzaId, so a self-copy given the DUPLICATE- prefix
        // is checked under its new id. A stanza without any id ends here as ignored.
        message.stanzaId?.also { all ->

        messageRepository.isMessageExistsAsync(all).also { messageExists ->
                shouldIgnore = messageExists

                if (shouldIgnore) {
                    Logger2.debug(
                        "Ignoring because message with id: "
                                + message.stanzaId + " already exists"
                    )
                }
            }
        } ?: run {
            Logger2.debug("Ignoring because message with empty stanza id")
            return true
        }
        // Room stanzas that carry a subject, and every delayed stanza, are dropped in addition to
        // already stored ids.
        shouldIgnore = (shouldIgnore || isGroup && message.subject != null
                || delayExtension != null)

        if (shouldIgnore) {
            Logger2.debug(
                ("Ignoring because !hasAccountInfo() = "
                        + (!Messaging.getInstance().isLoggedIn(context))
                        + ", isGroupChat && message.getSubject() != null "
                        + (isGroup && message.subject != null)
                        + ", delayExtension != null = " + (delayExtension != null)
                        + ", deliveryReceiptExtension != null = " + (deliveryReceiptExtension != null))
            )
        }

        // Group stanzas echoed to the device that sent them are kept only for group, kick or title
        // updates, or when skipSaving is set.
        shouldProcessGroupChatFromSameDevice = (groupPacketExtension != null
                || kickExtension != null || titleExtension != null || skipSaving)
        if (isGroup && fromSameDevice) {
            shouldIgnore = shouldIgnore || !shouldProcessGroupChatFromSameDevice

            if (shouldIgnore) {
                Logger2.debug(
                    "Ignoring because !shouldProcessGroupChatFromSameDevice = "
                            + !shouldProcessGroupChatFromSameDevice
                )
            }
        }

        // Example: an outgoing copy sent from this same device is dropped unless skipSaving is
        // set, because the sending side already has the message.
        shouldIgnoreBecauseOutgoingMucAndIsFromSameDevice = fromSameDevice && !skipSaving
        if (outgoingExtension != null || mucExtension != null) {
            shouldIgnore = shouldIgnore || shouldIgnoreBecauseOutgoingMucAndIsFromSameDevice

            if (shouldIgnore) {
                Logger2.debug(
                    "ignoring because msgId was sent from same device and outgoing or muc extension is null"
                )
            }
        }

        crossSiteExtension?.let {
            val domainTarget = crossSiteExtension.getDomain()
            // A cross-site stanza whose domain maps to no known conference server is dropped,
            // because handleMessage could not readdress it.
            val domainTargetName = DomainManager.Companion.getConferenceDomain(context, domainTarget)
            if (domainTargetName == "") {
                shouldIgnoreBecauseCrossSite = true
                shouldIgnore = shouldIgnore || shouldIgnoreBecauseCrossSite
                Logger2.debug("Ignoring this crosssite packet since we cannot find server name. msgId = " + message.stanzaId)
            }
        }

        val shouldIgnoreBecauseFromBlockedSender = MessageInfoPrefs.isBlocked(context, AddressUtils.parseLocalpart(fromOrToUser))

        if (shouldIgnoreBecauseFromBlockedSender) {
            Logger2.debug(
                "Ignoring because we should block sender. hasAccountInfo = "
                        + Messaging.getInstance().isLoggedIn(context)
                        + ",isFromBlockedSender = "
                        + MessageInfoPrefs.isBlocked(context, AddressUtils.parseLocalpart(fromOrToUser))
            )
        }

        // This is false only when outgoing, muc and block extensions are all present. Only then
        // can a stanza from a blocked localpart get through; in every other case it is ignored.
        val cantConfirmMessageIsFromBlockedSender = !(outgoingExtension != null
                && mucExtension != null && blockExtension != null)

        if (shouldIgnoreBecauseFromBlockedSender && cantConfirmMessageIsFromBlockedSender) {
            Logger2.debug(
                "Ignoring because message can be blocked. outgoingPacketExtension == null = "
                        + (outgoingExtension == null) + ", mucExtension == null = "
                        + (mucExtension == null)
                        + ", blockExtension == null = "
                        + (blockExtension == null)
            )
        }

        shouldIgnoreBecauseBlockedAndUnsupportedExtension = shouldIgnoreBecauseFromBlockedSender && cantConfirmMessageIsFromBlockedSender
        val shouldBlockSender = shouldIgnoreBecauseFromBlockedSender
                && shouldIgnoreBecauseBlockedAndUnsupportedExtension
        shouldIgnore = shouldIgnore || shouldBlockSender

        // if delete by user, and message is before deleteTime, ignore
        if (conversation.isDeletedByUser) {
            val messageBeforeDeleteDate = unreadDate.before(conversation.deletionDateTime)
            shouldIgnore = shouldIgnore || messageBeforeDeleteDate
        }

        // An archive or unarchive stanza whose system message is already stored is dropped, so a
        // replayed stanza does not archive or unarchive again.
        if (archviveExtension != null || unArchviveExtension != null) {
            Logger2.debug(
                "shouldIgnore : $shouldIgnore"
            )
            Logger2.debug("If conversation has been archive by user, ignore messages from before archiveDateTime")
            message.stanzaId?.also { all ->

            val messageExists = messageRepository.isSystemMessageExistsAsync(all)
                Logger2.debug(
                    "messageExists : $messageExists"
                )

                shouldIgnore = shouldIgnore || messageExists

            }
            Logger2.debug(
                "shouldIgnore : $shouldIgnore"
            )
        }


        return shouldIgnore
    }

    private fun releaseWakeLock() {
        // Setting the field to null makes a second release a no-op. It also means the lock is held
        // for only one run of this instance.
        wakeLock?.also { all ->
            all.release()
            wakeLock = null
        }
    }

    private fun acquireWakeLock() {
        wakeLock?.also { all -> all.acquire() }
    }

    /**
     * Handles messages. Run task in background.
     */
    override fun doInBackground(vararg params: Void?): Boolean {
        // The lock keeps the CPU awake for the whole batch. The finally block releases it even
        // when handleMessage throws, for example when findExtension rethrows.
        acquireWakeLock()
        try {

        Logger2.debug(">>>>>>Handling " + packets!!.size + " messages")

        packets.also { all ->

            if (!CollectionUtils.isEmpty(all)) {
                // Packets are handled in list order. An exception in one stops the remaining ones
                // and skips the return value.
                all.forEach { arg ->
                    Logger2.debug("handling message: " + arg.toXML(null))
                    handleMessage(arg)
                }
            }
        }

        } finally {
            releaseWakeLock()
        }

        // Reports whether the list was non-empty, not whether anything was stored.
        return packets?.isNotEmpty() ?: false
    }


    /**
     * Start running Task.
     */
    fun startTask() {

        execute()
    }

    /**
     * Sets the two flags after the primary constructor and init block have run. They are first
     * read in doInBackground and onPostExecute, so setting them late has no effect on
     * construction.
     */
    constructor(
        context: Context, packets: List<XMPPMessage>?,
        skipSaving: Boolean, packetExtensionCallback: PacketExtensionCallback,
        responseCallback: ResponseCallback, isSync: Boolean
    ) : this(
        context, packets, packetExtensionCallback,
        responseCallback
    ) {

        this.skipSaving = skipSaving
        this.isSync = isSync


    }

    /**
     * Refreshes the avatar of the partner of a one to one chat.
     *
     * @param isGroupChat message is whether a group chat or not
     * @param server server domain
     * @param sender local part of the sender
     * @param id jid of the sender, used for its domain
     */
    private fun dismissNotification(
        isGroupChat: Boolean, server: String,
        sender: String, id: String
    ) {
        // Only one-to-one chats refresh an avatar. Example: sender bob with id bob@remote, when
        // domains are configured and the server is not local, fetches for bob@remote; otherwise it
        // fetches for the bare localpart bob.
        if (!isGroupChat) {
            var senderXmpp = sender
            if (DomainManager.Companion.hasDomains(context)
                && !DomainManager.Companion.isLocalDomain(context, server)
                )
                senderXmpp = sender + "@" + AddressUtils.parseDomain(id)

            AvatarLoader.fetchAvatar(context, senderXmpp, null)
        }
    }

    private inline fun <reified T : ExtensionElement> findExtension(
        message: XMPPMessage,
        name: String
    ): T? {
        try {
            // Looks only in the custom namespace. Any exception from the lookup is logged with the
            // stanza id and rethrown, which ends the whole batch in doInBackground.
            message.getExtension<T>(name, "http://www.welsanor.com/im")?.also { all -> return all }
        } catch (e: Exception) {
            Logger2.debug("getting extension of $name: $message")
            Logger2.debug("${message.stanzaId} receives a crash. ${e.message}")
            throw e
        }

        return null
    }

    /**
     * Resolve sender of the message.
     */
    private fun <E : XMPPMessage?> resolveSenderJid(outgoingExtension: OutgoingExtension?, message: E): String {
        var senderJid = ""
        if (outgoingExtension != null) {
            // For an own outgoing copy the counterpart is the recipient named in the extension.
            // Otherwise it is the sender's bare JID, or an empty string when the stanza has no
            // from. message must not be null.
            senderJid = outgoingExtension.to
        } else if (message!!.from != null) {
            senderJid = AddressUtils.parseBareJid(message.from.toString())
        }
        return senderJid
    }

    /**
     * Get jid of the current user.
     */
    private fun getSelfBareJid(context: Context): String {
        return Messaging.getInstance().getBareJid(context)
    }

    /**
     * Whether the message was sent by the current user's own account.
     */
    private fun isFromOwnAccount(message: XMPPMessage): Boolean {
        // A stanza without a from counts as coming from the own account, as RFC 6120 treats such
        // stanzas from the server. For room stanzas the real sender is read from the resource.
        val from = message.from?.toString() ?: return true
        val senderBareJid = if (message.type == XMPPMessage.Type.groupchat) {
            AddressUtils.parseBareJid(AddressUtils.parseResource(from))
        } else {
            AddressUtils.parseBareJid(from)
        }
        return senderBareJid == getSelfBareJid(context)
    }

    /**
     * Resolve server name form muc and xmpp address.
     */
    private fun resolveServerName(isGroupChat: Boolean, jid: String): String {
        var server = DomainManager.Companion.getDomainNameForConference(context, AddressUtils.parseDomain(jid))
        if (!isGroupChat && !AddressUtils.parseDomain(jid)
                .contains("conference")
        ) {
            return server
        }

        //MUC
        server = AddressUtils.parseDomain(jid)
        server = DomainManager.Companion.getDomainNameForDomain(context, server)
        return server
    }

    /**
     * Determines if the message is read or unread.
     */
    private fun <E : XMPPMessage?> isMessageRead(message: E, outgoingExtension: OutgoingExtension?): Boolean {
        val unreadExtension = message!!.getExtension(
            "unread",
            "http://www.welsanor.com/im"
        ) as DefaultExtensionElement?
        var isRead = false
        // An own outgoing copy is always read. Otherwise the unread extension's isRead value must
        // equal true ignoring case, so a missing or other value leaves the message unread.
        if (outgoingExtension != null || unreadExtension != null && unreadExtension.getValue("isRead")
                .toBoolean()
        ) {
            isRead = true
        }
        Logger2.debug("isRead: $isRead")

        return isRead
    }

    companion object {
        @JvmField
        val TAG: String = XmppMessageTask::class.java.simpleName
    }

    init {

        // Stores the batch given to the primary constructor, which doInBackground iterates once.
        this.packets = packets
    }
}
