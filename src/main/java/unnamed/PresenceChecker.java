/*
 * Asks the server for the presence of a number before it is called, and passes the result to a
 * StatusCallback. check sends the number as the "username" path value of a GetPresence request
 * queued on NetworkManager. A reply goes to onStatus; a failed request goes to onError.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import org.json.JSONObject;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Reads the health care presence of the number about to be called
 * (get/healthcare/presence/{username}): its "status" code (0 = present) and "message".
 */
public final class PresenceChecker {

    private PresenceChecker() {
    }

    public static void check(Context context, String number, final HealthCarePresence.StatusCallback callback) {
        NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> path = MapsKt.mapOf(TuplesKt.to("username", number));
        manager.addToRequestQueue(new FrsipRequest(manager, FrsipRequest.FrsipAction.GetPresence, null, path,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without "status" counts as present, so the call goes ahead; for
                        // example {"message":"x"} gives onStatus(PRESENT, "x").
                        callback.onStatus(response.optInt("status", HealthCarePresence.PRESENT),
                                response.optString("message", ""));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the error has no message, its toString is passed instead, so
                        // onError never receives null.
                        callback.onError(error.getMessage() != null ? error.getMessage() : error.toString());
                    }
                }));
    }
}
