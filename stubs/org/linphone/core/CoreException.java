// Stand-in for the Linphone SDK type org.linphone.core.CoreException, written for this app's callers:
// only the members they use.
package org.linphone.core;

public class CoreException extends Exception {
    public CoreException(String message) {
        super(message);
    }
}
