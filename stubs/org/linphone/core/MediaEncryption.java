// Stand-in for the Linphone SDK type org.linphone.core.MediaEncryption, written for this app's callers:
// only the members they use.
package org.linphone.core;

public enum MediaEncryption {
    None,
    SRTP
}
