package unnamed

/**
 * One extension a meeting can be hosted by, as the form view lists it: the extension's user name
 * (its key) and the text shown for it.
 */
data class OrganizerEntry(val pair: Pair<String, String>) {

    override fun toString(): String = displayOf(pair)

    companion object {
        fun of(pair: Pair<String, String>): OrganizerEntry = OrganizerEntry(pair)

        /** The user name of the extension; null when it is blank. */
        fun keyOf(pair: Pair<String, String>?): String? = pair?.first?.takeIf { it.isNotBlank() }

        /** The pair with surrounding blanks removed from key and text. */
        fun normalize(pair: Pair<String, String>): Pair<String, String> = pair.first.trim() to pair.second.trim()

        /** The text shown for the extension, or its key when it has none. */
        fun displayOf(pair: Pair<String, String>): String = pair.second.ifBlank { pair.first }
    }
}
