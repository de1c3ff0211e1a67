package unnamed;

import android.content.SharedPreferences;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

/**
 * DataStorage kept in a SharedPreferences file, each value as a Base64 string. Keys get
 * KEY_PREFIX, so values stored here never collide with plain preference entries of the same name
 * in that file.
 */
public final class SharedPrefDataStorage extends DataStorage {

    private static final String KEY_PREFIX = "data_storage.";
    private final SharedPreferences preferences;

    public SharedPrefDataStorage(SharedPreferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.preferences = preferences;
    }

    @Override
    public byte[] read(String key, byte[] defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        String value = preferences.getString(KEY_PREFIX + key, null);
        return value == null ? defaultValue : Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * null removes the entry.
     */
    @Override
    public void write(String key, byte[] data) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences.Editor editor = preferences.edit();
        if (data == null) {
            editor.remove(KEY_PREFIX + key);
        } else {
            editor.putString(KEY_PREFIX + key, Base64.encodeToString(data, Base64.NO_WRAP));
        }
        editor.apply();
    }
}
