// Stand-in for the Linphone SDK (mediastreamer2) type
// org.linphone.mediastream.video.capture.hwconf.Hacks, written for this app's callers: only the
// members they use.
package org.linphone.mediastream.video.capture.hwconf;

/** Workarounds for particular device models. */
public final class Hacks {
    private Hacks() {
    }

    /** Whether this device needs the volume handled in software; no device known to this stand-in does. */
    public static boolean needSoftvolume() {
        return false;
    }
}
