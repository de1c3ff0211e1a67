// Stand-in for the Linphone SDK type org.linphone.core.RegistrationState, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum RegistrationState {
    None,
    Progress,
    Ok,
    Cleared,
    Failed
}
