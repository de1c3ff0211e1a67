// Stand-in for the Linphone SDK (mediastreamer2) type org.linphone.mediastream.Log, written for
// this app's callers: only the members they use.
package org.linphone.mediastream;

/** Log lines of the media layer, written to the Android log under the tag "mediastream". */
public final class Log {
    private static final String TAG = "mediastream";

    private Log() {
    }

    public static void d(Object... objects) {
        android.util.Log.d(TAG, join(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(TAG, join(objects));
    }

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
