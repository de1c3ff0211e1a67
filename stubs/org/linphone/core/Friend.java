// Stand-in for the Linphone SDK type org.linphone.core.Friend, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** The callers only receive this type in a listener signature and call nothing on it. */
public class Friend {
}
