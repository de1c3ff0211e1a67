// Stand-in for the Linphone SDK type org.linphone.core.SubscriptionState, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** The callers pass this type through listener signatures; the stand-in reports a SUBSCRIBE received. */
public enum SubscriptionState {
    IncomingReceived
}
