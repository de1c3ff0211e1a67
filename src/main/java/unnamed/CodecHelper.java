package unnamed;

import org.linphone.core.Core;
import org.linphone.core.PayloadType;

/**
 * Applies the call rate chosen in the call settings ("call_rate_values": 0 high bandwidth, 1 low
 * bandwidth) to the SIP engine: which codecs are offered in calls and how much bandwidth the
 * engine may use.
 */
public final class CodecHelper {

    /** Call rate value of the high bandwidth entry. */
    public static final int HIGH_BANDWIDTH = 0;
    /** Call rate value of the low bandwidth entry. */
    public static final int LOW_BANDWIDTH = 1;

    /** Bandwidth cap, in kbit/s, for each direction in low bandwidth (0 means no cap). */
    private static final int LOW_BANDWIDTH_LIMIT = 128;

    /** Wideband codecs, left out of the offer in low bandwidth. */
    private static final String[] WIDEBAND_CODECS = {"G722"};

    private CodecHelper() {
    }

    /**
     * High bandwidth offers every codec with no bandwidth cap; low bandwidth leaves out the
     * wideband codecs and caps the upload and download bandwidth.
     */
    public static void applyBandwidth(int bandwidth, Core core) {
        boolean low = bandwidth == LOW_BANDWIDTH;
        for (PayloadType pt : core.getAudioPayloadTypes()) {
            pt.enable(!low || !isWideband(pt.getMimeType()));
        }
        core.setUploadBandwidth(low ? LOW_BANDWIDTH_LIMIT : 0);
        core.setDownloadBandwidth(low ? LOW_BANDWIDTH_LIMIT : 0);
        Logger2.debug("Call rate %s applied", low ? "low bandwidth" : "high bandwidth");
    }

    private static boolean isWideband(String mimeType) {
        for (String codec : WIDEBAND_CODECS) {
            if (codec.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
