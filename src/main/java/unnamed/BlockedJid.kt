package unnamed

/**
 * One XMPP address of the urn:xmpp:blocking list, as carried by the block, unblock and blocklist
 * IQs (`<item jid='...'/>`). Two items are equal when their addresses are.
 */
data class BlockedJid(val address: String?)
