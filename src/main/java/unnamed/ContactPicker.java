package unnamed;

import com.welsanor.contacts.picker.ContactPickerActivity;

/**
 * The keys of picking a contact through the app's main activity: the caller starts the main
 * activity with the title extra, and the pick comes back with the result code and the name and
 * number extras that com.welsanor.contacts.picker.ContactPickerActivity also answers with, plus the
 * contact's email.
 */
public final class ContactPicker {
    private ContactPicker() {
    }

    public static String getExtraTitle() {
        return "com.welsanor.contacts.picker.ContactPicker.TITLE";
    }

    /** "true" asks the picker to offer only contacts that can be picked for the caller's list. */
    public static String getExtraFilter() {
        return "com.welsanor.contacts.picker.ContactPicker.FILTER";
    }

    /** ContactPickerActivity.RESULT_CODE. */
    public static int getResultNumberSelected() {
        return ContactPickerActivity.RESULT_CODE;
    }

    /** ContactPickerActivity.EXTRA_CONTACT_NAME. */
    public static String getExtraName() {
        return "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NAME";
    }

    public static String getExtraEmail() {
        return "com.welsanor.contacts.picker.ContactPicker.EMAIL";
    }

    /** ContactPickerActivity.EXTRA_CONTACT_NUMBER. */
    public static String getExtraNumber() {
        return "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NUMBER";
    }
}
