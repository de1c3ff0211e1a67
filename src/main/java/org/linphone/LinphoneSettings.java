package org.linphone;

import unnamed.ContactDatabase;

/**
 * State the legacy contact screens share while one contact is shown or edited.
 */
public final class LinphoneSettings {

    /** The contact the detail screen shows; reloaded from the database after a server refresh. */
    public static ContactDatabase currentContact;

    /** The contact the edit button hands to the editor. */
    public static ContactDatabase contactToEdit;

    /** Set while the editor of the shown contact is being opened. */
    public static boolean editContactPending;

    /** The editor edits an existing contact. */
    public static boolean isEditMode;

    /** The editor creates a new contact. */
    public static boolean isNewContact;

    private LinphoneSettings() {
    }
}
