// Stand-in for the Linphone SDK type org.linphone.core.EcCalibratorStatus, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum EcCalibratorStatus {
    InProgress,
    Done,
    Failed,
    DoneNoEcho
}
