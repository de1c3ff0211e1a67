/*
 * Models one phonebook contact as Gson reads it from JSON, and derives display names, phone
 * numbers, sort indexes and favorite state from its fields. Display methods put first and last
 * name in the order AppUtils.getContactsOrderBy selects, then decode HTML entities. updateIndexes
 * fills the four public index fields that getIndexLetter and getIndexLetterPronunciation read, so
 * it should run after name fields change. Favorite state lives either in the favorite field or in
 * FavoriteStore; saveFavorite and isFavorite pick between them with the same two feature checks.
 * Many methods call length() on string fields, so those fields are expected to be non-null.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.Html;

import com.welsanor.contacts.R;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.KUtilsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.CollectionsKt;
import com.google.gson.annotations.SerializedName;

/**
 * Three tests of sameness differ here. equals compares 28 fields, including contactId, recordType
 * and favorite, but not faculty, group, the index fields or synced. isSameContact compares only
 * the 16 content fields that isEmpty checks. The has-methods treat whitespace-only values as
 * absent, where isEmpty does not.
 */
public class PhonebookContact {
    /**
     * Static holder that gives callers the type names and the field-name list without needing an
     * instance.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Equal to the literal "User" that isCurrentUser compares recordType with, and returned by
     * both userType and defaultRecordType.
     */
    public static final String USER_TYPE = "User";
    public static final String STUDENT_TYPE = "STUDENT";
    /**
     * Gson fills contactId from any of the keys "id", "ssoid" or "bookid" and writes it back as
     * "id"; if one JSON object holds more than one of them, the last one read wins.
     */
    @SerializedName(alternate = {"ssoid", "bookid"}, value = "id")
    private String contactId;
    @SerializedName("im_user")
    private String imUser;
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;
    @SerializedName("othername")
    private String otherName;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("firstname_p")
    private String firstNamePronunciation;
    @SerializedName("lastname_p")
    private String lastNamePronunciation;
    @SerializedName("nametitle")
    private String nameTitle;
    @SerializedName("company")
    private String company;
    /**
     * Read from "department" or "dept_unit_code", and always written as "department".
     */
    @SerializedName(alternate = {"dept_unit_code"}, value = "department")
    private String department;
    @SerializedName("jobTitle")
    private String jobTitle;
    @SerializedName("employee_type")
    private String employeeType;
    @SerializedName("faculty_office_resrch_cntr")
    private String faculty;
    @SerializedName("sty_pgm")
    private String studentProgram;
    @SerializedName("sty_year")
    private String studentYear;
    @SerializedName("sty_level")
    private String studentLevel;
    /**
     * Read from "phone_number" or "tel_no"; getPrimaryNumber tries this number first.
     */
    @SerializedName(alternate = {"tel_no"}, value = "phone_number")
    private String phoneNumber;
    @SerializedName("mobile_number")
    private String mobileNumber;
    @SerializedName("other_number")
    private String otherNumber;
    /**
     * Read from "sms_number", "sms1" or "sms2", so an object carrying both sms1 and sms2 keeps
     * only one of them.
     */
    @SerializedName(alternate = {"sms1", "sms2"}, value = "sms_number")
    private String smsNumber;
    @SerializedName("fax")
    private String fax;
    @SerializedName("email")
    private String email;
    @SerializedName("location")
    private String location;
    @SerializedName("buddy")
    private String buddy;
    @SerializedName("ringtype")
    private String ringType;
    @SerializedName("recordType")
    private String recordType;
    @SerializedName("recordOwner")
    private String recordOwner;
    /**
     * Local favorite flag. isFavorite returns it only when favorite support is enabled or the
     * favorite store is disabled; otherwise it asks FavoriteStore by contactId.
     */
    @SerializedName("isFavorite")
    private boolean favorite;
    /**
     * -1 means no group, which isUngrouped checks; it is also the value the no-argument
     * constructor sets.
     */
    @SerializedName("group")
    private int group;
    /**
     * Sort keys written by updateIndexes: indexFirst is the normalized name in first-last order
     * and indexLast in last-first order. The two pronunciation fields are keys derived from them,
     * with the leading character rewritten as updateIndexes describes.
     */
    public String indexFirst;
    public String indexLast;
    public String indexFirstPronunciation;
    public String indexLastPronunciation;
    /**
     * Set on contacts read from the server's favorite list, which are in step with the server.
     * Kept out of JSON and of the database.
     */
    private transient boolean synced;

    /**
     * Passes mask -1, which has all 32 bits set, and mask2 3, which has bits 0 and 1 set, so every
     * parameter takes its default. All 28 text fields become "", favorite becomes false, group
     * becomes -1, and each index field becomes a one-character string of getSlashCharacter(). Gson
     * uses this constructor when it exists, so keys missing from the JSON keep these values.
     */
    public PhonebookContact() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, false, 0, null, null, null, null, -1, 3,
                null);
    }

    /**
     * Stores every argument as given, with no trimming, validation or index update. Null strings
     * are accepted here, but the methods that call length() on those fields then throw
     * NullPointerException.
     */
    public PhonebookContact(String id, String imUser, String firstName, String lastName, String otherName, String fullName,
            String firstNamePronunciation, String lastNamePronunciation, String nameTitle, String company,
            String department, String jobTitle, String employeeType, String faculty, String studentProgram,
            String studentYear, String studentLevel, String phoneNumber, String mobileNumber, String otherNumber,
            String smsNumber, String fax, String email, String location, String buddy, String ringType,
            String recordType, String recordOwner, boolean isFavorite, int group, String indexFirst, String indexLast,
            String indexFirstPronunciation, String indexLastPronunciation) {
        this.contactId = id;
        this.imUser = imUser;
        this.firstName = firstName;
        this.lastName = lastName;
        this.otherName = otherName;
        this.fullName = fullName;
        this.firstNamePronunciation = firstNamePronunciation;
        this.lastNamePronunciation = lastNamePronunciation;
        this.nameTitle = nameTitle;
        this.company = company;
        this.department = department;
        this.jobTitle = jobTitle;
        this.employeeType = employeeType;
        this.faculty = faculty;
        this.studentProgram = studentProgram;
        this.studentYear = studentYear;
        this.studentLevel = studentLevel;
        this.phoneNumber = phoneNumber;
        this.mobileNumber = mobileNumber;
        this.otherNumber = otherNumber;
        this.smsNumber = smsNumber;
        this.fax = fax;
        this.email = email;
        this.location = location;
        this.buddy = buddy;
        this.ringType = ringType;
        this.recordType = recordType;
        this.recordOwner = recordOwner;
        this.favorite = isFavorite;
        this.group = group;
        this.indexFirst = indexFirst;
        this.indexLast = indexLast;
        this.indexFirstPronunciation = indexFirstPronunciation;
        this.indexLastPronunciation = indexLastPronunciation;
    }

    // Substitutes the default value for every parameter whose bit is set in the masks.
    public PhonebookContact(String id, String imUser, String firstName, String lastName, String otherName, String fullName,
            String firstNamePronunciation, String lastNamePronunciation, String nameTitle, String company,
            String department, String jobTitle, String employeeType, String faculty, String studentProgram,
            String studentYear, String studentLevel, String phoneNumber, String mobileNumber, String otherNumber,
            String smsNumber, String fax, String email, String location, String buddy, String ringType,
            String recordType, String recordOwner, boolean isFavorite, int group, String indexFirst, String indexLast,
            String indexFirstPronunciation, String indexLastPronunciation, int mask, int mask2,
            DefaultConstructorMarker marker) {
        // Bit n of mask stands for parameter n, counting from 0. For example, bit 0 is id,
        // 0x20000000 (bit 29) is group, which then gets -1, and Integer.MIN_VALUE (bit 31) is
        // indexLast. The 33rd and 34th parameters, the pronunciation indexes, do not fit in 32
        // bits and use bits 0 and 1 of mask2. Text fields default to "" and favorite defaults to
        // false.
        this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? "" : imUser, (mask & 4) != 0 ? "" : firstName,
                (mask & 8) != 0 ? "" : lastName, (mask & 0x10) != 0 ? "" : otherName,
                (mask & 0x20) != 0 ? "" : fullName, (mask & 0x40) != 0 ? "" : firstNamePronunciation,
                (mask & 0x80) != 0 ? "" : lastNamePronunciation, (mask & 0x100) != 0 ? "" : nameTitle,
                (mask & 0x200) != 0 ? "" : company, (mask & 0x400) != 0 ? "" : department,
                (mask & 0x800) != 0 ? "" : jobTitle, (mask & 0x1000) != 0 ? "" : employeeType,
                (mask & 0x2000) != 0 ? "" : faculty, (mask & 0x4000) != 0 ? "" : studentProgram,
                (mask & 0x8000) != 0 ? "" : studentYear, (mask & 0x10000) != 0 ? "" : studentLevel,
                (mask & 0x20000) != 0 ? "" : phoneNumber, (mask & 0x40000) != 0 ? "" : mobileNumber,
                (mask & 0x80000) != 0 ? "" : otherNumber, (mask & 0x100000) != 0 ? "" : smsNumber,
                (mask & 0x200000) != 0 ? "" : fax, (mask & 0x400000) != 0 ? "" : email,
                (mask & 0x800000) != 0 ? "" : location, (mask & 0x1000000) != 0 ? "" : buddy,
                (mask & 0x2000000) != 0 ? "" : ringType, (mask & 0x4000000) != 0 ? "" : recordType,
                (mask & 0x8000000) != 0 ? "" : recordOwner,
                (mask & 0x10000000) != 0 ? false : isFavorite, (mask & 0x20000000) != 0 ? -1 : group,
                (mask & 0x40000000) != 0 ? String.valueOf(KUtilsKt.getSlashCharacter()) : indexFirst,
                (mask & Integer.MIN_VALUE) != 0 ? String.valueOf(KUtilsKt.getSlashCharacter()) : indexLast,
                (mask2 & 1) != 0 ? String.valueOf(KUtilsKt.getSlashCharacter()) : indexFirstPronunciation,
                (mask2 & 2) != 0 ? String.valueOf(KUtilsKt.getSlashCharacter()) : indexLastPronunciation);
    }

    public static final String studentType() {
        return STUDENT_TYPE;
    }

    public static final String userType() {
        return USER_TYPE;
    }

    /** The record type of a contact the user creates: the user's own (see isCurrentUser). */
    public static final String defaultRecordType() {
        return USER_TYPE;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getUserType() {
            return PhonebookContact.userType();
        }

        public final String getStudentType() {
            return PhonebookContact.studentType();
        }

        /**
         * Returns a new ArrayList on each call, so a caller may change it freely. Its 25 entries
         * are Java field names, not JSON keys (for example "firstName", not "firstname"). It
         * leaves out contactId, recordType, recordOwner, favorite, group and the index fields.
         */
        public final ArrayList<String> getContactFieldNames() {
            return CollectionsKt.arrayListOf("firstName", "lastName", "otherName", "nameTitle", "company", "department",
                    "jobTitle", "phoneNumber", "mobileNumber", "otherNumber", "smsNumber", "fax", "email", "location",
                    "buddy", "ringType", "firstNamePronunciation", "lastNamePronunciation", "fullName",
                    "employeeType", "faculty", "studentProgram", "studentYear", "studentLevel", "imUser");
        }
    }

    public final String getLastNamePronunciation() {
        return this.lastNamePronunciation;
    }

    public final void setFirstNamePronunciation(String str) {
        this.firstNamePronunciation = str;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setFullName(String str) {
        this.fullName = str;
    }

    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    public final void setGroup(int group) {
        this.group = group;
    }

    public final String getNameTitle() {
        return this.nameTitle;
    }

    public final void setContactId(String id) {
        this.contactId = id;
    }

    /**
     * Joins the two pronunciations only when both are non-empty: first-last when
     * getContactsOrderBy returns 0, otherwise last-first. For example, "Taro" and "Yamada" give
     * "Taro Yamada" or "Yamada Taro". With one missing it returns the other alone, and with both
     * empty it returns "". Both fields must be non-null, and the & operator always evaluates both
     * length checks.
     */
    public String getFormattedPronunciationName(Context context) {
        String name;
        if ((this.firstNamePronunciation.length() > 0) & (this.lastNamePronunciation.length() > 0)) {
            if (AppUtils.getContactsOrderBy(context) == 0) {
                name = this.firstNamePronunciation + ' ' + this.lastNamePronunciation;
            } else {
                name = this.lastNamePronunciation + ' ' + this.firstNamePronunciation;
            }
            // The joined name is decoded here once and returned directly.
            return (Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(name)).toString();
        } else if (this.firstNamePronunciation.length() == 0) {
            name = this.lastNamePronunciation;
        } else {
            name = this.firstNamePronunciation;
        }
        // Above Android N the flags overload of Html.fromHtml is used, otherwise the one-argument
        // form. Both decode entities such as "&amp;" to "&" and strip tags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(name).toString();
    }

    public final void setImUser(String str) {
        this.imUser = str;
    }

    /**
     * Keys are the localized labels of the four number kinds and values are the trimmed numbers. A
     * number that is empty or only whitespace gets no entry, so the map holds zero to four
     * entries. Because it is a HashMap, its iteration order does not follow the phone, mobile,
     * other, SMS order.
     */
    public final Map<String, String> getContactNumbers(Context context) {
        Map<String, String> numbers = new HashMap<>();
        if (hasPhoneNumber()) {
            String label = context.getString(R.string.contact_view_phone_number);
            numbers.put(label, StringsKt.trim((CharSequence) this.phoneNumber).toString());
        }
        if (hasMobileNumber()) {
            String label = context.getString(R.string.contact_view_mobile_number);
            numbers.put(label, StringsKt.trim((CharSequence) this.mobileNumber).toString());
        }
        if (hasOtherNumber()) {
            String label = context.getString(R.string.contact_view_other_number);
            numbers.put(label, StringsKt.trim((CharSequence) this.otherNumber).toString());
        }
        if (hasSmsNumber()) {
            String label = context.getString(R.string.contact_view_sms_number);
            numbers.put(label, StringsKt.trim((CharSequence) this.smsNumber).toString());
        }
        return numbers;
    }

    public final void setIndexFirst(String str) {
        this.indexFirst = str;
    }

    public final String getOtherName() {
        return this.otherName;
    }

    public final void setIndexLast(String str) {
        this.indexLast = str;
    }

    public final String getOtherNumber() {
        return this.otherNumber;
    }

    public final void setJobTitle(String str) {
        this.jobTitle = str;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final void setLastName(String str) {
        this.lastName = str;
    }

    /**
     * Falls back from phone to mobile to other to SMS, taking the first whose has-check passes.
     * The SMS number is returned even if blank, so with all four blank the result is "" after
     * trimming. Example: phone " " and mobile " 090 " give "090".
     */
    public final String getPrimaryNumber() {
        String number = this.phoneNumber;
        if (!hasPhoneNumber()) {
            number = this.mobileNumber;
            if (!hasMobileNumber()) {
                number = this.otherNumber;
                if (!hasOtherNumber()) {
                    number = this.smsNumber;
                }
            }
        }
        return StringsKt.trim((CharSequence) number).toString();
    }

    public final void setLastNamePronunciationValue(String str) {
        this.lastNamePronunciation = str;
    }

    public final String getRecordOwner() {
        return this.recordOwner;
    }

    public final void setLocation(String str) {
        this.location = str;
    }

    public final String getRecordType() {
        return this.recordType;
    }

    public final void setMobileNumber(String str) {
        this.mobileNumber = str;
    }

    public final String getRingType() {
        return this.ringType;
    }

    public final void setNameTitle(String str) {
        this.nameTitle = str;
    }

    public final String getSmsNumber() {
        return this.smsNumber;
    }

    public final void setOtherName(String str) {
        this.otherName = str;
    }

    public final String getStudentLevel() {
        return this.studentLevel;
    }

    public final void setOtherNumber(String str) {
        this.otherNumber = str;
    }

    public final String getStudentProgram() {
        return this.studentProgram;
    }

    public final void setPhoneNumber(String str) {
        this.phoneNumber = str;
    }

    public final String getStudentYear() {
        return this.studentYear;
    }

    public final void setRecordOwner(String str) {
        this.recordOwner = str;
    }

    /**
     * StringsKt.isBlank is true for empty and whitespace-only text, so this is true only when the
     * company has at least one non-whitespace character; "  " gives false. The other has-methods
     * follow the same rule.
     */
    public final boolean hasCompany() {
        return !StringsKt.isBlank(this.company) && this.company.length() > 0;
    }

    public final void setRecordType(String str) {
        this.recordType = str;
    }

    /**
     * Faculty and the student fields do not count as work info here.
     */
    public final boolean hasWorkInfo() {
        return hasCompany() || hasJobTitle() || hasDepartment();
    }

    public final void setRingType(String str) {
        this.ringType = str;
    }

    public final boolean hasDepartment() {
        return !StringsKt.isBlank(this.department) && this.department.length() > 0;
    }

    public final void setSmsNumber(String str) {
        this.smsNumber = str;
    }

    public final boolean hasEmail() {
        return !StringsKt.isBlank(this.email) && this.email.length() > 0;
    }

    public final void setStudentLevel(String str) {
        this.studentLevel = str;
    }

    /**
     * Uses the non-short-circuit &, so both operands always run, but the result matches the &&
     * form of the other checks.
     */
    public final boolean hasFaculty() {
        return !StringsKt.isBlank(this.faculty) & (this.faculty.length() > 0);
    }

    public final void setStudentProgram(String str) {
        this.studentProgram = str;
    }

    public final boolean hasFax() {
        return !StringsKt.isBlank(this.fax) && this.fax.length() > 0;
    }

    public final void setStudentYear(String str) {
        this.studentYear = str;
    }

    public final boolean hasJobTitle() {
        return !StringsKt.isBlank(this.jobTitle) && this.jobTitle.length() > 0;
    }

    /**
     * Always updates the in-memory flag. It writes to FavoriteStore, keyed by contactId, only when
     * favorite support is not enabled and the store is not disabled. That is exactly the case in
     * which isFavorite reads from the store, so the two stay in step.
     */
    public final void saveFavorite(Context context, boolean isFavorite) {
        this.favorite = isFavorite;
        boolean useStore = false;
        // | evaluates both feature checks before the negation; useStore ends up true only when
        // both return false.
        if (!(AppUtils.isSupportFavoriteEnabled(context) | DeviceFeatures.isFavoriteStoreDisabled(context))) {
            useStore = true;
        }
        if (useStore) {
            FavoriteStore.instance.save(context, this.contactId, isFavorite);
        }
    }

    public final boolean hasLocation() {
        return !StringsKt.isBlank(this.location) && this.location.length() > 0;
    }

    public final boolean hasImUser() {
        return !StringsKt.isBlank(this.imUser) && this.imUser.length() > 0;
    }

    public final boolean hasMobileNumber() {
        return !StringsKt.isBlank(this.mobileNumber) && this.mobileNumber.length() > 0;
    }

    public final boolean hasNameTitle() {
        return !StringsKt.isBlank(this.nameTitle) && this.nameTitle.length() > 0;
    }

    /**
     * True only when recordOwner equals the username from Profile.getUsername and recordType is
     * exactly "User". Intrinsics.areEqual tolerates nulls, so a null recordOwner matches only a
     * null username.
     */
    public final boolean isCurrentUser(Context context) {
        return Intrinsics.areEqual(this.recordOwner, Profile.getUsername(context))
                & Intrinsics.areEqual(this.recordType, "User");
    }

    public final boolean hasOtherName() {
        return !StringsKt.isBlank(this.otherName) && this.otherName.length() > 0;
    }

    public final String getBuddy() {
        return this.buddy;
    }

    public final boolean hasOtherNumber() {
        return !StringsKt.isBlank(this.otherNumber) && this.otherNumber.length() > 0;
    }

    public final String getCompany() {
        return this.company;
    }

    public final boolean hasPhoneNumber() {
        return !StringsKt.isBlank(this.phoneNumber) && this.phoneNumber.length() > 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Any other type, null included, goes to Object.equals, which compares identity and so
        // yields false.
        if (!(obj instanceof PhonebookContact)) {
            return super.equals(obj);
        }
        // Compares 27 text fields null-safely, plus the favorite flag. Faculty, group, the four
        // index fields and synced are left out, so two contacts that differ only in those count as
        // equal.
        return Intrinsics.areEqual(this.contactId, ((PhonebookContact) obj).contactId) & Intrinsics.areEqual(this.imUser, ((PhonebookContact) obj).imUser) & Intrinsics.areEqual(this.firstName, ((PhonebookContact) obj).firstName) & Intrinsics.areEqual(this.lastName, ((PhonebookContact) obj).lastName) & Intrinsics.areEqual(this.otherName, ((PhonebookContact) obj).otherName) & Intrinsics.areEqual(this.fullName, ((PhonebookContact) obj).fullName) & Intrinsics.areEqual(this.firstNamePronunciation, ((PhonebookContact) obj).firstNamePronunciation) & Intrinsics.areEqual(this.lastNamePronunciation, ((PhonebookContact) obj).lastNamePronunciation) & Intrinsics.areEqual(this.nameTitle, ((PhonebookContact) obj).nameTitle) & Intrinsics.areEqual(this.company, ((PhonebookContact) obj).company) & Intrinsics.areEqual(this.department, ((PhonebookContact) obj).department) & Intrinsics.areEqual(this.jobTitle, ((PhonebookContact) obj).jobTitle) & Intrinsics.areEqual(this.employeeType, ((PhonebookContact) obj).employeeType) & Intrinsics.areEqual(this.studentProgram, ((PhonebookContact) obj).studentProgram) & Intrinsics.areEqual(this.studentYear, ((PhonebookContact) obj).studentYear) & Intrinsics.areEqual(this.studentLevel, ((PhonebookContact) obj).studentLevel) & Intrinsics.areEqual(this.phoneNumber, ((PhonebookContact) obj).phoneNumber) & Intrinsics.areEqual(this.mobileNumber, ((PhonebookContact) obj).mobileNumber) & Intrinsics.areEqual(this.otherNumber, ((PhonebookContact) obj).otherNumber) & Intrinsics.areEqual(this.smsNumber, ((PhonebookContact) obj).smsNumber) & Intrinsics.areEqual(this.fax, ((PhonebookContact) obj).fax) & Intrinsics.areEqual(this.email, ((PhonebookContact) obj).email) & Intrinsics.areEqual(this.location, ((PhonebookContact) obj).location) & Intrinsics.areEqual(this.buddy, ((PhonebookContact) obj).buddy) & Intrinsics.areEqual(this.ringType, ((PhonebookContact) obj).ringType) & Intrinsics.areEqual(this.recordType, ((PhonebookContact) obj).recordType) & Intrinsics.areEqual(this.recordOwner, ((PhonebookContact) obj).recordOwner) & (this.favorite == ((PhonebookContact) obj).favorite);
    }

    public final String getDepartment() {
        return this.department;
    }

    /**
     * True when either pronunciation has at least one non-whitespace character.
     */
    public final boolean hasPronunciation() {
        return (!StringsKt.isBlank(this.firstNamePronunciation) && this.firstNamePronunciation.length() > 0) || (!StringsKt.isBlank(this.lastNamePronunciation) && this.lastNamePronunciation.length() > 0);
    }

    /**
     * Takes the first rule that applies. Both names present gives them joined in the configured
     * order; neither name but a fullName gives fullName; one name gives that name alone. Next come
     * the primary number, then imUser, and if nothing matches, contactId remains. The result is
     * HTML-decoded like the pronunciation name. Example: empty names and fullName with phone "
     * 0123 " give "0123".
     */
    public String getDisplayName(Context context) {
        String name = this.contactId;
        if ((this.firstName.length() > 0) & (this.lastName.length() > 0)) {
            if (AppUtils.getContactsOrderBy(context) == 0) {
                name = this.firstName + ' ' + this.lastName;
            } else {
                name = this.lastName + ' ' + this.firstName;
            }
        } else if ((this.firstName.length() == 0) & (this.lastName.length() == 0) & (this.fullName.length() > 0)) {
            name = this.fullName;
        } else if ((this.firstName.length() == 0) & (this.lastName.length() > 0)) {
            name = this.lastName;
        } else if ((this.lastName.length() == 0) & (this.firstName.length() > 0)) {
            name = this.firstName;
        } else if (getPrimaryNumber().length() > 0) {
            name = getPrimaryNumber();
        } else if (this.imUser.length() > 0) {
            name = this.imUser;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(name).toString();
    }

    public final boolean hasSmsNumber() {
        return !StringsKt.isBlank(this.smsNumber) && this.smsNumber.length() > 0;
    }

    public final String getEmail() {
        return this.email;
    }

    /**
     * Treats "-" like a missing value, as hasStudentProgram and hasStudentYear also do.
     */
    public final boolean hasStudentLevel() {
        return !StringsKt.isBlank(this.studentLevel) & (this.studentLevel.length() > 0) & (!Intrinsics.areEqual(this.studentLevel, "-"));
    }

    public final String getEmployeeType() {
        return this.employeeType;
    }

    public final boolean hasStudentProgram() {
        return !StringsKt.isBlank(this.studentProgram) & (this.studentProgram.length() > 0) & (!Intrinsics.areEqual(this.studentProgram, "-"));
    }

    public final String getFaculty() {
        return this.faculty;
    }

    public final boolean hasStudentYear() {
        return !StringsKt.isBlank(this.studentYear) & (this.studentYear.length() > 0) & (!Intrinsics.areEqual(this.studentYear, "-"));
    }

    /**
     * Because the store path ignores the favorite field, calling setFavorite alone does not change
     * this result in that mode; saveFavorite does.
     */
    public final boolean isFavorite(Context context) {
        if (AppUtils.isSupportFavoriteEnabled(context) | DeviceFeatures.isFavoriteStoreDisabled(context)) {
            return this.favorite;
        }
        return FavoriteStore.instance.isFavorite(context, this.contactId);
    }

    /**
     * Counts only pronunciations, other name and title; first, last and full names do not make
     * this true.
     */
    public final boolean hasAnyName() {
        return hasPronunciation() || hasOtherName() || hasNameTitle();
    }

    public final String getFax() {
        return this.fax;
    }

    /**
     * Builds sort keys from the name fields, with pronunciations taking priority, and passes each
     * combined name through normalizeKana. All name and pronunciation fields must be non-null
     * because each is checked with length().
     */
    public final void updateIndexes(Context context) {
        String firstPart;
        // firstPart is the first-name pronunciation if set. Otherwise it is firstName, but only
        // when no last-name pronunciation exists; otherwise fullName; otherwise "". Example:
        // firstName "Ann", lastNamePronunciation "lee" and fullName "" give firstPart "" and
        // lastPart "lee".
        if (this.firstNamePronunciation.length() > 0) {
            firstPart = this.firstNamePronunciation;
        } else if ((this.firstName.length() > 0) & (this.lastNamePronunciation.length() == 0)) {
            firstPart = this.firstName;
        } else if (this.fullName.length() > 0) {
            firstPart = this.fullName;
        } else {
            firstPart = "";
        }
        String lastPart = "";
        // lastPart follows the same pattern: the last-name pronunciation, else lastName only when
        // there is no first-name pronunciation, else "".
        if (this.lastNamePronunciation.length() > 0) {
            lastPart = this.lastNamePronunciation;
        } else if ((this.lastName.length() > 0) & (this.firstNamePronunciation.length() == 0)) {
            lastPart = this.lastName;
        }
        ContactsQueryHelper contactsQueryHelper = ContactsQueryHelper.INSTANCE;
        // Both parts present give "first last"; otherwise the result is whichever part is
        // non-empty, or "" if neither is.
        String firstIndex = String.valueOf(contactsQueryHelper.normalizeKana(
                (firstPart.length() > 0) & (lastPart.length() > 0) ? firstPart + ' ' + lastPart
                        : lastPart.length() == 0 ? firstPart : lastPart));
        // Symbols in this character class are replaced by getSlashCharacter() when they lead a
        // key.
        Pattern specialCharPattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]");
        this.indexFirst = firstIndex;
        char c = '\uffff';
        // When the result is empty, indexFirst has just been set to "", while
        // indexFirstPronunciation keeps whatever value it had before.
        if (firstIndex.length() > 0) {
            // Without any pronunciation, only the first character is kept, followed by the highest char value.
            if (this.firstNamePronunciation.length() == 0 && this.lastNamePronunciation.length() == 0) {
                firstIndex = firstIndex.charAt(0) + "\uffff";
            }
            this.indexFirstPronunciation = firstIndex;
            char[] firstChars = firstIndex.toCharArray();
            firstChars[0] = specialCharPattern.matcher(String.valueOf(this.indexFirstPronunciation.charAt(0))).find()
                    ? KUtilsKt.getSlashCharacter()
                    : Character.isDigit(this.indexFirstPronunciation.charAt(0)) ? '\uffff' : firstChars[0];
            this.indexFirstPronunciation = new String(firstChars);
            // Favorites get getDotCharacter() prepended unless the favorite store is disabled.
            // This check reads the favorite field, not isFavorite.
            if (this.favorite && !DeviceFeatures.isFavoriteStoreDisabled(context)) {
                this.indexFirstPronunciation = KUtilsKt.getDotCharacter() + this.indexFirstPronunciation;
            }
        }
        // Reorders to "last first" for indexLast by reusing firstPart; when lastPart is empty,
        // firstPart is left unchanged.
        if ((lastPart.length() > 0) & (firstPart.length() > 0)) {
            firstPart = lastPart + ' ' + firstPart;
        } else if (lastPart.length() != 0) {
            firstPart = lastPart;
        }
        String lastIndex = String.valueOf(contactsQueryHelper.normalizeKana(firstPart));
        this.indexLast = lastIndex;
        if (lastIndex.length() > 0) {
            if (this.firstNamePronunciation.length() == 0 && this.lastNamePronunciation.length() == 0) {
                lastIndex = lastIndex.charAt(0) + "\uffff";
            }
            this.indexLastPronunciation = lastIndex;
            char[] lastChars = lastIndex.toCharArray();
            boolean isSpecial = specialCharPattern.matcher(String.valueOf(this.indexLastPronunciation.charAt(0))).find();
            if (isSpecial) {
                c = KUtilsKt.getSlashCharacter();
            } else if (!Character.isDigit(this.indexLastPronunciation.charAt(0))) {
                c = lastChars[0];
            }
            lastChars[0] = c;
            this.indexLastPronunciation = new String(lastChars);
            if (this.favorite && !DeviceFeatures.isFavoriteStoreDisabled(context)) {
                this.indexLastPronunciation = KUtilsKt.getDotCharacter() + this.indexLastPronunciation;
            }
        }
    }

    public final String getFirstName() {
        return this.firstName;
    }

    /**
     * True only when all 16 content fields are null or empty. Unlike the has-methods, it counts a
     * whitespace-only value as content. contactId, imUser, fullName, recordType and the student
     * fields are not checked.
     */
    public final boolean isEmpty() {
        CharSequence titleText = this.nameTitle;
        if (!(titleText == null || titleText.length() == 0)) {
            return false;
        }
        CharSequence firstNameText = this.firstName;
        if (!(firstNameText == null || firstNameText.length() == 0)) {
            return false;
        }
        CharSequence lastNameText = this.lastName;
        if (!(lastNameText == null || lastNameText.length() == 0)) {
            return false;
        }
        CharSequence otherNameText = this.otherName;
        if (!(otherNameText == null || otherNameText.length() == 0)) {
            return false;
        }
        CharSequence firstPronunciationText = this.firstNamePronunciation;
        if (!(firstPronunciationText == null || firstPronunciationText.length() == 0)) {
            return false;
        }
        CharSequence lastPronunciationText = this.lastNamePronunciation;
        if (!(lastPronunciationText == null || lastPronunciationText.length() == 0)) {
            return false;
        }
        CharSequence phoneText = this.phoneNumber;
        if (!(phoneText == null || phoneText.length() == 0)) {
            return false;
        }
        CharSequence mobileText = this.mobileNumber;
        if (!(mobileText == null || mobileText.length() == 0)) {
            return false;
        }
        CharSequence otherNumberText = this.otherNumber;
        if (!(otherNumberText == null || otherNumberText.length() == 0)) {
            return false;
        }
        CharSequence smsText = this.smsNumber;
        if (!(smsText == null || smsText.length() == 0)) {
            return false;
        }
        CharSequence faxText = this.fax;
        if (!(faxText == null || faxText.length() == 0)) {
            return false;
        }
        CharSequence emailText = this.email;
        if (!(emailText == null || emailText.length() == 0)) {
            return false;
        }
        CharSequence companyText = this.company;
        if (!(companyText == null || companyText.length() == 0)) {
            return false;
        }
        CharSequence jobTitleText = this.jobTitle;
        if (!(jobTitleText == null || jobTitleText.length() == 0)) {
            return false;
        }
        CharSequence departmentText = this.department;
        if (!(departmentText == null || departmentText.length() == 0)) {
            return false;
        }
        CharSequence locationText = this.location;
        return locationText == null || locationText.length() == 0;
    }

    public final String getFirstNamePronunciation() {
        return this.firstNamePronunciation;
    }

    /**
     * Compares, null-safely, the same 16 fields that isEmpty checks. It ignores contactId, imUser,
     * fullName, favorite and the record fields, so two records with different ids can match.
     * contact must not be null.
     */
    public final boolean isSameContact(PhonebookContact contact) {
        return (Intrinsics.areEqual(this.nameTitle, contact.nameTitle) & Intrinsics.areEqual(this.firstName, contact.firstName) & Intrinsics.areEqual(this.lastName, contact.lastName) & Intrinsics.areEqual(this.otherName, contact.otherName) & Intrinsics.areEqual(this.firstNamePronunciation, contact.firstNamePronunciation) & Intrinsics.areEqual(this.lastNamePronunciation, contact.lastNamePronunciation) & Intrinsics.areEqual(this.phoneNumber, contact.phoneNumber) & Intrinsics.areEqual(this.mobileNumber, contact.mobileNumber) & Intrinsics.areEqual(this.otherNumber, contact.otherNumber) & Intrinsics.areEqual(this.smsNumber, contact.smsNumber) & Intrinsics.areEqual(this.fax, contact.fax) & Intrinsics.areEqual(this.email, contact.email) & Intrinsics.areEqual(this.company, contact.company) & Intrinsics.areEqual(this.jobTitle, contact.jobTitle) & Intrinsics.areEqual(this.department, contact.department)) & Intrinsics.areEqual(this.location, contact.location);
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final boolean getFavorite() {
        return this.favorite;
    }

    public final int getGroup() {
        return this.group;
    }

    public final boolean isUngrouped() {
        return this.group == -1;
    }

    /** The contact id, as the legacy contacts database names it. */
    public final String getId() {
        return this.contactId;
    }

    public final String getContactId() {
        return this.contactId;
    }

    /**
     * Case-insensitive, so "customer" and "CUSTOMER" both match; a null recordType gives false.
     */
    public final boolean isCustomer() {
        return StringsKt.equals(this.recordType, "Customer", true);
    }

    public final String getImUser() {
        return this.imUser;
    }

    public final void setBuddy(String str) {
        this.buddy = str;
    }

    /**
     * Takes the first character of indexFirst, or of indexLast when the order setting is not 0,
     * and upper-cases it in the default locale. An empty index, which updateIndexes stores when it
     * finds no name, makes substring throw StringIndexOutOfBoundsException.
     */
    public String getIndexLetter(Context context) {
        String fullIndex;
        if (AppUtils.getContactsOrderBy(context) == 0) {
            fullIndex = this.indexFirst;
        } else {
            fullIndex = this.indexLast;
        }
        String substring = fullIndex.substring(0, 1);
        Locale locale = Locale.getDefault();
        return substring.toUpperCase(locale);
    }

    public final void setCompany(String str) {
        this.company = str;
    }

    public final String getIndexFirst() {
        return this.indexFirst;
    }

    public final void setDepartment(String str) {
        this.department = str;
    }

    @Override
    public String toString() {
        // Lists only the id, IM user, first and last names, the four numbers, the record type and
        // the favorite flag.
        return "Contact(id='" + this.contactId + "', imUser='" + this.imUser + "', firstName='" + this.firstName + "', lastName='" + this.lastName + "', phoneNumber='" + this.phoneNumber + "', mobileNumber='" + this.mobileNumber + "', otherNumber='" + this.otherNumber + "', smsNumber='" + this.smsNumber + "', recordType='" + this.recordType + "', isFavorite=" + this.favorite + ')';
    }

    public final String getIndexFirstPronunciation() {
        return this.indexFirstPronunciation;
    }

    public final void setEmail(String str) {
        this.email = str;
    }

    public String getIndexLetterPronunciation(Context context) {
        String fullIndex;
        if (AppUtils.getContactsOrderBy(context) == 0) {
            fullIndex = this.indexFirstPronunciation;
        } else {
            fullIndex = this.indexLastPronunciation;
        }
        String substring = fullIndex.substring(0, 1);
        Locale locale = Locale.getDefault();
        return substring.toUpperCase(locale);
    }

    public final void setEmployeeType(String str) {
        this.employeeType = str;
    }

    public final String getIndexLast() {
        return this.indexLast;
    }

    public final void setFaculty(String str) {
        this.faculty = str;
    }

    public final String getIndexLastPronunciation() {
        return this.indexLastPronunciation;
    }

    /**
     * Changes only the field; unlike saveFavorite, it writes nothing to FavoriteStore.
     */
    public final void setFavorite(boolean value) {
        this.favorite = value;
    }

    public final boolean isSynced() {
        return this.synced;
    }

    public final void setSynced(boolean synced) {
        this.synced = synced;
    }

    public final String getJobTitle() {
        return this.jobTitle;
    }

    public final void setFax(String str) {
        this.fax = str;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final void setFirstName(String str) {
        this.firstName = str;
    }
}
