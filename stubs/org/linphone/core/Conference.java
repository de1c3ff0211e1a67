// Stand-in for the Linphone SDK type org.linphone.core.Conference, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/** A local conference that mixes the calls joined to it; the local user may be in it or out. */
public class Conference {
    public enum State {
        Terminated
    }

    final List<Call> calls = new ArrayList<>();
    boolean in;

    Conference() {
    }

    public boolean isIn() {
        return in;
    }
}
