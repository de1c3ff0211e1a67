package unnamed;

import android.content.Context;

import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.v2.data.User;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension sent to a group room when an admin removes a member. It carries the removed
 * member's JID and, where cross-site domains are configured, a server name:
 * <kick xmlns='http://www.welsanor.com/im' server='siteB'>bob@b.example.com</kick>.
 */
public final class KickExtension implements ExtensionElement {

    private final String jid;
    private final String serverName;

    public KickExtension(String jid) {
        this(jid, "");
    }

    public KickExtension(String jid, String serverName) {
        this.jid = jid;
        this.serverName = serverName == null ? "" : serverName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * The removed member's bare JID; a bare name is completed with the host of the server name.
     */
    public String getJid(Context context) {
        return jid.contains("@") ? jid : DomainManager.buildJidWithHost(context, jid, serverName);
    }

    public String getKickedJid(Context context) {
        return getJid(context);
    }

    /**
     * The removed member as a user known by id and server only.
     */
    public User getUser() {
        return new User(AddressUtils.parseLocalpart(jid), serverName);
    }

    @Override
    public String getElementName() {
        return "kick";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<kick xmlns='" + getNamespace() + "'"
                + (serverName.isEmpty() ? "" : " server='" + StringUtils.escapeForXml(serverName) + "'")
                + ">" + StringUtils.escapeForXml(jid) + "</kick>";
    }

    /**
     * Reads the server attribute and the element text back into a KickExtension.
     */
    public static final class Provider extends ExtensionElementProvider<KickExtension> {
        @Override
        public KickExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String server = parser.getAttributeValue("", "server");
            return new KickExtension(PacketParserUtils.parseElementText(parser), server);
        }
    }
}
