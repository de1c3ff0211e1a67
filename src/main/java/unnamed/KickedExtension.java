package unnamed;

import android.content.Context;

import com.welsanor.messaging.crosssite.DomainManager;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension sent directly to a member removed from a group. It carries the group's JID and,
 * where cross-site domains are configured, the group's server name:
 * <kicked xmlns='http://www.welsanor.com/im' server='siteA'>team@conference.a.example.com</kicked>.
 */
public final class KickedExtension implements ExtensionElement {

    private final String groupJid;
    private final String serverName;

    public KickedExtension(String groupJid) {
        this(groupJid, "");
    }

    public KickedExtension(String groupJid, String serverName) {
        this.groupJid = groupJid;
        this.serverName = serverName == null ? "" : serverName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * The group's JID; a bare group id is completed with the conference domain of the server name.
     */
    public String getGroupJid(Context context) {
        return groupJid.contains("@") ? groupJid : DomainManager.buildJid(context, groupJid, serverName);
    }

    public String getJid(Context context) {
        return getGroupJid(context);
    }

    @Override
    public String getElementName() {
        return "kicked";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<kicked xmlns='" + getNamespace() + "'"
                + (serverName.isEmpty() ? "" : " server='" + StringUtils.escapeForXml(serverName) + "'")
                + ">" + StringUtils.escapeForXml(groupJid) + "</kicked>";
    }

    /**
     * Reads the server attribute and the element text back into a KickedExtension.
     */
    public static final class Provider extends ExtensionElementProvider<KickedExtension> {
        @Override
        public KickedExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String server = parser.getAttributeValue("", "server");
            return new KickedExtension(PacketParserUtils.parseElementText(parser), server);
        }
    }
}
