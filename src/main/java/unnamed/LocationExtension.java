/*
 * Carries a shared location in a message stanza as a Smack extension element. toXML writes the
 * three fields as escaped child elements, and Provider reads such an element back field by field,
 * so a location comes through the round trip intact. toLocation turns it into the app's stored
 * Location record for a given message id.
 */
package unnamed;

import com.welsanor.messaging.v2.data.Location;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack extension carrying a shared location: isLive ("0" for a one-off position), latitude and
 * longitude, all as strings.
 */
public final class LocationExtension implements ExtensionElement {

    public final String isLive;
    public final String latitude;
    public final String longitude;

    public LocationExtension(String isLive, String latitude, String longitude) {
        this.isLive = isLive;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getIsLive() {
        return isLive;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * The stored form of this location, belonging to the message with the given id.
     */
    public Location toLocation(String messageId) {
        return new Location(messageId, isLive, latitude, longitude);
    }

    @Override
    public String getElementName() {
        return "location";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Each value is XML-escaped, so a field containing < or & still gives well-formed XML.
        return "<location xmlns='" + getNamespace() + "'>"
                + "<isLive>" + StringUtils.escapeForXml(isLive) + "</isLive>"
                + "<latitude>" + StringUtils.escapeForXml(latitude) + "</latitude>"
                + "<longitude>" + StringUtils.escapeForXml(longitude) + "</longitude>"
                + "</location>";
    }

    /**
     * Reads the isLive, latitude and longitude children back into a LocationExtension.
     */
    public static final class Provider extends ExtensionElementProvider<LocationExtension> {
        @Override
        public LocationExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // A field missing from the element stays an empty string. Children with other names
            // are read and ignored.
            String isLive = "";
            String latitude = "";
            String longitude = "";
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // nextText reads the child's text and leaves the parser on that child's end
                    // tag. The loop therefore never sees that end tag, so it cannot be taken for
                    // the closing location tag.
                    String text = parser.nextText();
                    if ("isLive".equals(tag)) {
                        isLive = text;
                    } else if ("latitude".equals(tag)) {
                        latitude = text;
                    } else if ("longitude".equals(tag)) {
                        longitude = text;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return new LocationExtension(isLive, latitude, longitude);
        }
    }
}
