package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension sent to the own account when an archived conversation is taken out of the archive, so the user's other devices do the same: <unarchive xmlns='http://www.welsanor.com/im'>bob@example.com</unarchive>.
 */
public final class UnarchiveExtension implements ExtensionElement {

    private final String conversationId;

    public UnarchiveExtension(String conversationId) {
        this.conversationId = conversationId == null ? "" : conversationId;
    }

    public static String elementName() {
        return "unarchive";
    }

    public String getConversationId() {
        return conversationId;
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
        return "<unarchive xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(conversationId) + "</unarchive>";
    }

    /**
     * Reads the element text back into a UnarchiveExtension.
     */
    public static final class Provider extends ExtensionElementProvider<UnarchiveExtension> {
        @Override
        public UnarchiveExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new UnarchiveExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
