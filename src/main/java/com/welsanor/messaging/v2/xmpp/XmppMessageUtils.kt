/*
 * Builds and sends XMPP stanzas over a shared connection: text and location messages to contacts
 * or group rooms, archive and unarchive requests, and view and read markers, plus a last-activity
 * query. The companion hands out an instance built from a Context, and its connection helper is
 * fetched once at construction. Every send ends in sendMessage, which moves the call onto the IO
 * dispatcher and goes through the connection helper. Text and location sends finish by calling
 * sendViewAndReadExtension with the same message id, which marks the conversation up to the
 * message just sent. In one-to-one chats two stanzas go out: one to the contact, and a copy
 * addressed to the own bare JID that carries an OutgoingExtension naming the contact.
 */
package com.welsanor.messaging.v2.xmpp

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.util.XmppConnectionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import unnamed.ArchiveExtension
import org.jxmpp.jid.impl.JidCreate
import unnamed.LocationExtension
import unnamed.Logger2
import unnamed.OutgoingExtension
import unnamed.PermissionChecker
import unnamed.ReadConversationExtension
import unnamed.ReplyToExtension
import unnamed.SingletonHolder
import unnamed.UnarchiveExtension
import unnamed.ViewConversationExtension

class XmppMessageUtils(val context: Context) {

    companion object: SingletonHolder<XmppMessageUtils, Context>(::XmppMessageUtils)

    private var connectionUtils:XmppConnectionUtils? = null

    init {
        // Set only here, so every method uses the connection helper resolved when the instance was
        // built; while it is null, sends do nothing.
        connectionUtils = XmppConnectionUtils.getInstance(context)
    }

    /**
     * Runs the query on the IO dispatcher because the request waits on the network; the JID string
     * is parsed by JidCreate.from, which can throw on malformed input.
     */
    suspend fun getLastActivity(jid: String): LastActivity  {
        return withContext(Dispatchers.IO){
            val lastActivityManager = LastActivityManager.getInstanceFor(connectionUtils?.getConnection())
            lastActivityManager.getLastActivity(JidCreate.from(jid))
        }
    }

    fun getMessageType(group: Boolean): Message.Type {
        return if (group) Message.Type.groupchat else Message.Type.chat
    }

    /**
     * Always appends a domain, even if target already has one, so callers such as archiveMessage
     * check for "@" first. Example: "alice" with isGroup false becomes "alice@" plus the host for
     * serverName; a group uses the conference domain instead.
     */
    fun buildJid(target: String, serverName: String, isGroup: Boolean): String {
        return if (isGroup) target + "@" + DomainManager.Companion.getConferenceDomain(context, serverName) + "" else target + "@" + DomainManager.getHostForServer(context, serverName) + ""
    }

    /**
     * The request goes to the own bare JID as a normal stanza; the conversation it concerns
     * travels only inside ArchiveExtension.
     */
    suspend fun archiveMessage(context: Context, target: String, serverName: String, isGroup: Boolean) {
        var target = target
        if (!target.contains("@")) {
            target = buildJid(target, serverName, isGroup)
        }
        val msgId = Messaging.getInstance().generateMessageId(context)
        val fullJid = Messaging.getInstance().getBareJid(this.context)
        // The !! throws if no bare JID is available, before anything is sent.
        val message = Message(JidCreate.from(fullJid!!), Message.Type.normal)
        message.stanzaId = msgId
        val archiveMsgExt = ArchiveExtension(target)
        message.addExtension(archiveMsgExt)

        Logger2.debug("Archive Msg Id: $target")
        Logger2.debug("Archive Msg: $message")
        Logger2.debug("Archive Msg body: " + message.body)

        sendMessage(message, null)
    }

    /**
     * Returns null without sending when the connection helper is null; chat is passed through, so
     * a room can be used for group messages.
     */
    suspend fun sendMessage(message: Message, chat: MultiUserChat?): Unit? {
        return withContext(Dispatchers.IO){
            connectionUtils?.sendMessage(message, chat)
        }
    }

    suspend fun sendTextMessage(to: String, msgId: String?, serverName: String, body: String, isGroup: Boolean, replyToId: String?) {
        val fullJid = Messaging.getInstance().getBareJid(context)
        val toWithDomain = buildJid(to, serverName, isGroup)
        Logger2.info("toWithDomain: $toWithDomain")
        val privateMessage: Message
        // Uses the same mapping as getMessageType.
        val type = if (isGroup) Message.Type.groupchat else Message.Type.chat
        val groupMsg = Message(JidCreate.from(toWithDomain), type)
        groupMsg.body = body
        groupMsg.stanzaId = msgId
        if (isGroup) {
            // Only group messages set an explicit sender, the full JID rather than the bare one.
            groupMsg.from = (JidCreate.from(Messaging.getInstance().getFullJid(context)))
        }
        if (!replyToId.isNullOrEmpty()) {
            groupMsg.addExtension(ReplyToExtension(replyToId))
        }

        // Group messages ask for a delivery receipt only when receipts are enabled; private
        // messages always ask.
        if (isGroup) {
            val timeBefore = System.currentTimeMillis()
            if (PermissionChecker.isReceiptEnabled(context)) {
                DeliveryReceiptRequest.addTo(groupMsg)
            }

            // The room is resolved from the bare target through DomainManager.buildJid, not from
            // toWithDomain.
            val groupChat = Messaging.getInstance().getMultiUserChat2(this.context, DomainManager.buildJid(this.context, to, serverName))
            sendMessage(groupMsg, groupChat)

            val timeAfter = System.currentTimeMillis()
            Logger2.info("group time: " + (timeAfter - timeBefore))
        } else {
            val timeBefore = System.currentTimeMillis()
            // The copy is addressed to the own account and shares the contact message's stanza id,
            // so both refer to the same message.
            privateMessage = Message(JidCreate.from(fullJid!!), Message.Type.chat)
            privateMessage.stanzaId = msgId

            privateMessage.body = body
            privateMessage.addExtension(OutgoingExtension(toWithDomain))
            if (!replyToId.isNullOrEmpty()) {
                privateMessage.addExtension(ReplyToExtension(replyToId))
            }

            DeliveryReceiptRequest.addTo(groupMsg)
            // The contact gets the message first; the own copy follows.
            sendMessage(groupMsg, null) //send to contact
            sendMessage(privateMessage, null) //archive message

            val timeAfter = System.currentTimeMillis()
            Logger2.info("private time: " + (timeAfter - timeBefore))
        }

        // Without an id there is nothing to mark as viewed or read; the bare target is passed on
        // because sendViewAndReadExtension completes it itself.
        if(msgId == null) return
        sendViewAndReadExtension(context, to, serverName, msgId, isGroup)
        // use msgId as the VIEW/READ msgId
    }

    /**
     * Mirrors archiveMessage, with UnarchiveExtension in place of ArchiveExtension.
     */
    suspend fun unarchiveMessage(context: Context, target: String, serverName: String, isGroup: Boolean) {
        var target = target
        if (!target.contains("@")) {
            target = buildJid(target, serverName, isGroup)
        }

        val msgId = Messaging.getInstance().generateMessageId(context)
        val fullJid = Messaging.getInstance().getBareJid(this.context)
        val message = Message(JidCreate.from(fullJid!!), Message.Type.normal)
        message.stanzaId = msgId
        val removeArchiveMsgExt = UnarchiveExtension(target)
        message.addExtension(removeArchiveMsgExt)

        Logger2.debug("Archive Msg Id: $target")
        Logger2.debug("UnArchive Msg: $message")
        Logger2.debug("UnArchive Msg body: " + message.body)

        sendMessage(message, null)
    }

    suspend fun sendViewAndReadExtension(context: Context, targetId: String, serverName: String, msgId: String?, isGroup: Boolean) {
        if (msgId == null) {
            Logger2.debug("sendViewConversationPacketExtension lastMessageItem is null or its id is, lastMessageItem:$msgId")
            return
        }

        // Both markers name the full conversation JID and the message id the conversation is
        // marked up to.
        val toWithDomain = buildJid(targetId, serverName, isGroup)
        val viewConversationPacketExt = ViewConversationExtension(toWithDomain, msgId, isGroup)
        // Each marker has its own try block, so a failure building or sending the view marker
        // still lets the read marker go out.
        try {
            val fullJid = Messaging.getInstance().getBareJid(context)
            val viewMessage = Message(JidCreate.from(fullJid), Message.Type.normal)
            viewMessage.addExtension(viewConversationPacketExt)
            viewMessage.stanzaId = Messaging.getInstance().generateMessageId(context)
            sendMessage(viewMessage, null)
        } catch (e: Exception) {
            Logger2.error(e)
        }

        val readConversationPacketExt = ReadConversationExtension(toWithDomain, msgId, isGroup)
        var type = Message.Type.chat
        // A group read marker is typed groupchat only when receipts are enabled; with receipts off
        // it goes as chat even for a group.
        if (PermissionChecker.isReceiptEnabled(context) && isGroup) { //isGroup chat
            type = Message.Type.groupchat
        }

        try {
            val toWithDomainJid = JidCreate.from(toWithDomain)
            val message = Message(toWithDomainJid, type)
            message.addExtension(readConversationPacketExt)
            message.stanzaId = Messaging.getInstance().generateMessageId(context)
            sendMessage(message, null)
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }

    /**
     * Returns at once; the markers are sent on GlobalScope, so nothing waits for them or sees
     * their errors.
     */
    fun sendViewAndReadExtensionAsync(context: Context, targetId: String, serverName: String, msgId: String, isGroup: Boolean) {
        GlobalScope.launch {
            sendViewAndReadExtension(context, targetId, serverName, msgId, isGroup)
        }
    }

    /**
     * The message of an uploaded attachment went out: it is marked sent, and the conversation is
     * marked viewed and read up to it, as after a text message.
     */
    fun onAttachmentSent(context: Context, target: String, serverName: String, msgId: String, isGroup: Boolean) {
        MessageRepository.getInstance(context).launchUpdateMessageState(msgId, MessageState.Sent.value)
        sendViewAndReadExtensionAsync(context, target, serverName, msgId, isGroup)
    }

    suspend fun shareLocation(context: Context, msgId: String?, to: String, isGroup: Boolean, locationExtension: LocationExtension, serverName: String, replyToId: String?) {
        // check feature permission: a feature is off only when the application's flags say so
        if (Messaging.getInstance().application.featureFlags["Location"] == false) {
            // Only an explicit false blocks the feature; a missing flag lets the location go out.
            return
        }

        val fullJid = Messaging.getInstance().getBareJid(this.context)

        // Unlike sendTextMessage, the address comes from DomainManager directly: buildJid for
        // groups, buildJidWithHost for contacts.
        val to_with_domain: String
        if (isGroup) {
            to_with_domain = DomainManager.buildJid(context, to, serverName)
        } else {
            to_with_domain = DomainManager.buildJidWithHost(context, to, serverName)
        }

        val type = getMessageType(isGroup)
        val replyToExtension: ReplyToExtension?
        if (replyToId.isNullOrEmpty()) {
            replyToExtension = null
        } else {
            replyToExtension = ReplyToExtension(replyToId!!)
        }

        //create message
        val locationMsg = Message(JidCreate.from(to_with_domain), type)
        // The body is fixed text; the position travels in locationExtension.
        locationMsg.body = "Location"
        locationMsg.stanzaId = msgId
        locationMsg.addExtension(locationExtension)
        if (replyToExtension != null) {
            locationMsg.addExtension(replyToExtension)
        }

        if (isGroup) {

            locationMsg.from = JidCreate.from(Messaging.getInstance().getFullJid(context))
            if (PermissionChecker.isReceiptEnabled(context)) {
                DeliveryReceiptRequest.addTo(locationMsg)
            }

            // The room comes from Messaging.getConferenceJid on the bare target.
            val conferenceJid = Messaging.getConferenceJid(this.context, to)
            val groupChat = Messaging.getInstance().getMultiUserChat2(this.context, conferenceJid)
            sendMessage(locationMsg, groupChat)
        } else {
            // As with text, contacts always get a receipt request, groups only when receipts are
            // enabled.
            DeliveryReceiptRequest.addTo(locationMsg)

            // two messages: one archived for the own account, one sent to the contact
            val privateMessage = Message(JidCreate.from(fullJid!!), Message.Type.chat)
            // Same stanza id as locationMsg, so the own copy and the contact's message refer to
            // one message.
            privateMessage.stanzaId = msgId
            privateMessage.body = "Location"
            if (replyToExtension != null) {
                privateMessage.addExtension(replyToExtension)
            }
            // The same extension objects are attached to both messages.
            privateMessage.addExtension(locationExtension)

            privateMessage.addExtension(OutgoingExtension(to_with_domain))

            // Here the own copy goes first and the contact message second, the reverse of
            // sendTextMessage.
            sendMessage(privateMessage, null)
            sendMessage(locationMsg, null)
        }

        if (msgId == null) return
        // Marks the conversation as viewed and read up to the shared location, as after a text
        // message.
        sendViewAndReadExtension(this.context, to, serverName, msgId, isGroup)
    }
}
