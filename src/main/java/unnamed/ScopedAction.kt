package unnamed

/**
 * Runs an action between an opening and a closing step; the closing step runs even when the
 * action throws.
 */
object ScopedAction {
    fun execute(before: () -> Unit, after: () -> Unit, action: () -> Unit) {
        before()
        try {
            action()
        } finally {
            after()
        }
    }
}
