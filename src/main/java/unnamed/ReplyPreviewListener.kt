package unnamed

/**
 * What the reply preview above the input reports: a tap on the quoted message, and its closing.
 */
interface ReplyPreviewListener {
    fun onReplyPreviewClicked(replyId: String)
    fun onReplyPreviewClosed()
}
