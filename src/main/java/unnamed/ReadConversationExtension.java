/*
 * An XMPP extension element, built on Smack, that reports a conversation as read up to a given
 * message. It carries the conversation target, the last message id and whether the target is a
 * group. toXML writes it as a read-conversation element with target, isGroup and lastMsgId
 * children, and the nested Provider parses that same shape back into an instance.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;

public final class ReadConversationExtension implements ExtensionElement {

    public static final Companion builder = new Companion();

    public final String target;
    public final String lastMsgId;
    /**
     * Written as 1 or 0 in the XML.
     */
    public final boolean isGroup;

    public static final class Companion {

        public Companion() {

        }

    }

    @Override
    public String getElementName() {
        return "read-conversation";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public ReadConversationExtension(String target, String lastMsgId, boolean isGroup) {
        this.target = target;
        this.lastMsgId = lastMsgId;
        this.isGroup = isGroup;
    }


    public final String getLastMsgId() {
        return lastMsgId;
    }


    public final String getTarget() {
        return target;
    }


    /**
     * Always includes the xmlns attribute, whatever arg0 holds.
     */
    @Override
    public CharSequence toXML(String arg0) {
        return toXmlString(true);
    }

    /**
     * target and lastMsgId are XML-escaped. For example, ("a&b", "m1", true) gives
     * <read-conversation
     * xmlns='...'><target>a&amp;b</target><isGroup>1</isGroup><lastMsgId>m1</lastMsgId></read-conversation>.
     */
    public final String toXmlString(boolean includeInitialTag) {
        // With includeInitialTag false the xmlns attribute is left out, but the element name is
        // still written.
        return new StringBuilder()
                .append("<read-conversation")
                .append(includeInitialTag ? " xmlns='" + getNamespace() + "'" : "")
                .append("><target>")
                .append(StringUtils.escapeForXml(target))
                .append("</target>")
                .append("<isGroup>")
                .append(isGroup ? "1" : "0")
                .append("</isGroup>")
                .append("<lastMsgId>")
                .append(StringUtils.escapeForXml(lastMsgId))
                .append("</lastMsgId>")
                .append("</read-conversation>")
                .toString();
    }

    /**
     * Reads the target, isGroup and lastMsgId children back into a ReadConversationExtension.
     */
    public static final class Provider extends ExtensionElementProvider<ReadConversationExtension> {
        /**
         * Reads from the read-conversation start tag until its matching end tag, found when the
         * depth equals initialDepth, or until end of document. Missing children keep their
         * defaults, "" and false, and unknown children are read and skipped.
         */
        @Override
        public ReadConversationExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String target = "";
            String lastMsgId = "";
            boolean group = false;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // nextText leaves the parser on the child's end tag, which is one level deeper
                    // than initialDepth, so the loop does not stop there.
                    String text = parser.nextText();
                    if ("target".equals(name)) {
                        target = text;
                    } else if ("lastMsgId".equals(name)) {
                        lastMsgId = text;
                    } else if ("isGroup".equals(name)) {
                        // Only the exact text "1" means a group; "true" or "0" both give false.
                        group = "1".equals(text);
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return new ReadConversationExtension(target, lastMsgId, group);
        }
    }
}
