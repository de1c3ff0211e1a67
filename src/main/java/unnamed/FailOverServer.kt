package unnamed

/**
 * One server watched by MultipleServiceMonitor and handed on by LasServicesManager when it is
 * selected. [index] is the server's position in the monitor's priority list (0 = highest);
 * [port] is -1 for a web socket URL, which carries its own port in [host].
 */
data class FailOverServer @JvmOverloads constructor(
    val index: Int = 0,
    val host: String = "",
    val port: Int = -1,
    @Volatile var available: Boolean = false
) {
    /** A server without a port is a web socket URL. */
    val webSocket: Boolean
        get() = port == -1

    /** Name used in the monitor's log lines. */
    val name: String
        get() = if (webSocket) host else "$host:$port"
}
