// Stand-in for the Linphone SDK type org.linphone.core.AuthInfo, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** Credentials the engine answers a server challenge with. */
public class AuthInfo {
    final String username;
    final String userid;
    final String password;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
