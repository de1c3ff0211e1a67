package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.Core;

import java.util.HashMap;

/**
 * Push registration of this device and the voicemail count that pushes and SIP NOTIFYs
 * (message-summary) bring. The count is kept per user (AppUtils.saveVoicemailCount) and every
 * change is told to the caller's callback; screens showing the count listen to
 * {@link #getVoicemailAction()}.
 */
public final class PushRegistrar {

    /** Local broadcast LinphoneManager sends when the voicemail count changed. */
    private static final String VOICEMAIL_ACTION =
            "com.welsanor.call.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST";

    /** Registers this device for pushes. */
    public static final PushRegistrar instance = new PushRegistrar();

    /** The voicemail count of the registered user. */
    public static final Store store = new Store();

    /** Told the voicemail count once it was stored or fetched. */
    public interface VoicemailCountCallback {
        void onCountChanged(int count);
    }

    /** Told the count a push brought, once it was stored. */
    public interface BadgeCountCallback {
        void onCount(int count);
    }

    private PushRegistrar() {
    }

    public static String getVoicemailAction() {
        return VOICEMAIL_ACTION;
    }

    /**
     * Turns Firebase messaging on and fetches the push token, which is sent to the server so
     * that pushes reach this device.
     */
    public void register(Context context, FirebaseHelper.TokenResultCallback callback) {
        Logger2.debug("Registering device for pushes");
        FirebaseHelper.enableFcm();
        FirebaseHelper.fetchPushToken(context, true, callback);
    }

    /** A push told the voicemail count of the user: store it and tell the callback. */
    public static void updateBadge(Context context, int count, BadgeCountCallback callback) {
        store.save(context, count);
        if (callback != null) {
            callback.onCount(count);
        }
    }

    public static final class Store {

        private Store() {
        }

        /** The user the SIP engine registers with (its default account), null without one. */
        public String getRegisteredUser() {
            Core core = LinphoneManager.getCoreSafely();
            Account account = core != null ? core.getDefaultAccount() : null;
            Address identity = account != null ? account.getParams().getIdentityAddress() : null;
            return identity != null ? identity.getUsername() : null;
        }

        public int getCount(Context context) {
            return AppUtils.getVoicemailCount(context, Profile.getUsername(context));
        }

        /** Stores the count a NOTIFY told and tells the callback. */
        public void setCount(Context context, int count, VoicemailCountCallback callback) {
            save(context, count);
            if (callback != null) {
                callback.onCountChanged(count);
            }
        }

        /**
         * Asks the server for the user's voicemail count (GetVoiceMailCount, field "count"),
         * stores it and tells the callback. On failure the stored count is kept and not told.
         */
        public void refreshCount(final Context context, final VoicemailCountCallback callback) {
            final NetworkManager manager = NetworkManager.getInstance(context);
            HashMap<String, String> params = new HashMap<>();
            params.put("username", Profile.getUsername(context));
            FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.GetVoiceMailCount;
            manager.addToRequestQueue(new FrsipRequest(manager, action, params, null, new FrsipRequest.FrsipResponseListener(action) {
                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    if (response.optBoolean("success") && response.has("count")) {
                        setCount(context, response.optInt("count"), callback);
                    }
                }
            }, new FrsipRequest.FrsipRequestErrorListener(manager, action, null) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                }
            }));
        }

        void save(Context context, int count) {
            AppUtils.saveVoicemailCount(context, Profile.getUsername(context), count);
        }
    }
}
