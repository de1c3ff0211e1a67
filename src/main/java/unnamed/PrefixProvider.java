/*
 * Asks the server for the call pickup dial prefix and hands it to a Callback. requestPrefix queues
 * a GetPickupPrefix request on NetworkManager with the signed-in username, and the answer arrives
 * later on one of the two listeners: onPrefix gets the prefix text, and onError is called for any
 * other outcome.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The dial prefix of call pickup (GetPickupPrefix, field "prefix"): dialed before a pickup
 * neighbour's extension, it picks up the call ringing there.
 */
public final class PrefixProvider {

    public interface Callback {
        void onPrefix(String prefix);

        void onError();
    }

    private PrefixProvider() {
    }

    public static void requestPrefix(Context context, final Callback callback) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("username", Profile.getUsername(context));
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.GetPickupPrefix;
        manager.addToRequestQueue(new FrsipRequest(manager, action, params, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // A reply counts only when "success" is true and a "prefix" key is present. Any
                // other reply, such as {"success":true} without a prefix, goes to onError.
                if (response.optBoolean("success") && response.has("prefix")) {
                    callback.onPrefix(response.optString("prefix"));
                } else {
                    callback.onError();
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, null) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // Transport failures reach the same onError as an unsuccessful reply, so the
                // caller cannot tell the two apart.
                callback.onError();
            }
        }));
    }
}
