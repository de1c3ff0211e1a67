package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension on the copy of a one-to-one message that is sent to the own account: it names the real recipient, so the user's other devices file the copy as sent to that contact: <outgoing xmlns='http://www.welsanor.com/im'>bob@example.com</outgoing>.
 */
public final class OutgoingExtension implements ExtensionElement {

    private final String to;

    public OutgoingExtension(String to) {
        this.to = to == null ? "" : to;
    }

    public static String elementName() {
        return "outgoing";
    }

    public String getTo() {
        return to;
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
        return "<outgoing xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(to) + "</outgoing>";
    }

    /**
     * Reads the element text back into a OutgoingExtension.
     */
    public static final class Provider extends ExtensionElementProvider<OutgoingExtension> {
        @Override
        public OutgoingExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new OutgoingExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
