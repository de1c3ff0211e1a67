package unnamed

/**
 * A value rebuilt from its sources on demand: [update] rebuilds it with [default] and hands the
 * new value to the update callback; [value] gives the last built value, building it first when
 * none was built yet.
 */
class AttendeeState<T>(
    private val default: () -> T,
    private val update: (T) -> Unit
) {
    private var current: T? = null
    private var built = false

    fun update() {
        val value = default()
        current = value
        built = true
        update(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun value(): T {
        if (!built) {
            current = default()
            built = true
        }
        return current as T
    }
}
