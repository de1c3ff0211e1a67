// Stand-in for the Linphone SDK type org.linphone.core.VersionUpdateCheckResult, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** The callers only pass this type through listener signatures and name none of its values. */
public enum VersionUpdateCheckResult {
}
