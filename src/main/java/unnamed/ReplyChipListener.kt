package unnamed

/**
 * What the quick-reply chips report: a reply text chosen to be sent, or the wish to edit the list.
 */
interface ReplyChipListener {
    fun onReplySelected(value: String)
    fun onEditReplies()
}
