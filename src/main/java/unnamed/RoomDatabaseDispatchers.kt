package unnamed

import androidx.room.RoomDatabase

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Room's query executor as a [CoroutineDispatcher], created once and cached in the
 * database's backing field map.
 */
val RoomDatabase.queryDispatcher: CoroutineDispatcher
    get() {
        val backingFieldMap = getBackingFieldMap()
        val key = "QueryDispatcher"
        // Each key must stay distinct from the other getter's key, or both getters would return
        // the same dispatcher.
        return backingFieldMap.getOrPut(key) {
            ExecutorDispatcherFactory.create(o())
        } as CoroutineDispatcher
    }

/**
 * Room's transaction executor as a [CoroutineDispatcher], created once and cached in the
 * database's backing field map.
 */
val RoomDatabase.transactionDispatcher: CoroutineDispatcher
    get() {
        val backingFieldMap = getBackingFieldMap()
        val key = "TransactionDispatcher"
        return backingFieldMap.getOrPut(key) {
            ExecutorDispatcherFactory.create(s())
        } as CoroutineDispatcher
    }
