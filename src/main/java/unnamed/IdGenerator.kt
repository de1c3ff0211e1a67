package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging
import org.jivesoftware.smack.XMPPConnection
import java.util.UUID

/**
 * Makes identifiers for new chat rooms.
 */
object IdGenerator {

    /**
     * A new random room name (the local part of the room JID), led by the creator's user name:
     * the connection's user where connected, else the account's. Room names are lower case.
     */
    @JvmStatic
    fun generateRoomId(context: Context, connection: XMPPConnection?): String? {
        val owner = connection?.user?.localpart?.toString() ?: Messaging.getInstance().getSafeJid(context)
        val random = UUID.randomUUID().toString().replace("-", "")
        return (if (owner.isNullOrEmpty()) random else "$owner-$random").lowercase()
    }
}
