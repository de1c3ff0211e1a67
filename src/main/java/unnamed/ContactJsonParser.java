package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phonebook entries of the legacy contacts server: maps its JSON field names to the
 * columns of the contacts table, and parses a list of entries.
 */
public final class ContactJsonParser {

    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        COLUMNS.put("id", "id");
        COLUMNS.put("ssoid", "id");
        COLUMNS.put("bookid", "id");
        COLUMNS.put("firstname", "FirstName");
        COLUMNS.put("lastname", "LastName");
        COLUMNS.put("othername", "OtherName");
        COLUMNS.put("nametitle", "nameTitle");
        COLUMNS.put("company", "Company");
        COLUMNS.put("department", "Department");
        COLUMNS.put("jobTitle", "JobTitle");
        COLUMNS.put("phone_number", "PhoneNumber");
        COLUMNS.put("mobile_number", "MobileNumber");
        COLUMNS.put("other_number", "OtherNumber");
        COLUMNS.put("sms_number", "SMSNumber");
        COLUMNS.put("fax", "Fax");
        COLUMNS.put("email", "Email");
        COLUMNS.put("location", "Location");
        COLUMNS.put("buddy", "Buddy");
        COLUMNS.put("ringtype", "RingType");
        COLUMNS.put("owner", "owner");
        COLUMNS.put("recordType", "recordType");
        COLUMNS.put("recordOwner", "recordOwner");
        COLUMNS.put("firstname_p", "firstNamePronunciation");
        COLUMNS.put("lastname_p", "lastNamePronunciation");
        COLUMNS.put("im_user", "imUser");
        COLUMNS.put("full_name", "uchat_fullname");
        COLUMNS.put("employee_type", "uchat_employee_type");
        COLUMNS.put("faculty_office_resrch_cntr", "uchat_faculty");
        COLUMNS.put("dept_unit_code", "uchat_department");
        COLUMNS.put("sty_pgm", "uchat_sty_pgm");
        COLUMNS.put("sty_year", "uchat_sty_year");
        COLUMNS.put("sty_level", "uchat_sty_level");
    }

    /** Whether the server field {@code key} is stored in the contacts table. */
    public static boolean isContactField(String key) {
        return COLUMNS.containsKey(key);
    }

    /** The contacts-table column of the server field {@code key}. */
    public static String getColumnName(String key) {
        return COLUMNS.get(key);
    }

    /**
     * Parses the server's answer: a JSON array of entries, or an object holding them under "list".
     * Fields that are not stored are skipped; an unreadable answer gives an empty list.
     */
    public List<RemoteContact> parseContacts(Reader reader) {
        List<RemoteContact> contacts = new ArrayList<>();
        try {
            StringBuilder text = new StringBuilder();
            BufferedReader in = new BufferedReader(reader);
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line);
            }
            String json = text.toString().trim();
            JSONArray entries = json.startsWith("[")
                    ? new JSONArray(json)
                    : new JSONObject(json).optJSONArray("list");
            if (entries == null) {
                return contacts;
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                RemoteContact contact = new RemoteContact();
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (isContactField(key) && !entry.isNull(key)) {
                        contact.put(getColumnName(key), entry.optString(key));
                    }
                }
                contacts.add(contact);
            }
        } catch (IOException | JSONException e) {
            Logger2.error("Unable to parse contacts: " + e.getMessage());
        }
        return contacts;
    }
}
