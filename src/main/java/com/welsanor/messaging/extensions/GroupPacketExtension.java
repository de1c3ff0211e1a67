/*
 * Carries a group action (invite, leave or kick) together with members, an optional message id, a
 * raw body and a millisecond timestamp. The useServerName flag decides whether buildXml writes
 * serverName attributes and whether getDisplayJids rebuilds each JID with that host. The nested
 * Provider parses the same element back. The attribute and child names in buildXml and in Provider
 * must therefore stay in step.
 */
package com.welsanor.messaging.extensions;

import android.content.Context;

import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import unnamed.AddressUtils;

public class GroupPacketExtension implements ExtensionElement {
    public GroupAction action;
    /**
     * Keys are JIDs and values are server names; a JID parsed without a server name maps to the
     * empty string. Being a HashMap, it gives no fixed member order in the output.
     */
    public Map<String, String> members = new HashMap<>();
    public String msgId = "";
    public String body = "";
    /**
     * Epoch milliseconds kept as text and written as-is into the time attribute.
     */
    public String time;
    public boolean useServerName = false;

    public enum GroupAction {
        INVITE, LEAVE, KICK;
    }

    public GroupPacketExtension(GroupAction action, String body) {
        this.action = action;
        this.body = body;
        time = System.currentTimeMillis() + "";
    }

    public GroupPacketExtension(GroupAction action, Map<String, String> members, boolean useServerName) {
        this.action = action;
        // The map is stored as given, not copied, so later changes the caller makes to it appear
        // in the packet.
        this.members = members;
        time = System.currentTimeMillis() + "";
        this.useServerName = useServerName;
    }

    public GroupPacketExtension(GroupAction action, Map<String, String> members, String msgId, long time, boolean useServerName) {
        this.action = action;
        this.members = members;
        this.msgId = msgId;
        this.time = time + "";
        this.useServerName = useServerName;
    }

    /**
     * Single member; the server name is used when it is not empty
     */
    public GroupPacketExtension(GroupAction action, String jid, String msgId, String serverName) {
        this.action = action;
        this.members.put(jid, serverName);
        this.msgId = msgId;
        time = System.currentTimeMillis() + "";
        // serverName must not be null, because isEmpty is called on it. The flag is on only for a
        // non-empty name.
        useServerName = !serverName.isEmpty();
    }

    public GroupAction getAction() {
        return action;
    }

    public ArrayList<String> getDisplayJids(Context context) {
        /**
         * Add server name if it's available
         */
        ArrayList<String> jids = new ArrayList<>();
        if(getUseServerName()) {
            for(Map.Entry<String, String> entry : members.entrySet()) {
                String jid = entry.getKey();
                String serverName = entry.getValue();
                String localPart = AddressUtils.parseLocalpart(jid);
                // Only the local part of the JID is kept; the host comes from the stored server
                // name, through DomainManager.
                jids.add(DomainManager.Companion.buildJidWithHost(context, localPart, serverName));
            }
        } else {
            jids = new ArrayList<>(members.keySet());
        }

        return jids;
    }

    public String getMsgId() {
        return msgId;
    }

    public ArrayList<User> getUsers() {
        ArrayList<User> members = new ArrayList<>();
        for (Map.Entry<String, String> entry : this.members.entrySet()) {
            String jid = entry.getKey();
            String serverName = entry.getValue();
            // Skip JIDs on a conference domain
            boolean hideJContact = false;
            if (jid != null && jid.contains("@")) {
                hideJContact = AddressUtils.parseDomain(jid).contains("conference");
                jid = AddressUtils.parseLocalpart(jid);
            }

            if (!hideJContact) {
                members.add(new User(jid, serverName));
            }
        }
        return members;
    }

    public boolean getUseServerName() {
        return useServerName;
    }

    public String buildXml(boolean includeParentTag) {
        String xml = "";
        String members = "";
        for (Map.Entry<String, String> entry : this.members.entrySet()) {
            String jid = entry.getKey();
            if(useServerName) {
                members += "<jid serverName='" + entry.getValue() + "'>" + jid + "</jid>";
            } else {
                members += "<jid>" + jid + "</jid>";
            }
        }
        String msgId = "";
        // msgId must not be null here. An empty id leaves out the msgId child.
        if (this.msgId.length() > 0)
            msgId = "<msgId>" + this.msgId + "</msgId>";
        // The xmlns attribute is written only when includeParentTag is true, which is what toXML
        // requests. The action is lower-cased, so KICK becomes kick. The body is appended as-is
        // after the members and the msgId.
        xml += "<group"
                + (includeParentTag ? " xmlns='" + getNamespace() + "'" : "")
                + " action='" + action.toString().toLowerCase() + "'"
                + " time='" + time + "'>"
                + members
                + msgId
                + body
                + "</group>";
        return xml;
    }

    @Override
    public String getElementName() {
        return "group";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return buildXml(true);
    }

    /**
     * Reads the action and time attributes, the jid children (with their serverName attribute,
     * when present) and msgId back into a GroupPacketExtension.
     */
    public static final class Provider extends ExtensionElementProvider<GroupPacketExtension> {
        @Override
        public GroupPacketExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            String actionText = parser.getAttributeValue("", "action");
            GroupAction action = null;
            // Actions are matched against the enum names, ignoring case. If none matches, the
            // action stays null.
            for (GroupAction candidate : GroupAction.values()) {
                if (candidate.toString().equalsIgnoreCase(actionText)) {
                    action = candidate;
                }
            }
            String timeText = parser.getAttributeValue("", "time");
            // A missing or empty time attribute falls back to the current time. A non-numeric
            // value makes Long.parseLong throw.
            long time = timeText == null || timeText.isEmpty() ? System.currentTimeMillis() : Long.parseLong(timeText);
            Map<String, String> members = new HashMap<>();
            String msgId = "";
            boolean useServerName = false;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("jid".equals(name)) {
                        String serverName = parser.getAttributeValue("", "serverName");
                        // A serverName attribute on any single jid turns useServerName on for the
                        // whole packet. Jids without the attribute map to the empty string.
                        if (serverName != null) {
                            useServerName = true;
                        }
                        // nextText reads the JID text and leaves the parser on the jid end tag. A
                        // repeated JID replaces the earlier entry.
                        members.put(parser.nextText(), serverName == null ? "" : serverName);
                    } else if ("msgId".equals(name)) {
                        msgId = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return new GroupPacketExtension(action, members, msgId, time, useServerName);
        }
    }
}
