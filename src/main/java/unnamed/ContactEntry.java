package unnamed;

import android.content.Context;

/**
 * One row of the legacy contacts table as the contact lists show it: the names, the directory
 * (uchat) fields, and whether the row opens a new letter section.
 */
public final class ContactEntry {
    public String id = "";
    public String firstName = "";
    public String lastName = "";
    public String firstNamePronunciation = "";
    public String lastNamePronunciation = "";
    public String imUser = "";
    public String fullName = "";
    public String employeeType = "";
    public String faculty = "";
    public String department = "";
    public String studyProgram = "";
    public String studyYear = "";
    public String studyLevel = "";

    /** Set by {@link ContactDatabase#markSectionHeaders}: the first row of a letter section. */
    public boolean showHeader;

    /**
     * The directory's full name when there is one, else first and last name in the order the
     * contacts-order setting picks (0: first name first).
     */
    public String getDisplayName(Context context) {
        if (fullName != null && !fullName.trim().isEmpty()) {
            return fullName.trim();
        }
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (first.isEmpty()) {
            return last;
        }
        if (last.isEmpty()) {
            return first;
        }
        return AppUtils.getContactsOrderBy(context) == 0 ? first + " " + last : last + " " + first;
    }

    @Override
    public String toString() {
        return "ContactEntry(id=" + id + ", firstName=" + firstName + ", lastName=" + lastName + ")";
    }
}
