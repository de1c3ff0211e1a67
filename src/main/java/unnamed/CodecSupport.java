package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;

import org.linphone.core.Core;

/**
 * Which codecs the app uses: a codec is used when the SIP engine provides it (it has a payload
 * type of that name) and the user has not turned it off in the codec preferences, which are on
 * until set. H264 has no preference: it is used whenever the engine provides it.
 */
public final class CodecSupport {

    private CodecSupport() {
    }

    private static boolean engineProvides(String mimeType) {
        Core core = LinphoneManager.getCoreSafely();
        return core != null && core.getPayloadType(mimeType, -1, -1) != null;
    }

    private static boolean isEnabled(Context context, String mimeType, int prefKey) {
        return engineProvides(mimeType)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(prefKey), true);
    }

    public static boolean isPcmuEnabled(Context context) {
        return isEnabled(context, "PCMU", R.string.pref_codec_pcmu_key);
    }

    public static boolean isPcmaEnabled(Context context) {
        return isEnabled(context, "PCMA", R.string.pref_codec_pcma_key);
    }

    public static boolean isG722Enabled(Context context) {
        return isEnabled(context, "G722", R.string.pref_codec_g722_key);
    }

    public static boolean isG729Enabled(Context context) {
        return isEnabled(context, "G729", R.string.pref_codec_g729_key);
    }

    public static boolean isIlbcEnabled(Context context) {
        return isEnabled(context, "iLBC", R.string.pref_codec_ilbc_key);
    }

    public static boolean isH264Enabled(Context context) {
        return engineProvides("H264");
    }
}
