package unnamed;

import android.os.SystemClock;

/**
 * Counts from boot and includes sleep, so differences between readings are unaffected by
 * wall-clock changes.
 */
public class ElapsedRealtimeClock implements StorageProvider {
    /**
     * Returns the milliseconds since boot, including time spent in sleep.
     *
     * @return The elapsed realtime in milliseconds.
     */
    @Override
    public long getTime() {
        return SystemClock.elapsedRealtime();
    }
}
