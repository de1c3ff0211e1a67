package unnamed

/**
 * A contact's presence as the presence broadcasts give it: the state code (1 available, 2 busy
 * kinds, 3 off work) and the status text.
 */
data class PresenceStatus(val state: Int, val status: String)
