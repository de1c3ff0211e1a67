/*
 * Carries one command element, made of a type and optional text data, in a custom namespace. The
 * enum's toString gives the wire name and parseCommandType maps that name back, ignoring case.
 * buildXml writes the element and the nested Provider reads it back. A new type needs matching
 * cases in both toString and parseCommandType, or it cannot round-trip.
 */
package com.welsanor.messaging.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import unnamed.CollectionUtils;

public class CommandExtension implements ExtensionElement {

    public enum CommandType {
        UPDATE_GROUP,
        UPDATE_BLOCKLIST,
        UPDATE_BROADCAST_LIST,
        UPDATE_PERMISSION,
        JOIN_GROUP,
        LEAVE_GROUP,
        UPDATE_EXTRA,
        UPDATE_PHONEBOOK,
        UPDATE_AVATAR,
        LOGOUT;

        @Override
        public String toString() {
            // Every current constant has a case below, so this stays null only for a constant that
            // lacks one.
            String strType = null;

            switch (this) {
                case UPDATE_GROUP:
                    strType = "updateGroup";
                    break;
                case UPDATE_BLOCKLIST:
                    strType = "updateBlocklist";
                    break;
                case UPDATE_BROADCAST_LIST:
                    strType = "updateBroadcastList";
                    break;
                case UPDATE_PERMISSION:
                    strType = "updatePermission";
                    break;
                case JOIN_GROUP:
                    strType = "joinGroup";
                    break;
                case LEAVE_GROUP:
                    strType = "leaveGroup";
                    break;
                case UPDATE_EXTRA:
                    strType = "updateExtra";
                    break;
                case UPDATE_PHONEBOOK:
                    strType = "updatePhonebook";
                    break;
                case UPDATE_AVATAR:
                    strType = "updateAvatar";
                    break;
                case LOGOUT:
                    strType = "logout";
                    break;
            }

            return strType;
        }
    }

    public CommandType type;
    public String data;

    public CommandExtension(CommandType type, String data) {
        this.type = type;

        if (data != null)
            this.data = data;
    }

    public static CommandType parseCommandType(String type) {
        // Appending "" turns a null argument into the text null, which matches no name. Null input
        // therefore returns null instead of throwing, and so does any unknown name.
        if ((type + "").equalsIgnoreCase("updateGroup")) {
            return CommandType.UPDATE_GROUP;
        } else if ((type + "").equalsIgnoreCase("updateBroadcastList")) {
            return CommandType.UPDATE_BROADCAST_LIST;
        } else if ((type + "").equalsIgnoreCase("updateBlocklist")) {
            return CommandType.UPDATE_BLOCKLIST;
        } else if ((type + "").equalsIgnoreCase("updatePermission")) {
            return CommandType.UPDATE_PERMISSION;
        } else if ((type + "").equalsIgnoreCase("joinGroup")) {
            return CommandType.JOIN_GROUP;
        } else if ((type + "").equalsIgnoreCase("leaveGroup")) {
            return CommandType.LEAVE_GROUP;
        } else if ((type + "").equalsIgnoreCase("updateExtra")) {
            return CommandType.UPDATE_EXTRA;
        } else if ((type + "").equalsIgnoreCase("updatePhonebook")) {
            return CommandType.UPDATE_PHONEBOOK;
        } else if ((type + "").equalsIgnoreCase("updateAvatar")) {
            return CommandType.UPDATE_AVATAR;
        } else if ((type + "").equalsIgnoreCase("logout")) {
            return CommandType.LOGOUT;
        }
        return null;
    }

    public CommandType getType() {
        return type;
    }

    public String buildXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<command xmlns = '");
        xml.append(getNamespace());
        xml.append("' type='");
        xml.append(type == null ? null : type.toString());
        // When CollectionUtils.isEmpty reports the data empty, the element self-closes, as in
        // type='logout'/>. Otherwise the data is XML-escaped and written as the element's text.
        xml.append(CollectionUtils.isEmpty(data) ? "'/>" : "'" + ">" + StringUtils.escapeForXml(data) + "</command>");
        return xml.toString();
    }

    @Override
    public String getElementName() {
        return "command";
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
     * Reads the type attribute and the element text (the command's data) back into a
     * CommandExtension.
     */
    public static final class Provider extends ExtensionElementProvider<CommandExtension> {
        @Override
        public CommandExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The type attribute is read with no namespace. A missing or unknown type gives a null
            // type rather than an error.
            CommandType type = parseCommandType(parser.getAttributeValue("", "type"));
            // parseElementText consumes the element's text, and the constructor stores it as data.
            return new CommandExtension(type, PacketParserUtils.parseElementText(parser));
        }
    }
}
