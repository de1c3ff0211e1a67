package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension on a message that replies to another one; it carries the stanza id of the message replied to: <reply-to xmlns='http://www.welsanor.com/im'>msg-42</reply-to>.
 */
public final class ReplyToExtension implements ExtensionElement {

    private final String replyToId;

    public ReplyToExtension(String replyToId) {
        this.replyToId = replyToId == null ? "" : replyToId;
    }

    public static String elementName() {
        return "reply-to";
    }

    public String getReplyToId() {
        return replyToId;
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
        return "<reply-to xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(replyToId) + "</reply-to>";
    }

    /**
     * Reads the element text back into a ReplyToExtension.
     */
    public static final class Provider extends ExtensionElementProvider<ReplyToExtension> {
        @Override
        public ReplyToExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new ReplyToExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
