package unnamed

import android.database.Cursor

/**
 * A small pool of reusable objects (MessageStatusDB keeps its ContentValues and selection arrays
 * here). At most maxPoolSize released objects are kept; onRecycle resets an object as it comes
 * back.
 */
class ObjectPool<T : Any>(
    private val maxPoolSize: Int,
    private val objectFactory: () -> T,
    private val onRecycle: T.() -> Unit
) {
    private val free = ArrayDeque<T>()

    /** One borrowed object; release() gives it back to the pool. */
    inner class Handle(private val obj: T) {
        fun get(): T = obj

        fun release() = recycle(obj)
    }

    fun acquire(): Handle = Handle(synchronized(free) { free.removeLastOrNull() } ?: objectFactory())

    fun recycle(obj: T) {
        obj.onRecycle()
        synchronized(free) {
            if (free.size < maxPoolSize) free.addLast(obj)
        }
    }

    /** Runs block with a borrowed object and gives the object back afterwards. */
    inline fun <R> use(block: (T) -> R): R {
        val handle = acquire()
        try {
            return block(handle.get())
        } finally {
            handle.release()
        }
    }
}

fun <T : Any> pool(objectFactory: () -> T, maxPoolSize: Int, onRecycle: T.() -> Unit = {}): ObjectPool<T> =
    ObjectPool(maxPoolSize, objectFactory, onRecycle)

/** Closes the cursor unless it is already closed; a failure to close is only logged. */
fun Cursor.safeClose() {
    try {
        if (!isClosed) close()
    } catch (e: Exception) {
        Logger2.error(e)
    }
}
