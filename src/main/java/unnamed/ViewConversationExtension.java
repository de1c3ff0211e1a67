package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension sent to the own account when a conversation has been viewed up to a message, so
 * the user's other devices mark it viewed too. Same form as {@link ReadConversationExtension}:
 * target, isGroup (as 1 or 0) and lastMsgId.
 */
public final class ViewConversationExtension implements ExtensionElement {

    private final String target;
    private final String lastMsgId;
    private final boolean isGroup;

    public ViewConversationExtension(String target, String lastMsgId, boolean isGroup) {
        this.target = target == null ? "" : target;
        this.lastMsgId = lastMsgId == null ? "" : lastMsgId;
        this.isGroup = isGroup;
    }

    public String getTarget() {
        return target;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    @Override
    public String getElementName() {
        return "view-conversation";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<view-conversation xmlns='" + getNamespace() + "'><target>"
                + StringUtils.escapeForXml(target)
                + "</target><isGroup>" + (isGroup ? "1" : "0") + "</isGroup><lastMsgId>"
                + StringUtils.escapeForXml(lastMsgId)
                + "</lastMsgId></view-conversation>";
    }

    /**
     * Reads the target, isGroup and lastMsgId children back into a ViewConversationExtension.
     */
    public static final class Provider extends ExtensionElementProvider<ViewConversationExtension> {
        @Override
        public ViewConversationExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The children are those of read-conversation, so its provider reads them.
            ReadConversationExtension read = new ReadConversationExtension.Provider().parse(parser, initialDepth);
            return new ViewConversationExtension(read.target, read.lastMsgId, read.isGroup);
        }
    }
}
