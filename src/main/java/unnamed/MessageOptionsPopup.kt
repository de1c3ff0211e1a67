/*
 * Builds a fresh PopupMenu on each show call, adding only the options this message allows, and
 * routes the tapped item's id to the matching MessageOptionsListener method. The popup is anchored
 * to the given view, or to the window's decor view when none is given. The item ids are private
 * constants, read only by the when block in the click listener.
 */
package unnamed

import android.app.Activity
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.welsanor.messaging.R
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The options of a long-pressed message, as a popup over it: reply (not in a group the user has
 * left), copy (text), forward, share (file or location), save (image or video), resend (own failed
 * message), delete, and the delivery info of an own group message.
 */
class MessageOptionsPopup(
    private val activity: Activity,
    private val anchor: View?,
    private val details: MessageDetails,
    private val isGroup: Boolean,
    private val isActiveMember: Boolean,
    private val listener: MessageOptionsListener
) {

    fun show() {
        val popup = PopupMenu(activity, anchor ?: activity.window.decorView)
        val menu = popup.menu
        val message = details.message
        val attachment = details.attachment
        // In a one-to-one chat the user can always send; in a group, only as an active member. For
        // example, isGroup true with isActiveMember false hides both reply and resend.
        val canSend = !isGroup || isActiveMember
        if (canSend) menu.add(Menu.NONE, REPLY, Menu.NONE, R.string.reply)
        if (details.isTextMessage()) menu.add(Menu.NONE, COPY, Menu.NONE, R.string.message_option_copy)
        // System messages cannot be forwarded; every other message can.
        if (details.systemMessage == null) menu.add(Menu.NONE, FORWARD, Menu.NONE, R.string.message_option_forward)
        if (attachment != null || details.location != null) menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.message_option_share)
        if (attachment != null && (attachment.isImage || attachment.isVideo)) menu.add(Menu.NONE, SAVE, Menu.NONE, R.string.save)
        // Resend needs all three conditions: the user can send, the message is outgoing, and its
        // state equals MessageState.Failed's value.
        if (canSend && !message.isIncoming && message.state == MessageState.Failed.value) {
            menu.add(Menu.NONE, RESEND, Menu.NONE, R.string.message_option_resend)
        }
        // Delete is offered for every message.
        menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete)
        if (isGroup && !message.isIncoming) menu.add(Menu.NONE, INFO, Menu.NONE, R.string.message_option_info)
        // Returning true marks each click as handled, including ids that match no branch.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                REPLY -> listener.onReplyMessage(details)
                COPY -> listener.onCopy(message.body)
                FORWARD -> listener.onForward(message.messageId)
                SHARE -> listener.onShare(details)
                SAVE -> listener.onSaveAttachment(details)
                RESEND -> listener.onResend(details)
                DELETE -> listener.onRemoveMessage(message.messageId)
                INFO -> listener.onShowGroupStatus(details)
            }
            true
        }
        popup.show()
    }

    /**
     * The ids run from 1 to 8 in the order the options are added. Because every item uses
     * Menu.NONE as its order, the menu keeps that insertion order.
     */
    private companion object {
        const val REPLY = 1
        const val COPY = 2
        const val FORWARD = 3
        const val SHARE = 4
        const val SAVE = 5
        const val RESEND = 6
        const val DELETE = 7
        const val INFO = 8
    }
}
