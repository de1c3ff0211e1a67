package unnamed

/**
 * A partial update of one message row, passed as the RecyclerView payload: type 1 is transfer
 * progress (an Int percentage), 2 the audio wave state (an Int), 3 the delivery status to show
 * (a MsgStatus, or null to hide it).
 */
data class NotifyItemObject(val type: Int, val value: Any?)
