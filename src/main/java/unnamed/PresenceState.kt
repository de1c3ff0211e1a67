package unnamed

/**
 * One user's presence: the [state] code (see com.welsanor.frsiplibrary.presence.State) and the
 * free [status] text shown beside it. Equal values mean nothing to redraw.
 */
data class PresenceState(val state: Int, val status: String)
