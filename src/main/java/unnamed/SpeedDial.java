/*
 * Holds one speed-dial entry as non-null strings plus favorite, global and selected flags, and
 * moves it between three forms. parseList builds fresh entries from a phonebook JSON array and
 * ignores the fields of the instance it is called on. toJson writes an entry back with the same
 * keys, and toContact copies it into a PhonebookContact. displayName, getName and the has-checks
 * build what a row shows from the stored names and numbers.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One speed-dial entry of the phonebook (get/phonebook/speeddial/{user} and .../global), a copy
 * of the contact it was made from plus its speed-dial type. The JSON keys are the phonebook's
 * ones (see PhonebookContact) and are written back the same way by SpeedDialJson. The dialed number is
 * the phone number: number and phoneNumber are one field. equals is identity, so list removal
 * and selection work on the very entries of a list.
 */
public class SpeedDial {
    /**
     * Every string starts as "", so an entry made with new and never parsed still works with
     * getName, displayName and the has-checks instead of failing on null.
     */
    private String contactId = "";
    private String firstName = "";
    private String lastName = "";
    private String firstNamePronunciation = "";
    private String lastNamePronunciation = "";
    private String otherName = "";
    private String company = "";
    private String department = "";
    private String jobTitle = "";
    private String phoneNumber = "";
    /**
     * mobileNumber, otherNumber and smsNumber have no setters in this class, so only parseList
     * fills them.
     */
    private String mobileNumber = "";
    private String otherNumber = "";
    private String smsNumber = "";
    private String recordType = "";
    private String recordOwner = "";
    private String username = "";
    private String type = "";
    private String tag = "";
    private boolean favorite;
    /** Set when the entry came from the global list; global entries are never sent back. */
    private boolean global;
    /** Screen state only, never stored. */
    private boolean selected;

    /**
     * Gives an empty entry; parseList starts from one for each parsed object and then sets its
     * fields directly.
     */
    public SpeedDial() {
    }

    /** Parses a user list; see parseList(JSONArray, boolean). */
    public List<SpeedDial> parseList(JSONArray array) {
        return parseList(array, false);
    }

    /**
     * One entry per JSON object of the array; entries that are not objects are skipped. Missing
     * keys leave "" (false for isFavorite).
     */
    public List<SpeedDial> parseList(JSONArray array, boolean global) {
        // An empty array, or one holding no objects, gives an empty list rather than null.
        List<SpeedDial> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, such as a number or
            // string, so the result can be shorter than the array.
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            SpeedDial speedDial = new SpeedDial();
            // The "bookid" fallback is used only when "id" is missing. For example, {"bookid":"7"}
            // gives "7", and with neither key the id is "".
            speedDial.contactId = object.optString("id", object.optString("bookid", ""));
            speedDial.firstName = object.optString("firstname", "");
            speedDial.lastName = object.optString("lastname", "");
            speedDial.firstNamePronunciation = object.optString("firstname_p", "");
            speedDial.lastNamePronunciation = object.optString("lastname_p", "");
            speedDial.otherName = object.optString("othername", "");
            speedDial.company = object.optString("company", "");
            speedDial.department = object.optString("department", "");
            speedDial.jobTitle = object.optString("jobTitle", "");
            // Feeds getNumber, uniqueKey and the last fallback of displayName.
            speedDial.phoneNumber = object.optString("phone_number", "");
            speedDial.mobileNumber = object.optString("mobile_number", "");
            speedDial.otherNumber = object.optString("other_number", "");
            speedDial.smsNumber = object.optString("sms_number", "");
            speedDial.recordType = object.optString("recordType", "");
            speedDial.recordOwner = object.optString("recordOwner", "");
            speedDial.username = object.optString("username", "");
            speedDial.type = object.optString("type", "");
            speedDial.tag = object.optString("tag", "");
            speedDial.favorite = object.optBoolean("isFavorite", false);
            // All entries from one call get the same flag, so user and global arrays must be
            // parsed in separate calls.
            speedDial.global = global;
            list.add(speedDial);
        }
        return list;
    }

    /** The JSON object SpeedDialJson sends, with the keys parseList reads. */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Written only under "id", so an entry parsed from "bookid" goes back with its id under
        // "id".
        object.put("id", contactId);
        object.put("firstname", firstName);
        object.put("lastname", lastName);
        object.put("firstname_p", firstNamePronunciation);
        object.put("lastname_p", lastNamePronunciation);
        object.put("othername", otherName);
        object.put("company", company);
        object.put("department", department);
        object.put("jobTitle", jobTitle);
        object.put("phone_number", phoneNumber);
        object.put("mobile_number", mobileNumber);
        object.put("other_number", otherNumber);
        object.put("sms_number", smsNumber);
        object.put("recordType", recordType);
        object.put("recordOwner", recordOwner);
        object.put("username", username);
        object.put("type", type);
        object.put("tag", tag);
        // isFavorite is written as a JSON boolean. The global and selected flags are not written
        // at all.
        object.put("isFavorite", favorite);
        return object;
    }

    /** Entries with the same contact and number are the same speed dial. */
    public String uniqueKey() {
        // For example, id "12" and number "100" give "12|100". Two entries without an id but with
        // the same number share a key.
        return contactId + "|" + phoneNumber;
    }

    /** The contact this entry was made from, as far as the entry knows it. */
    public PhonebookContact toContact(FrsipApplication application) {
        PhonebookContact contact = new PhonebookContact();
        contact.setContactId(contactId);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setFirstNamePronunciation(firstNamePronunciation);
        contact.setLastNamePronunciationValue(lastNamePronunciation);
        contact.setOtherName(otherName);
        contact.setCompany(company);
        contact.setDepartment(department);
        contact.setJobTitle(jobTitle);
        contact.setPhoneNumber(phoneNumber);
        contact.setMobileNumber(mobileNumber);
        contact.setOtherNumber(otherNumber);
        contact.setSmsNumber(smsNumber);
        contact.setRecordType(recordType);
        contact.setRecordOwner(recordOwner);
        contact.setFavorite(favorite);
        // username, type and tag are not copied to the contact. updateIndexes runs last, after
        // every copied field is set.
        contact.updateIndexes(application);
        return contact;
    }

    /** First and last name in the user's contact order, else the one given, else the number. */
    public String displayName(Context context) {
        // The ordered form needs both names. Order 0 gives "Ann Lee"; any other value gives "Lee
        // Ann".
        if (!firstName.isEmpty() && !lastName.isEmpty()) {
            return AppUtils.getContactsOrderBy(context) == 0 ? firstName + ' ' + lastName : lastName + ' ' + firstName;
        }
        // With one name only, getName returns that name alone, for example "Ann". With no name it
        // returns "", and the phone number is shown instead.
        String name = getName();
        return name.isEmpty() ? phoneNumber : name;
    }

    /** First and last name, "" when the entry has none. */
    public String getName() {
        // trim removes the joining space when one name is empty, so "" and "Lee" give "Lee".
        return (firstName + " " + lastName).trim();
    }

    public boolean getHasName() {
        return !getName().isEmpty();
    }

    public String getNumber() {
        return phoneNumber;
    }

    public void setNumber(String number) {
        // The same field as setPhoneNumber, so the dialed number and the phone number cannot
        // differ.
        this.phoneNumber = number;
    }

    public boolean getHasNumber() {
        // A number of only whitespace counts as none: " " gives false, though getNumber returns it
        // unchanged.
        return !phoneNumber.trim().isEmpty();
    }

    public boolean getHasMobileNumber() {
        return !mobileNumber.trim().isEmpty();
    }

    public boolean getHasOtherNumber() {
        return !otherNumber.trim().isEmpty();
    }

    public boolean getHasSmsNumber() {
        return !smsNumber.trim().isEmpty();
    }

    public boolean isGlobal() {
        // SpeedDialAdapter checks this to stop global rows from being selected.
        return global;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Kept only on this object; toJson leaves it out, so a reparsed entry starts unselected.
        this.selected = selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstNamePronunciation() {
        return firstNamePronunciation;
    }

    public void setFirstNamePronunciation(String firstNamePronunciation) {
        this.firstNamePronunciation = firstNamePronunciation;
    }

    public String getLastNamePronunciation() {
        return lastNamePronunciation;
    }

    public void setLastNamePronunciation(String lastNamePronunciation) {
        this.lastNamePronunciation = lastNamePronunciation;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getOtherNumber() {
        return otherNumber;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getRecordOwner() {
        return recordOwner;
    }

    public void setRecordOwner(String recordOwner) {
        this.recordOwner = recordOwner;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Shows the unique key, type and global flag, but no names.
        return "SpeedDial(" + uniqueKey() + ", type=" + type + ", global=" + global + ")";
    }
}
