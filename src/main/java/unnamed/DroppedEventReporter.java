/*
 * Declares reporting a dropped log event with a reason and log name, access to log storage, and
 * flushing.
 */
package unnamed;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

public interface DroppedEventReporter {
    void reportDropped(long res, LogEventDropped.Reason reason, String logName);

    LogStorage getLogStorage();

    void flush();
}
