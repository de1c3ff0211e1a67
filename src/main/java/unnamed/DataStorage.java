package unnamed;

import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

/**
 * A key-value store of byte arrays. Strings are kept as their UTF-8 bytes.
 */
public abstract class DataStorage {

    /**
     * Returns the bytes stored under key, or defaultValue when there are none.
     */
    public abstract byte[] read(String key, byte[] defaultValue);

    /**
     * When bit 2 of mask is set, defaultValue is ignored and null is used instead. A non-null
     * handler always throws.
     */
    public static byte[] read$default(DataStorage dataStorage, String key, byte[] defaultValue, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: read");
        }
        return dataStorage.read(key, (mask & 2) != 0 ? null : defaultValue);
    }

    /**
     * Stores data under key, replacing what was there.
     */
    public abstract void write(String key, byte[] data);

    public final String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        byte[] data = read(key, null);
        return data == null ? defaultValue : new String(data, StandardCharsets.UTF_8);
    }

    public final void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        write(key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }
}
