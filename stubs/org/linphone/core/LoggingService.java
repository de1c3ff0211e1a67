// Stand-in for the Linphone SDK type org.linphone.core.LoggingService, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LoggingService {
    private final List<LoggingServiceListener> listeners = new ArrayList<>();

    LoggingService() {
    }

    public synchronized void addListener(LoggingServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LoggingServiceListener listener) {
        listeners.remove(listener);
    }

    /** Hands one line of the stand-in's own log to the listeners. */
    void write(String domain, LogLevel level, String message) {
        List<LoggingServiceListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (LoggingServiceListener listener : copy) {
            listener.onLogMessageWritten(this, domain, level, message);
        }
    }
}
