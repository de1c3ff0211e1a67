/*
 * Reports the signed-in user's presence change to the server as one queued request and passes the
 * outcome to an optional callback. setStatus is the short form and sends an empty message.
 * setStatusWithMessage builds the form parameters and queues a SetPresence request, whose two
 * listeners lead to onSuccess and onFailure.
 */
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
 * Sets the signed-in user's health care presence on the REST server (put/healthcare/presence):
 * a status code (0 = present) and, when absent, the reason given.
 */
public final class PresenceUpdater {

    /**
     * There are only static methods, so no instance is ever made.
     */
    private PresenceUpdater() {
    }

    public interface Callback {
        void onFailure(String error);

        void onSuccess();
    }

    public static void setStatus(Context context, int status, Callback callback) {
        setStatusWithMessage(context, status, "", callback);
    }

    public static void setStatusWithMessage(Context context, int status, String message, final Callback callback) {
        NetworkManager manager = NetworkManager.getInstance(context);
        // The message is always sent, as an empty string when there is none, and the status goes
        // as its decimal text, so status 0 is sent as "0".
        Map<String, String> params = MapsKt.mapOf(TuplesKt.to("username", Profile.getUsername(context)),
                TuplesKt.to("status", String.valueOf(status)), TuplesKt.to("message", message));
        manager.addToRequestQueue(new FrsipRequest(manager, FrsipRequest.FrsipAction.SetPresence, params, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null callback is allowed, and the response body is not read: any
                        // successful response counts as success.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            // When the error has no message, its toString is passed instead, so
                            // onFailure is not handed a null from here.
                            callback.onFailure(error.getMessage() != null ? error.getMessage() : error.toString());
                        }
                    }
                }));
    }
}
