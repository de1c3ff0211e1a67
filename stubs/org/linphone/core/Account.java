// Stand-in for the Linphone SDK type org.linphone.core.Account, written for this app's callers:
// only the members they use.
package org.linphone.core;

/**
 * The newer view of a SIP account. Each ProxyConfig has one Account; both report the same
 * registration.
 */
public class Account {
    private final ProxyConfig proxyConfig;

    Account(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public AccountParams getParams() {
        return new AccountParams(proxyConfig);
    }
}
