/*
 * Forwards an uncaught coroutine exception to the thread's uncaught-exception pre-handler, and
 * only when SDK_INT is 26 or 27. handleException checks the API level and then asks findPreHandler
 * for Thread.getUncaughtExceptionPreHandler. findPreHandler looks that method up by reflection
 * once and caches the Method, or null, in _preHandler. The static method is invoked with no
 * receiver. Its result is used only if it is a Thread.UncaughtExceptionHandler, which then gets
 * the current thread and the exception.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

/**
 * Forwards uncaught coroutine exceptions to the platform's uncaught exception pre-handler
 * on API levels 26 and 27.
 */
public final class AndroidExceptionHandler extends AbstractCoroutineContextElement implements ExceptionHandler  {
    // holds `this` until the reflective lookup has run, then the found method or null
    private volatile Object _preHandler = this;

    public AndroidExceptionHandler() {
        super(ExceptionHandler.KEY);
    }

    public final java.lang.reflect.Method findPreHandler() {
        java.lang.reflect.Method theResult = null;
        Object localResult = _preHandler;
        // The sentinel `this` means no lookup has run yet. A cached null also counts as done, so a
        // failed lookup is not repeated on later calls.
        if (!(localResult != this)) {
            java.lang.reflect.Method result = null;;
            try {
                java.lang.reflect.Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
                // Only a public static method is kept, because it is later invoked with a null
                // receiver and no arguments.
                if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
                    result = method;
                }
            } catch (Throwable t) {
                result = null;
            }
            _preHandler = result;
            theResult = result;
        } else {
            theResult = (java.lang.reflect.Method) localResult;
        }
        return theResult;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (android.os.Build.VERSION.SDK_INT < 26 || android.os.Build.VERSION.SDK_INT >= 28) {
            return;
        } else {
            java.lang.reflect.Method method = findPreHandler();
            Object result = null;;
            if (method != null) {
                result = (method.invoke(null, null));
            }
            Object preHandler = result;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
