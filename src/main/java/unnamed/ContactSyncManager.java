package unnamed;

import android.content.Context;
import android.os.SystemClock;

/**
 * Syncs the contacts kept in {@link ContactDatabase} with the server, as the phonebook events of
 * the event dispatcher ask. A sync that is not forced is skipped while the last one is recent.
 */
public final class ContactSyncManager {

    /** A sync that is not forced waits this long after the previous one. */
    private static final long MIN_SYNC_INTERVAL_MS = 60 * 1000L;

    private static ContactSyncManager instance;

    private long lastSyncTime;

    private ContactSyncManager() {
    }

    public static synchronized ContactSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    /**
     * Starts a sync. {@code fromLas} picks the directory request of unified builds over the
     * phonebook request; both replace the stored contacts when the answer arrives.
     */
    public synchronized void syncContacts(Context context, boolean force, boolean fromLas) {
        long now = SystemClock.elapsedRealtime();
        if (!force && lastSyncTime != 0 && now - lastSyncTime < MIN_SYNC_INTERVAL_MS) {
            Logger2.debug("Contacts were synced recently. Skipping sync");
            return;
        }
        lastSyncTime = now;
        Logger2.debug("Syncing contacts (fromLas = " + fromLas + ")");
        new ContactDatabase(context.getApplicationContext()).syncContacts(fromLas);
    }
}
