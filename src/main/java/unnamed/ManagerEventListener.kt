package unnamed

/**
 * Events of an [EventDispatcherManager]. Every method does nothing unless overridden.
 */
abstract class ManagerEventListener {

    /** Called on every (re)connection of the manager's web socket. */
    open fun onConnected(manager: EventDispatcherManager) {}

    /** Called with every text message the event dispatcher sends. */
    open fun onMessage(manager: EventDispatcherManager, message: String) {}

    /**
     * Called with the server commands of a message ("Phonebook", "Avatar", "AppLogout", ...),
     * one map per command.
     */
    open fun onCommandReceived(manager: EventDispatcherManager, commands: List<Map<String, String>>) {}
}
