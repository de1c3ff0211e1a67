package unnamed;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Splits XMPP addresses ("localpart@domain/resource") into their parts. A part that the address
 * does not have comes back as an empty string.
 */
public class AddressUtils {

    /**
     * "alice@example.com/phone" gives "alice". An address without '@' gives "".
     */
    public static String parseLocalpart(String address) {
        return XmppStringUtils.parseLocalpart(address);
    }

    /**
     * "alice@example.com/phone" gives "example.com".
     */
    public static String parseDomain(String address) {
        return XmppStringUtils.parseDomain(address);
    }

    /**
     * "room@conference.example.com/alice@example.com/phone" gives everything after the first '/',
     * here "alice@example.com/phone". An address without '/' gives "".
     */
    public static String parseResource(String address) {
        return XmppStringUtils.parseResource(address);
    }

    /**
     * "alice@example.com/phone" gives "alice@example.com".
     */
    public static String parseBareJid(String address) {
        return XmppStringUtils.parseBareJid(address);
    }

    /**
     * The bare part of the address in its normalized (stringprep) form, e.g. "Alice@Example.com/x"
     * gives "alice@example.com". An address that is not a valid JID is returned unchanged.
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        try {
            return JidCreate.bareFrom(address).toString();
        } catch (XmppStringprepException e) {
            Logger2.warn("normalizeAddress: %s is not a valid JID", address);
            return address;
        }
    }
}
