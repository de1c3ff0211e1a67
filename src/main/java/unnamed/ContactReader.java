package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Reads data of a contact of the device address book.
 */
public final class ContactReader {

    private ContactReader() {
    }

    /**
     * Opens the photo of the address book contact with the given id; null when it has none.
     */
    public static InputStream openPhotoStream(ContentResolver resolver, String contactId) {
        return ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
    }
}
