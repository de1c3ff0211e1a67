package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlinx.coroutines.DispatchedTask
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.updateUndispatchedCompletion

internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    // Mode 4 is the undispatched mode: the continuation is resumed in the caller's thread with its
    // own thread context installed around the call.
    val undispatched = (mode == 4)
    // This task is handed to the dispatcher as its own Runnable only when the requested mode
    // agrees with resumeMode on cancellability; any other case resumes the delegate right here.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode() == resumeMode.isCancellableMode()) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            resumeUnconfined()
        }
    } else {
        resume(delegate, undispatched)
    }
}

/**
 * Modes 1 and 2 are cancellable. Mode 2 is also the only reusable mode.
 */
internal fun Int.isCancellableMode(): Boolean = this == 1 || this == 2

internal fun Int.isReusableMode(): Boolean = this == 2

// Works for any Continuation unless undispatched, which requires a DispatchedContinuation
internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, undispatched: Boolean) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    val result: Result<T> = when {
        exception != null -> Result.failure(exception)
        else -> Result.success(getSuccessfulResult(state))
    }
    when {
        undispatched -> {
            val dispatchedContinuation = delegate as DispatchedContinuation<T>
            val continuation = dispatchedContinuation.continuation
            val countOrElement = dispatchedContinuation.countOrElement
            val context = continuation.context
            // Install the continuation's thread context while it is resumed, then restore the previous one
            val oldValue = updateThreadContext(context, countOrElement)
            // An undispatched completion is tracked only when updateThreadContext actually
            // installed thread elements.
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                dispatchedContinuation.continuation.resumeWith(result)
            } finally {
                // When clearThreadContext() returns false, the previous context is not restored
                // here.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        }
        else -> delegate.resumeWith(result)
    }
}

internal fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        // When unconfined loop is active, hand the task over to it
        eventLoop.dispatchUnconfined(this)
    } else {
        // Otherwise run the task here and then drain the unconfined queue
        eventLoop.incrementUseCount(unconfined = true)
        try {
            resume(delegate, undispatched = true)
            // Tasks queued while this one ran are drained on this thread before the loop is
            // released.
            while (true) {
                // break when no unconfined event is left to process
                if (!eventLoop.processUnconfinedEvent()) break
            }
        } catch (e: Throwable) {
            // Report it as a fatal exception.
            handleFatalException(e, null)
        } finally {
            // Paired with the increment above on every path, including failures, so the use count
            // stays balanced.
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
