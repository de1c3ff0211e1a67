package unnamed

/**
 * The label of a message's channel as the chat screen shows it over the list.
 */
object MessageTypeLabel {
    @JvmStatic
    fun of(isSms: Boolean): String = if (isSms) "SMS" else "IM"
}
