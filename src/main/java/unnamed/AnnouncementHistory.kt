package unnamed

/**
 * One announcement of the history list (`get/announcement/event/view/list/user/{u}`). [isPending]
 * starts as [acknowledgeRequired] and is cleared once the user has opened it; the acknowledgement
 * is sent only when [acknowledgeRequired]. Announcements carry no alert code or message, so the
 * detail screen shows the sender there.
 */
class AnnouncementHistory(
    var id: String,
    var time: String,
    var title: String,
    var content: String,
    var isRead: Boolean,
    var sender: String,
    val acknowledgeRequired: Boolean,
    var firstName: String,
    var lastName: String
) {
    var isPending: Boolean = acknowledgeRequired
    var alertCode: String = ""
    var alertMessage: String = ""

    fun needsAcknowledge(): Boolean = acknowledgeRequired
}
