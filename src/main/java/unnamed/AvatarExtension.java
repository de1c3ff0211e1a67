package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension announcing in a group room that an avatar was changed; receivers fetch the new
 * avatar of the sender: <avatar xmlns='http://www.welsanor.com/im'/>.
 */
public final class AvatarExtension implements ExtensionElement {

    /** When the announcement was made (ms since the epoch); the sender stores its copy with this time. */
    public final long timestamp = System.currentTimeMillis();

    public AvatarExtension() {
    }

    @Override
    public String getElementName() {
        return "avatar";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<avatar xmlns='" + getNamespace() + "'/>";
    }

    public static final class Provider extends ExtensionElementProvider<AvatarExtension> {
        @Override
        public AvatarExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            PacketParserUtils.parseElementText(parser);
            return new AvatarExtension();
        }
    }
}
