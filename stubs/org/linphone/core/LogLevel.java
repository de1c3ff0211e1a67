// Stand-in for the Linphone SDK type org.linphone.core.LogLevel, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum LogLevel {
    Debug,
    Trace,
    Message,
    Warning,
    Error,
    Fatal
}
