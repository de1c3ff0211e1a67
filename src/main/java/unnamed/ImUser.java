package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welsanor.messaging.crosssite.DomainManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A contact offered when starting a conversation: its id ("system-..." / "native-..." prefixed
 * for those sources), full name and numbers by type ("IM", "SMS", "Mobile", "Phone", "Other"),
 * as the contact maps of ContactDatabase carry them (keys "id" and "fullName" plus one key per
 * number type). One number is selected: the IM id when there is one, else the first number; the
 * number switch dialog selects another. An IM id is a bare user name, or user@domain for a user
 * of another site; any other number is messaged as the SMS user "sms_" + number.
 */
public final class ImUser {

    private final String id;
    private final String name;
    private final LinkedHashMap<String, String> numbers = new LinkedHashMap<>();
    private String selectedExtensionType;
    private String mSelectedExtension;
    private boolean smsFlag;

    public ImUser(Map<String, String> contact) {
        String contactId = contact.get("id");
        String fullName = contact.get("fullName");
        this.id = contactId != null ? contactId : "";
        this.name = fullName != null ? fullName : "";
        for (Map.Entry<String, String> entry : contact.entrySet()) {
            if (!"id".equals(entry.getKey()) && !"fullName".equals(entry.getKey())) {
                numbers.put(entry.getKey(), entry.getValue());
            }
        }
        if (numbers.containsKey("IM")) {
            setSelectedExtension("IM", numbers.get("IM"));
        } else if (!numbers.isEmpty()) {
            Map.Entry<String, String> first = numbers.entrySet().iterator().next();
            setSelectedExtension(first.getKey(), first.getValue());
        }
    }

    /**
     * A contact with a single IM id; setSmsFlag(true) makes the number an SMS number instead.
     */
    public ImUser(String id, String name, String number) {
        this.id = id;
        this.name = name;
        numbers.put("IM", number);
        setSelectedExtension("IM", number);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getNumbers() {
        return numbers;
    }

    public void setSelectedExtension(String type, String extension) {
        this.selectedExtensionType = type;
        this.mSelectedExtension = extension != null ? extension : "";
    }

    public String getmSelectedExtension() {
        return mSelectedExtension != null ? mSelectedExtension : "";
    }

    public void setSmsFlag(boolean sms) {
        this.smsFlag = sms;
    }

    /**
     * Type of the selected number: "IM", or the number type ("SMS" for a flagged number).
     */
    public String getType() {
        if (smsFlag) return "SMS";
        return selectedExtensionType != null ? selectedExtensionType : "";
    }

    /**
     * The selected number as shown.
     */
    public String getNumber() {
        return getmSelectedExtension();
    }

    public boolean isSms() {
        return !"IM".equals(getType()) && !getNumber().isEmpty();
    }

    /**
     * The typed-in number offered as a new recipient: no contact id and no name.
     */
    public boolean isAddNew() {
        return id.isEmpty() && name.isEmpty();
    }

    /**
     * How many numbers the contact has to choose from (the number switch is offered for more
     * than one).
     */
    public Integer getExtensionType() {
        return numbers.size();
    }

    public String getLabel() {
        return name.isEmpty() ? getNumber() : name;
    }

    /**
     * The messaging user name: the IM user without its domain, or "sms_" + number.
     */
    public String getExtension() {
        String number = getNumber();
        if (isSms()) return "sms_" + number;
        int at = number.indexOf('@');
        return at >= 0 ? number.substring(0, at) : number;
    }

    /**
     * An IM id of another site carries its domain (user@domain).
     */
    public boolean isCrossSite() {
        return "IM".equals(getType()) && getNumber().contains("@");
    }

    public String getDomain(Context context) {
        if (isCrossSite()) {
            String number = getNumber();
            return number.substring(number.indexOf('@') + 1);
        }
        return AccountInfo.getDomain(context);
    }

    /**
     * user@serverName, the name the server gives the user's site.
     */
    public String getCrossSiteUsername(Context context) {
        return getExtension() + "@" + DomainManager.Companion.getDomainNameForDomain(context, getDomain(context));
    }

    public String getJid(Context context) {
        return getExtension() + "@" + getDomain(context);
    }

    public boolean isSameContact(ImUser other, Context context) {
        return getJid(context).equals(other.getJid(context));
    }

    /**
     * Key of the server avatar: the IM id, or the messaging user name when there is none.
     */
    public String getAvatarUrl() {
        String im = numbers.get("IM");
        return im != null && !im.isEmpty() ? im : getExtension();
    }

    /**
     * Phone-book contacts show their photo from the device's contacts.
     */
    public boolean usesLocalPhoto() {
        return id.startsWith("native-");
    }

    public String getLocalPhoto(Context context) {
        long contactId = Long.parseLong(id.substring("native-".length()));
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
    }

    @Override
    public String toString() {
        return "ImUser(id = " + id + ", name = " + name + ", numbers = " + numbers
                + ", selected = " + getType() + ":" + getNumber() + ")";
    }
}
