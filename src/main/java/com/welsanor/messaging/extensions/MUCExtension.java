/*
 * Carries a join or leave notice for a multi-user chat: one JID and an optional message id, with
 * the action as an attribute. buildXml writes the element, and the nested Provider reads the same
 * shape back into a new MUCExtension.
 */
package com.welsanor.messaging.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

public class MUCExtension implements ExtensionElement {
    public enum MUCAction{
        JOIN,
        LEAVE;
    }

    public String jid;
    public String msgId;
    public MUCAction action;

    public MUCExtension(MUCAction action, String jid, String msgId) {
        this.action = action;
        this.jid = jid;
        this.msgId = msgId;
    }

    public String buildXml(){
        String jidXml = "";
        // The jid child is written every time, even when the jid is empty.
        jidXml += "<jid>" + jid + "</jid>";
        String msgId = "";
        // msgId must not be null. An empty id leaves out the child.
        if(this.msgId.length() > 0)
            msgId = "<msgId>" + this.msgId + "</msgId>";
        return "<" +
                "muc" +
                " xmlns = '" +
                getNamespace() +
                "' " +
                "action= '" +
                (action == null ? null : action.toString().toLowerCase()) +
                "'>" +
                jidXml +
                msgId +
                "</" +
                "muc" +
                ">";
    }


    @Override
    public String getElementName() {
        return "muc";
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
     * Reads the action attribute and the jid and msgId children back into a MUCExtension.
     */
    public static final class Provider extends ExtensionElementProvider<MUCExtension> {
        @Override
        public MUCExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String actionText = parser.getAttributeValue("", "action");
            MUCAction action = null;
            // Matched against the enum names, ignoring case. Unknown or missing text leaves the
            // action null.
            for (MUCAction candidate : MUCAction.values()) {
                if (candidate.toString().equalsIgnoreCase(actionText)) {
                    action = candidate;
                }
            }
            String jid = "";
            String msgId = "";
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // nextText is called on every child start tag, so each child must hold only
                    // text. Children other than jid and msgId are read and dropped.
                    String text = parser.nextText();
                    if ("jid".equals(name)) {
                        jid = text;
                    } else if ("msgId".equals(name)) {
                        msgId = text;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return new MUCExtension(action, jid, msgId);
        }
    }
}
