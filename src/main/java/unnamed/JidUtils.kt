package unnamed

import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * JID strings turned into jxmpp JIDs, and what a JID tells about a message: group rooms live on a
 * "conference." domain.
 */
object JidUtils {

    @JvmStatic
    fun jidFrom(jid: String): Jid = JidCreate.from(jid)

    @JvmStatic
    fun toJid(jid: String): Jid = JidCreate.from(jid)

    @JvmStatic
    fun entityBareFrom(jid: String): EntityBareJid = JidCreate.entityBareFrom(jid)

    @JvmStatic
    fun toEntityBareJid(jid: String): EntityBareJid = JidCreate.entityBareFrom(jid)

    /** A room nickname; the app joins rooms under its full JID. */
    @JvmStatic
    fun resourcepartFrom(nickname: String): Resourcepart = Resourcepart.from(nickname)

    @JvmStatic
    fun isGroupJid(jid: String?): Boolean = jid != null && AddressUtils.parseDomain(jid).startsWith("conference.")

    /**
     * A "not acceptable" error from a group room means the room refused the message (we are not
     * an occupant), so the message failed.
     */
    @JvmStatic
    fun shouldMarkAsFailed(from: Jid?): Boolean = from != null && isGroupJid(from.toString())
}
