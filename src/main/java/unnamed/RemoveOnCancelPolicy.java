/*
 * Turns on ScheduledThreadPoolExecutor's remove-on-cancel policy, so cancelled tasks leave the
 * work queue at once, through a Method looked up once at class load. apply returns true only when
 * the executor is a ScheduledThreadPoolExecutor and the reflective call succeeded; every other
 * case, including a thrown exception, gives false.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class RemoveOnCancelPolicy {
    public static final Method REMOVE_ON_CANCEL_METHOD;

    static {
        Method method = null;
        try {
            method = ScheduledThreadPoolExecutor.class.getMethod(
                    "setRemoveOnCancelPolicy", Boolean.TYPE);
        } catch (Throwable thr) {
            // Ignore
        }
        // Stays null if the lookup threw, which makes apply return false for every executor.
        REMOVE_ON_CANCEL_METHOD = method;
    }

    public static final boolean apply(Executor executor) {
        ScheduledThreadPoolExecutor scheduler;
        try {
            scheduler = executor instanceof ScheduledThreadPoolExecutor ?
                    (ScheduledThreadPoolExecutor) executor : null;
            if (scheduler != null) {
                Method method = REMOVE_ON_CANCEL_METHOD;
                if (method != null) {
                    method.invoke(scheduler, Boolean.TRUE);

                    return true;
                }
            }
        } catch (Throwable t) {
        }

        return false;
    }
}
