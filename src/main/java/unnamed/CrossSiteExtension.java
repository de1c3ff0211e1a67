/*
 * Carries a domain string inside a Smack stanza as a namespaced crosssite element. toXML writes
 * the element out with the domain escaped, and the nested Provider turns the parsed element text
 * back into an instance.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension naming the domain (server name, e.g. "siteB") that a cross-site message comes
 * from: <crosssite xmlns='http://www.welsanor.com/im'>siteB</crosssite>.
 */
public final class CrossSiteExtension implements ExtensionElement {

    private final String domain;

    public CrossSiteExtension(String domain) {
        this.domain = domain;
    }

    /**
     * Static so code without an instance can use the same element name that getElementName and
     * toXML use.
     */
    public static String elementName() {
        return "crosssite";
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String getElementName() {
        return elementName();
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // The xmlns attribute is written whatever enclosingNamespace is, and escaping keeps
        // characters such as < or & in the domain from breaking the XML.
        return "<" + elementName() + " xmlns='" + getNamespace() + "'>"
                + StringUtils.escapeForXml(domain) + "</" + elementName() + ">";
    }

    /**
     * Reads the element text back into a CrossSiteExtension.
     */
    public static final class Provider extends ExtensionElementProvider<CrossSiteExtension> {
        @Override
        public CrossSiteExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new CrossSiteExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
