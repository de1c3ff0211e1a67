package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Health care presence of a user on the REST server: get/healthcare/presence/{username} reads it
 * (a "status" code, 0 = present, and the "message" given with it), put/healthcare/presence sets it.
 */
public final class HealthCarePresence {

    public static final int PRESENT = 0;

    private HealthCarePresence() {
    }

    /** Result of fetchServerInfo: the address the user is present at. */
    public interface Callback {
        void onSuccess(String info);

        void onError(int errorCode, String errorMsg);
    }

    /** Result of getStatus: the user's presence code and message. */
    public interface StatusCallback {
        void onError(String errorMsg);

        void onStatus(int code, String message);
    }

    /** Result of request: where the presence was set from, or the error with its HTTP code. */
    public interface Listener {
        void onStatus(String origin);

        void onError(int health, String message);
    }

    private static int statusCode(VolleyError error) {
        return error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    private static String message(VolleyError error) {
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private static void get(Context context, String username, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> path = MapsKt.mapOf(TuplesKt.to("username", username));
        manager.addToRequestQueue(new FrsipRequest(manager, FrsipRequest.FrsipAction.GetPresence, null, path,
                listener, errorListener));
    }

    /** The signed-in user's presence. */
    public static void getStatus(Context context, final StatusCallback callback) {
        get(context, Profile.getUsername(context), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onStatus(response.optInt("status", PRESENT), response.optString("message", ""));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(message(error));
            }
        });
    }

    /** The presence of the given user or extension: its "address". */
    public static void fetchServerInfo(Context context, String address, final Callback callback) {
        get(context, address, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response.optString("address", ""));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(statusCode(error), message(error));
            }
        });
    }

    /** Marks the signed-in user present, from this device. */
    public static void request(Context context, final Listener listener) {
        NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> params = MapsKt.mapOf(TuplesKt.to("username", Profile.getUsername(context)),
                TuplesKt.to("status", String.valueOf(PRESENT)));
        manager.addToRequestQueue(new FrsipRequest(manager, FrsipRequest.FrsipAction.SetPresence, params, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onStatus(response.optString("origin", ""));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(statusCode(error), message(error));
                    }
                }));
    }
}
