/*
 * Carries one JID as the text of a block element in the app's namespace: the constructor turns
 * null into an empty string, toXML escapes it into the element text, and the Provider reads that
 * text back into a new extension.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension telling that a user was blocked; the text is the blocked JID:
 * <block xmlns='http://www.welsanor.com/im'>bob@example.com</block>.
 */
public final class BlockExtension implements ExtensionElement {

    private final String jid;

    public BlockExtension(String jid) {
        // Null becomes "", so getJid and toXML never see null.
        this.jid = jid == null ? "" : jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public String getElementName() {
        return "block";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Escaping keeps &, < or quotes in the JID from breaking the stanza's XML.
        return "<block xmlns='" + getNamespace() + "'>" + StringUtils.escapeForXml(jid) + "</block>";
    }

    public static final class Provider extends ExtensionElementProvider<BlockExtension> {
        @Override
        public BlockExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            return new BlockExtension(PacketParserUtils.parseElementText(parser));
        }
    }
}
