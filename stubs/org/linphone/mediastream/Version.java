// Stand-in for the Linphone SDK (mediastreamer2) type org.linphone.mediastream.Version, written
// for this app's callers: only the members they use.
package org.linphone.mediastream;

import android.os.Build;

/** What the device's Android version and hardware allow the media layer to do. */
public final class Version {
    private Version() {
    }

    public static boolean sdkStrictlyBelow(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    /** True on devices with more than one processor core. */
    public static boolean hasFastCpu() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }

    /** Video calls need Android 2.3 (API 9) or later. */
    public static boolean isVideoCapable() {
        return !sdkStrictlyBelow(Build.VERSION_CODES.GINGERBREAD);
    }
}
