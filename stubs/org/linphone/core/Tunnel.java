// Stand-in for the Linphone SDK type org.linphone.core.Tunnel, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** The optional SIP/RTP tunnel; this engine stand-in has none available (Core.tunnelAvailable()). */
public class Tunnel {
    private boolean sipEnabled;

    Tunnel() {
    }

    public void setSipEnabled(boolean enabled) {
        sipEnabled = enabled;
    }
}
