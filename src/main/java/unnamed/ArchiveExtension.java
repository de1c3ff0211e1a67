package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension sent to the own account when a conversation is archived, so the user's other devices archive it too: <archive xmlns='http://www.welsanor.com/im'>bob@example.com</archive>, the text being the JID of the conversation's user or room.
 */
public final class ArchiveExtension implements ExtensionElement {

    private final String conversationId;

    public ArchiveExtension(String conversationId) {
        this.conversationId = conversationId == null ? "" : conversationId;
    }

    public static String elementName() {
        return "archive";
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
        return "<archive xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(conversationId) + "</archive>";
    }

    /**
     * Reads the element text back into a ArchiveExtension.
     */
    public static final class Provider extends ExtensionElementProvider<ArchiveExtension> {
        @Override
        public ArchiveExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new ArchiveExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
