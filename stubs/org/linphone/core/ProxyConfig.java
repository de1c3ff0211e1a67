// Stand-in for the Linphone SDK type org.linphone.core.ProxyConfig, written for this app's callers:
// only the members they use.
package org.linphone.core;

/**
 * A SIP account: identity, server, route and whether it registers. Changes made between edit()
 * and done() take effect at done(); an account added to a started core registers.
 */
public class ProxyConfig {
    Core core;
    private Account account;
    private Address identityAddress;
    private String serverAddr;
    private String route;
    private String dialPrefix;
    private boolean dialEscapePlus;
    private int qualityReportingInterval;
    private String qualityReportingCollector;
    private boolean qualityReportingEnabled;
    private boolean pushNotificationAllowed;
    private boolean remotePushNotificationAllowed;
    private boolean publishEnabled;
    boolean registerEnabled = true;
    RegistrationState state = RegistrationState.None;
    /** Extra headers sent with this account's REGISTER requests. */
    final java.util.Map<String, String> customHeaders = new java.util.HashMap<>();

    ProxyConfig() {
    }

    Account getAccount() {
        if (account == null) {
            account = new Account(this);
        }
        return account;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    /** The domain of the identity address. */
    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public void setDialEscapePlus(boolean dialEscapePlus) {
        this.dialEscapePlus = dialEscapePlus;
    }

    public void setQualityReportingInterval(int seconds) {
        qualityReportingInterval = seconds;
    }

    public void setQualityReportingCollector(String collector) {
        qualityReportingCollector = collector;
    }

    public void setQualityReportingEnabled(boolean enabled) {
        qualityReportingEnabled = enabled;
    }

    public void setPushNotificationAllowed(boolean allowed) {
        pushNotificationAllowed = allowed;
    }

    public void setRemotePushNotificationAllowed(boolean allowed) {
        remotePushNotificationAllowed = allowed;
    }

    public void setPublishEnabled(boolean enabled) {
        publishEnabled = enabled;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public RegistrationState getState() {
        return state;
    }

    public void edit() {
    }

    /** Sets a header sent with this account's REGISTER requests; a null value removes it. */
    public void setCustomHeader(String headerName, String headerValue) {
        if (headerValue == null) {
            customHeaders.remove(headerName);
        } else {
            customHeaders.put(headerName, headerValue);
        }
    }

    /** Applies the changes made since edit(): registers or unregisters as registerEnabled says. */
    public void done() {
        if (core != null) {
            core.applyRegistration(this);
        }
    }

    /**
     * Turns what the user dialled into an address of this account's domain: a full SIP address
     * is kept, a number or user name becomes sip:it@domain (a leading + as 00 when dialEscapePlus
     * is set). Returns null for an empty text.
     */
    public Address normalizeSipUri(String username) {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        String text = username.trim();
        Address parsed = Address.parse(text);
        if (parsed != null) {
            return parsed;
        }
        if (text.contains("@")) {
            return Address.parse("sip:" + text);
        }
        if (dialEscapePlus && text.startsWith("+")) {
            text = "00" + text.substring(1);
        }
        String domain = getDomain();
        return Address.parse("sip:" + text + "@" + (domain == null ? "localhost" : domain));
    }
}
