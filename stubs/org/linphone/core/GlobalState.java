// Stand-in for the Linphone SDK type org.linphone.core.GlobalState, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum GlobalState {
    On,
    Off
}
