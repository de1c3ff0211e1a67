package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension announcing a group's new name to the room:
 * <title xmlns='http://www.welsanor.com/im'>New name</title>.
 */
public final class TitleExtension implements ExtensionElement {

    private final String title;

    public TitleExtension(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getElementName() {
        return "title";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<title xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(title) + "</title>";
    }

    /**
     * Reads the element text back into a TitleExtension.
     */
    public static final class Provider extends ExtensionElementProvider<TitleExtension> {
        @Override
        public TitleExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new TitleExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
