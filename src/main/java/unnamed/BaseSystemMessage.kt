package unnamed

/**
 * A system line of the legacy chat database. The legacy messages table stores it as
 * "<Kind>.<field>.<target>", the fields separated by dots and the target being everything after
 * the second field (see MucSystemMessage).
 */
abstract class BaseSystemMessage {

    companion object {
        /** The second field of a stored system line, or "" when there is none. */
        @JvmStatic
        fun fieldOf(data: String): String = data.split(".").getOrElse(1) { "" }

        /** Everything after the second field (dots inside it kept), or "" when there is nothing. */
        @JvmStatic
        fun targetOf(data: String): String = data.split(".").drop(2).joinToString(".")
    }
}
