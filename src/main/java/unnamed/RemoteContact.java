/*
 * Holds a contact as a map from column name to text. put fills the map, and each getter reads one
 * column through a lookup that turns an absent or null value into an empty string.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * One contact as the legacy contacts server sends it, keyed by the columns of the contacts table
 * ({@link ContactJsonParser#getColumnName}). A field the server left out reads as "".
 */
public final class RemoteContact {

    private final Map<String, String> values = new HashMap<>();

    public void put(String column, String value) {
        // A second put for the same column replaces the first value.
        values.put(column, value);
    }

    /**
     * Keys are matched exactly, including case. The getters use "id", "FirstName" and "nameTitle"
     * as written, so a value stored under "Id" reads as empty.
     */
    private String get(String column) {
        String value = values.get(column);
        // Storing null and never storing the column read the same.
        return value == null ? "" : value;
    }

    public String getId() { return get("id"); }

    public String getFirstName() { return get("FirstName"); }

    public String getLastName() { return get("LastName"); }

    public String getOtherName() { return get("OtherName"); }

    public String getNameTitle() { return get("nameTitle"); }

    public String getCompany() { return get("Company"); }

    public String getDepartment() { return get("Department"); }

    public String getJobTitle() { return get("JobTitle"); }

    public String getPhoneNumber() { return get("PhoneNumber"); }

    public String getMobileNumber() { return get("MobileNumber"); }

    public String getOtherNumber() { return get("OtherNumber"); }

    public String getSmsNumber() { return get("SMSNumber"); }

    public String getFax() { return get("Fax"); }

    public String getEmail() { return get("Email"); }

    public String getLocation() { return get("Location"); }

    public String getRecordType() { return get("recordType"); }

    public String getRecordOwner() { return get("recordOwner"); }

    public String getFirstNamePronunciation() { return get("firstNamePronunciation"); }

    public String getLastNamePronunciation() { return get("lastNamePronunciation"); }
}
