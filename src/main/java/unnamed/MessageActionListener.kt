package unnamed

import android.view.View

/**
 * What a message row of [MessageListAdapter] reports to its screen: taps on the kinds of
 * content by position, a long press, a tap on a failed message (to send it again) and a tap on the
 * quoted message of a reply.
 */
interface MessageActionListener {
    fun onImageClicked(position: Int)
    fun onVideoClicked(position: Int)
    fun onDocumentClicked(position: Int)
    fun onAttachmentClicked(position: Int)
    fun onAudioClicked(position: Int)
    fun onLocationClicked(position: Int)
    fun onItemLongClick(view: View, position: Int)
    fun onRetryMessage(id: String)
    fun scrollToMessage(replyId: String)
    fun onPermissionRequired(requestCode: Int)
}
