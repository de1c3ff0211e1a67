/*
 * When run, asks the session's manager to release with the stored time, then clears the session's
 * pendingTask field.
 */
package unnamed;

public final class TimedReleaseTask implements Runnable {
    public final long timeMillis;
    public final CallSession owner;
    public TimedReleaseTask(CallSession session, long timeMs) {
            this.timeMillis = timeMs;
            this.owner = session;
        }

        @Override
        public final void run() {
            owner.getManager().release(timeMillis);
            owner.pendingTask = null;
        }
    }
