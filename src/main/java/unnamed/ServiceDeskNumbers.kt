package unnamed

/**
 * The service desk destination, which CallMaker dials unchanged instead of stripping spaces,
 * brackets and hyphens from it. Nothing in the app configures a service desk destination (no
 * setting, resource or server field names one), so the default is empty: no dialled text but an
 * empty one equals it, and every destination is sanitized like any other number.
 */
object ServiceDeskNumbers {
    private const val DEFAULT_DESTINATION = ""

    @JvmStatic
    fun defaultDestination(): String = DEFAULT_DESTINATION
}
