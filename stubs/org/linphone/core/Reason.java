// Stand-in for the Linphone SDK type org.linphone.core.Reason, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum Reason {
    Busy,
    Declined
}
