package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * SIP headers of the incoming INVITEs (such as X-NC-Ringtone or X-NC-URI-InProgress), kept by
 * remote username so that screens shown later for the call can still read them. A header never
 * received reads as "".
 */
public final class CallHeaderCache {

    private static final CallHeaderCache INSTANCE = new CallHeaderCache();

    private final Map<String, Map<String, String>> headers = new HashMap<>();

    private CallHeaderCache() {
    }

    public static CallHeaderCache getInstance() {
        return INSTANCE;
    }

    /** A null value (header absent from the INVITE) is kept as "". */
    public synchronized void putHeader(String username, String name, String value) {
        Map<String, String> userHeaders = headers.get(username);
        if (userHeaders == null) {
            userHeaders = new HashMap<>();
            headers.put(username, userHeaders);
        }
        userHeaders.put(name, value == null ? "" : value);
    }

    public synchronized String getHeader(String username, String name) {
        Map<String, String> userHeaders = headers.get(username);
        String value = userHeaders != null ? userHeaders.get(name) : null;
        return value == null ? "" : value;
    }

    /** Forgets the headers of every call. */
    public synchronized void clear() {
        headers.clear();
    }

    /** The X-NC-Info-* headers describing the caller (name, department, ...), kept like the others. */
    public void putInfoHeader(String username, String name, String value) {
        putHeader(username, name, value);
    }
}
