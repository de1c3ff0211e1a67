package unnamed;

import com.welsanor.messaging.v2.data.Location;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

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
        return "<location xmlns='" + getNamespace() + "'>"
                + "<isLive>" + StringUtils.escapeForXml(isLive) + "</isLive>"
                + "<latitude>" + StringUtils.escapeForXml(latitude) + "</latitude>"
                + "<longitude>" + StringUtils.escapeForXml(longitude) + "</longitude>"
                + "</location>";
    }
}
