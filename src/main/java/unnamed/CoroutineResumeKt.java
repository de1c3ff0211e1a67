/*
 * Resumes an mv with a value or a Throwable, going through the CoroutineDispatcher found in its
 * context when one is present. The two Safely entry points forward unchanged to resumeWithValue
 * and resumeWithException.
 */
package unnamed;

import kotlin.Result;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CoroutineResumeKt {
    public static final void resumeSafelyWithException(mv resumeSafelyWithException, Throwable throwable) {
        resumeWithException(resumeSafelyWithException, throwable);
    }

    public static final void resumeSafely(mv cancellableContinuation, Object object) {
        resumeWithValue(cancellableContinuation, object);
    }

    // resumes on the context's dispatcher when there is one, otherwise directly
    public static final <T> void resumeWithValue(mv<? super T> resumeWithValue, T t) {
        CoroutineDispatcher coroutineDispatcher = resumeWithValue.getContext()
                .get(CoroutineDispatcher.d);
        if (coroutineDispatcher != null) {
            resumeWithValue.F(coroutineDispatcher, t);
        } else {
            resumeWithValue.resumeWith(Result.constructor_impl(t));
        }
    }

    /**
     * Same shape as resumeWithValue: with a dispatcher in the context it calls l with that
     * dispatcher and the throwable, otherwise it calls resumeWith with the Result built from
     * kotlin.c.a(throwable).
     */
    public static final void resumeWithException(mv<?> resumeWithException, Throwable throwable) {
        CoroutineDispatcher coroutineDispatcher = resumeWithException.getContext()
                .get(CoroutineDispatcher.d);
        if (coroutineDispatcher != null) {
            resumeWithException.l(coroutineDispatcher, throwable);
        } else {
            Result.a companion = Result.Companion;
            resumeWithException.resumeWith(Result.constructor_impl(kotlin.c.a(throwable)));
        }
    }
}
