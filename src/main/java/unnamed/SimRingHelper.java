package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.settings.network.http.SettingsRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the user's simultaneous ring (SIM ring) setting on the server. Like call waiting, it is
 * one of the user's extra configuration attributes, sent as username, attr and value on/off.
 */
public class SimRingHelper {

    /** The server keeps the setting as this per-user extra configuration attribute. */
    public static final String ATTRIBUTE = "userSimRingDisabled";

    public static final SimRingHelper controller = new SimRingHelper();

    public interface SimRingListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * @param disabled true turns simultaneous ringing off for the user, false turns it on.
     */
    public void setSimRing(Context context, String username, boolean disabled, final SimRingListener simRingListener) {
        NetworkManager queue = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.SetCallWaitingConfiguration;
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("attr", ATTRIBUTE);
        params.put("value", disabled ? "on" : "off");
        queue.addToRequestQueue(new SettingsRequest(queue, action, params, null,
                new SettingsRequest.ActionResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        if (response.optBoolean("success")) {
                            simRingListener.onSuccess();
                        } else {
                            simRingListener.onFailure();
                        }
                    }
                },
                new SettingsRequest.AutoSignOutRequest(context, queue, action) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        simRingListener.onFailure();
                    }
                }));
    }
}
