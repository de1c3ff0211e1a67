/*
 * Counts the signed-in user's missed calls in the default shared preferences, under a key made of
 * the username followed by a fixed suffix, so each user keeps a separate count.
 */
package unnamed;

import android.content.Context;

import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.profile.Profile;

/** How many calls the signed-in user missed, kept per user in the preferences. */
public final class MissedCallCounter {

    public static final MissedCallCounter INSTANCE = new MissedCallCounter();

    private static final String KEY_SUFFIX = "com.welsanor.key.missed.call.count";

    private MissedCallCounter() {
    }

    public int getMissedCallCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(Profile.getUsername(context) + KEY_SUFFIX, 0);
    }

    public void incrementMissedCallCount(Context context) {
        // With no stored value the read gives 0, so the first increment stores 1; apply writes to
        // disk asynchronously.
        int count = getMissedCallCount(context) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(Profile.getUsername(context) + KEY_SUFFIX, count).apply();
        Logger2.debug("Missed calls: %d", count);
    }
}
