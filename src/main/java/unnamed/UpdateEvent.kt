package unnamed

/**
 * EventBus event asking the messaging screens to refresh: a list item of the given type (extra is
 * the item's id, e.g. the message id whose attachment progress changed), or a group command.
 */
data class UpdateEvent @JvmOverloads constructor(
    val type: Type? = null,
    val extra: String = "",
    val command: COMMAND? = null
) {
    enum class Type {
        MESSAGE_LIST_ITEM
    }

    enum class COMMAND {
        RECEIVED_START_GET_MEMBERS,
        RECIEVED_GET_MEMBERS_COMPLETE,
        REFRESH_BUBBLE_HAND_RAISE
    }
}
