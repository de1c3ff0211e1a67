// Stand-in for the Linphone SDK type org.linphone.core.LoggingServiceListener, written for this app's callers:
// only the members they use.
package org.linphone.core;

public interface LoggingServiceListener {
    void onLogMessageWritten(LoggingService logService, String domain, LogLevel level, String message);
}
