/*
 * XMPP extension element for Smack that carries a screensharing state and content. toXML emits a
 * screensharing element in a fixed namespace, with the state as a lower-cased attribute and the
 * content inserted as given. The nested Provider rebuilds an instance from that element.
 */
package unnamed;

import com.welsanor.messaging.model.Screensharing;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

public class ScreensharingExtension implements ExtensionElement {

    public String content;
    public Screensharing.ScreensharingState state;

    public ScreensharingExtension(String content, String state) {
        this.content = content;
        // The state text goes through Screensharing.fromString, so both the constructor and
        // Provider.parse use one mapping.
        this.state = Screensharing.fromString(state);
    }

    /**
     * The attribute is the default-locale toLowerCase of the state's toString.
     */
    public String buildXml() {
        return "<screensharing" + " xmlns = '" + getNamespace() + "'"
                + " state ='" + state.toString().toLowerCase() + "'>"
                + content + "</screensharing>";
    }

    @Override
    public String getElementName() {
        return "screensharing";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return buildXml();
    }

    /**
     * Reads the state attribute and the inner content, kept as XML text, back into a
     * ScreensharingExtension.
     */
    public static final class Provider extends ExtensionElementProvider<ScreensharingExtension> {
        @Override
        public ScreensharingExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String state = parser.getAttributeValue("", "state");
            return new ScreensharingExtension(PacketParserUtils.parseContentDepth(parser, initialDepth).toString(), state);
        }
    }
}
