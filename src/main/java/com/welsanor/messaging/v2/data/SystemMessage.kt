/*
 * Holds one serializable system event of a conversation, keyed by message id, the acting user's
 * uid and an integer type code from the companion constants. The secondary constructors feed the
 * primary one, and the list form packs the users' uids into one comma-separated string. display
 * builds user-facing text on demand from a resource chosen by type, resolving users through
 * MessageRepository.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.io.Serializable

data class SystemMessage(
    var inMessageId: String = "",
    var userInvolvedUid: Long = 0,
    var type: Int = 0,
    var usersInvolvedUid: String = "",
    var oldDisplay: String = "",
    var details: String = "") : Serializable {

    /**
     * Type codes stored in type; display picks its text by these values, and any other value
     * yields the fixed error text.
     */
    companion object {
        const val MUC_KICK = 0
        const val MUC_LEAVE = 1
        const val MUC_JOIN = 2
        const val TITLE_CHANGED = 3
        const val GROUP_INVITE = 4
        const val GROUP_LEAVE = 5
        const val AVATAR_CHANGED = 6
        const val ARCHIVE = 7
        const val UNARCHIVE = 8
    }

    constructor(messageId: String, userInvolvedUid: Long, type: Int) : this(
            inMessageId = messageId,
            userInvolvedUid = userInvolvedUid,
            type = type,
            usersInvolvedUid = "",
            oldDisplay = "",
            details = "")

    constructor(messageId: String, userInvolvedUid: Long, type: Int, details: String) : this(
            inMessageId = messageId,
            userInvolvedUid = userInvolvedUid,
            type = type,
            usersInvolvedUid = "",
            oldDisplay = "",
            details = details)

    /**
     * Delegates to the list constructor with empty details.
     */
    constructor(messageId: String, userInvolvedUid: Long, type: Int, usersInvolved: List<User>) : this(
            messageId,
            userInvolvedUid,
            type,
            "",
            usersInvolved)

    constructor(messageId: String, userInvolvedUid: Long, type: Int, details: String, usersInvolved: List<User>) : this(
            inMessageId = messageId,
            userInvolvedUid = userInvolvedUid,
            type = type,
            usersInvolvedUid = "",
            oldDisplay = "",
            details = details) {
        // Appends each uid to the empty field with commas only between entries, so users with uids
        // 4 and 9 give "4,9" and an empty list leaves the field empty.
        for ((index, user) in usersInvolved.withIndex()) {
            if (index != 0) usersInvolvedUid += ","
            usersInvolvedUid += user.uid
        }
    }

    fun display(context: Context): String {
        // A non-empty oldDisplay wins over the type, so no lookup or formatting happens.
        if (oldDisplay.isNotEmpty()) return oldDisplay

        // When the repository finds no user, this falls back to a User built from the uid alone,
        // whose id and names are empty, so its display name comes from getName's fallback paths.
        val actor = MessageRepository.getInstance(context).getUserAsyncByUid(userInvolvedUid) ?: User(userInvolvedUid)

        return when (type) {
            MUC_KICK -> context.getString(R.string.system_message_kick_others, actor.getDisplayName(context))
            MUC_LEAVE -> context.getString(R.string.system_message_muc_leave_others, actor.getDisplayName(context))
            MUC_JOIN -> context.getString(R.string.system_message_muc_join_others, actor.getDisplayName(context))
            // Group leave reuses the same resource as MUC_LEAVE.
            GROUP_LEAVE -> context.getString(R.string.system_message_muc_leave_others, actor.getDisplayName(context))
            AVATAR_CHANGED -> "${actor.getDisplayName(context)} ${context.getString(R.string.group_avatar_system_message)}"
            // Archive events render as an empty string.
            ARCHIVE, UNARCHIVE -> ""
            TITLE_CHANGED -> context.getString(R.string.title_change_system_message, actor.getDisplayName(context), details)
            GROUP_INVITE -> {
                var invited = ""
                // Expects the comma-joined form built in the list constructor; an empty field
                // splits into one blank entry, which is skipped.
                val usersInvolved = usersInvolvedUid.split(",").filter { it.isNotEmpty() }
                for ((index, uid) in usersInvolved.withIndex()) {
                    // toLong throws NumberFormatException on any entry that is not a decimal long.
                    val uidLong = uid.toLong()
                    if (index != 0) invited += ", "
                    invited += (MessageRepository.getInstance(context).getUserAsyncByUid(uidLong)
                            ?: User(uidLong)).getDisplayName(context)
                }
                context.getString(R.string.added, actor.getDisplayName(context), invited)
            }
            else -> {
                "Error system message"
            }
        }
    }

    /**
     * oldDisplay is left out of this text.
     */
    override fun toString(): String {
        return "SystemMessage(" +
                "inMsgId = $inMessageId, " +
                "type = $type, " +
                "userInvolvedUid = $userInvolvedUid, " +
                "usersInvolvedUid = $usersInvolvedUid, " +
                "details = $details)"
    }
}
