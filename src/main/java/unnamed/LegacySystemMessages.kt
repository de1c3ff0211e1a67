package unnamed

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.extensions.HotlineExtension

/*
 * The legacy system lines other than MucSystemMessage, read back from their stored form
 * "<Kind>.<field>.<target>" (see BaseSystemMessage) when legacy messages are migrated.
 */

/** "HotlineStatus.<status>": the hotline conversation's status (idle, negotiating, handling, closed). */
class HotlineStatusMessage(context: Context, data: String) : BaseSystemMessage() {
    val status: HotlineExtension.HotlineStatus? = HotlineExtension.parseStatus(fieldOf(data))
    val text: String = "Hotline " + (status?.name ?: fieldOf(data)).lowercase()
}

/** "BlockSystemMessage.<Block|Unblock>.<jid>". */
class BlockSystemMessage(data: String) : BaseSystemMessage() {
    val blocked: Boolean = fieldOf(data).equals("Block", true)
    val target: String = targetOf(data)
    val text: String = target + if (blocked) " was blocked" else " was unblocked"
}

/** "ScreenSharingSystemMessage.<state>.<jid>". */
class ScreenSharingSystemMessage(data: String) : BaseSystemMessage() {
    val state: String = fieldOf(data)
    val target: String = targetOf(data)
    val text: String = "$target: screen sharing ${state.lowercase()}"
}

/** "AvatarSystemMessage.<jid>": the member who changed the group picture; "You" when [self]. */
class AvatarSystemMessage(application: MessagingApplication, data: String, self: Boolean) : BaseSystemMessage() {
    val target: String = data.substringAfter(".", "")
    val text: String =
        (if (self) application.getString(R.string.you) else application.formatDisplayName(target)) +
            " " + application.getString(R.string.group_avatar_system_message)
}

/** "TitleSystemMessage.<user id>.<new title>". */
class TitleSystemMessage(application: MessagingApplication, data: String) : BaseSystemMessage() {
    val title: String = targetOf(data)
    val text: String = String.format(application.getString(R.string.title_change_system_message),
        application.formatDisplayName(fieldOf(data)), title)
}

/** Any other stored line: its text after the kind. */
class GenericSystemMessage(context: Context, data: String) : BaseSystemMessage() {
    val text: String = data.substringAfter(".", data)
}
