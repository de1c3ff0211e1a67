package unnamed;

import android.content.Context;
import android.provider.ContactsContract;

/**
 * Tells the contacts provider (the app's sync authority, com.android.contacts) that the data
 * behind it changed, so observers reload and, with syncToNetwork, the sync adapter runs.
 */
public final class SyncNotifier {

    private SyncNotifier() {
    }

    /** The account or the server changed (a login starts). */
    public static void notifyChange(Context context, boolean syncToNetwork) {
        context.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, syncToNetwork);
    }

    /** The app's contacts were updated (a contacts sync finished). */
    public static void notifyContactsUpdated(Context context, boolean syncToNetwork) {
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, syncToNetwork);
    }
}
