package unnamed

/**
 * A value loaded on first use and kept until [refresh] loads it again; [onLoaded] hears every
 * load, so values that follow this one can reload in turn.
 */
class CachedValue<T>(
    private val loader: () -> T?,
    private val onLoaded: (T?) -> Unit
) {
    private var value: T? = null
    private var loaded = false

    /** The value, loading it first when it was never loaded. */
    fun get(): T? {
        if (!loaded) refresh()
        return value
    }

    /** The value as last loaded, without loading. */
    fun current(): T? = value

    fun refresh() {
        value = loader()
        loaded = true
        onLoaded(value)
    }
}
