package unnamed

/**
 * Booleans in the virtual-meeting server's form: "1" for true and "0" for false (the form
 * VirtualMeeting.toMap sends for autodialout).
 */
object BooleanConverter {
    fun toJsonValue(value: Boolean): String = if (value) "1" else "0"

    /** "1" or "true" (any case) is true; anything else, null included, is false. */
    fun fromJsonValue(value: String?): Boolean = value == "1" || value.equals("true", ignoreCase = true)
}
