/*
 * Bundles a message with its sender and any optional reply, attachment, location or system
 * message, and picks the text to display. System message text takes priority over attachment text,
 * and either one falls back to the raw body when it is null.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import java.io.Serializable

data class MessageDetails(var message: Message,
                          var replyMessage: Message?,
                          var attachment: Attachment?,
                          var location: Location?,
                          var systemMessage: SystemMessage?,
                          var user: User) : Serializable {

    /**
     * Leaves all optional parts null, so isTextMessage returns true.
     */
    constructor(message: Message,
                user: User) : this(message, null, null, null, null, user)

    /**
     * The display body may be replaced by attachment text or system message text.
     */
    fun getDisplayBody(context: Context) = if (systemMessage != null) {
        val systemMsgText = systemMessage!!.display(context)
        systemMsgText ?: message.body
    } else if (attachment != null) {
        val attachmentText = attachment!!.getAttachmentDisplayText(context)
        attachmentText ?: message.body
    } else {
        message.body
    }

    /**
     * replyMessage is not checked, so a reply with no other parts still counts as text.
     */
    fun isTextMessage() = location == null && systemMessage == null && attachment == null

    override fun toString(): String {
        return "MessageDetails(message = $message, replyMessage = $replyMessage, attachment = $attachment, " +
                "location = $location, systemMessage = $systemMessage, user = $user)"
    }
}
