package unnamed

import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The actions of the options shown on a long-pressed message.
 */
interface MessageOptionsListener {
    fun onReplyMessage(details: MessageDetails?)
    fun onCopy(content: String)
    fun onForward(msgId: String)
    fun onShare(bean: MessageDetails)
    fun onSaveAttachment(details: MessageDetails)
    fun onResend(bean: MessageDetails)
    fun onRemoveMessage(id: String)
    fun onShowGroupStatus(bean: MessageDetails)
}
