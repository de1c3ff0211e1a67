// Stand-in for the Linphone SDK type org.linphone.core.AccountParams, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** The settings of an Account; here they are those of the ProxyConfig the account stands for. */
public class AccountParams {
    private final ProxyConfig proxyConfig;

    AccountParams(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public Address getIdentityAddress() {
        return proxyConfig.getIdentityAddress();
    }
}
