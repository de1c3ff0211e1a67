package unnamed

/**
 * Hears BlockingManager's block list change: true after a block push, false after an unblock push.
 */
interface BlockListener {
    fun onBlockStateChanged(blocked: Boolean)
}
