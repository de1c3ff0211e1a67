package com.welsanor.virtualmeeting.util

/**
 * @generator A suspendable provider for the value [T]
 * @onInvalidate A callback for cleaning up the stale value [T] before getting the next one
 * @validator An optional function that will be executed against the current value [T],
 *            that if successful, will mark it as valid; if it throws, the exception is passed on to the caller. */
class SuspendableVolatileObject<T>(
    private val generator: suspend () -> T,
    private val onInvalidate: ((T) -> Unit)? = null,
    private val validator: (suspend (T) -> Unit)? = null
) {
    private var value: T? = null
    private var stale : Boolean = true
    /**
     * onInvalidate fires once per fresh value. With a validator the old value is kept, so get can
     * check it instead of regenerating.
     */
    fun invalidate() {
        if (!stale) {
            stale = true
            onInvalidate?.invoke(value as T)
            if (validator == null)
                value = null
        }
    }

    suspend fun get(): T? {
        val current = value
        return (if (stale || current == null) {
            // A validator exception propagates and leaves stale true. A null result is never
            // cached as valid, so the next call regenerates.
            if (validator == null || current == null) {
                generator()
            } else {
                validator.invoke(current)
                current
            }
        } else current).apply {
            stale = false
            value = this
        }
    }
}
