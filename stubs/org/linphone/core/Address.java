// Stand-in for the Linphone SDK type org.linphone.core.Address, written for this app's callers:
// only the members they use.
package org.linphone.core;

/**
 * A SIP address such as {@code "Name" <sip:user@host:port;transport=tls>}. Only the parts the
 * callers read or change are kept apart; other URI parameters are kept as written.
 */
public class Address {
    private String displayName;
    private String scheme;
    private String username;
    private String domain;
    private int port;
    private String transport;
    private String otherParams;

    private Address() {
    }

    /** Parses a SIP address; returns null when the text is not one. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String name = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                return null;
            }
            name = s.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.isEmpty()) {
                name = null;
            }
            s = s.substring(lt + 1, gt).trim();
        }
        String scheme;
        if (s.regionMatches(true, 0, "sips:", 0, 5)) {
            scheme = "sips";
            s = s.substring(5);
        } else if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            scheme = "sip";
            s = s.substring(4);
        } else {
            return null;
        }
        Address a = new Address();
        a.displayName = name;
        a.scheme = scheme;
        int semi = s.indexOf(';');
        String params = semi >= 0 ? s.substring(semi + 1) : "";
        String hostPart = semi >= 0 ? s.substring(0, semi) : s;
        int at = hostPart.lastIndexOf('@');
        if (at >= 0) {
            a.username = hostPart.substring(0, at);
            hostPart = hostPart.substring(at + 1);
        }
        int colon = hostPart.lastIndexOf(':');
        if (colon >= 0 && hostPart.indexOf(']') < colon) {
            try {
                a.port = Integer.parseInt(hostPart.substring(colon + 1));
                hostPart = hostPart.substring(0, colon);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (hostPart.isEmpty()) {
            return null;
        }
        a.domain = hostPart;
        StringBuilder other = new StringBuilder();
        for (String p : params.split(";")) {
            if (p.isEmpty()) {
                continue;
            }
            if (p.regionMatches(true, 0, "transport=", 0, 10)) {
                a.transport = p.substring(10);
            } else {
                other.append(';').append(p);
            }
        }
        a.otherParams = other.toString();
        return a;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport == null ? null : transport.name().toLowerCase();
    }

    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (username != null && !username.isEmpty()) {
            sb.append(username).append('@');
        }
        sb.append(domain);
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (transport != null) {
            sb.append(";transport=").append(transport);
        }
        sb.append(otherParams);
        return sb.toString();
    }

    public String asString() {
        if (displayName == null || displayName.isEmpty()) {
            return asStringUriOnly();
        }
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public Address clone() {
        Address a = new Address();
        a.displayName = displayName;
        a.scheme = scheme;
        a.username = username;
        a.domain = domain;
        a.port = port;
        a.transport = transport;
        a.otherParams = otherParams;
        return a;
    }

    @Override
    public String toString() {
        return asString();
    }
}
