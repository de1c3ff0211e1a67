/*
 * Tells the server that a user has acknowledged an announcement. It packs the user number, device
 * token and announcement id into a form map and queues one AcknowledgeAnnouncement request on the
 * shared NetworkManager queue. FrsipRequest turns that action into a POST with these fields in the
 * body. The optional callback gets the parsed JSON on success, or a bare onError call on any
 * failure.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.NetworkManager;

public class AnnouncementApi {

    /**
     * onError carries no detail: status codes and messages from Volley are not passed on.
     */
    public interface AnnouncementCallback {
        void onSuccess(JSONObject response);
        void onError();
    }

    public static void acknowledgeAnnouncement(Context context, String personalNumber, String announcementId, String frSipDeviceToken, AnnouncementCallback callback) {
        Map<String, String> params = new HashMap<>();
        // These keys are the form field names the server reads; FrsipRequest sends them as the
        // POST body.
        params.put("username", personalNumber);
        params.put("udid", frSipDeviceToken);
        params.put("frSIPAnnouncementId", announcementId);

        NetworkManager instance = NetworkManager.getInstance(context);
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.AcknowledgeAnnouncement;
        // additionParams is null because the AcknowledgeAnnouncement path in buildPath is fixed
        // and does not read that map.
        instance.addToRequestQueue(new FrsipRequest(
                instance,
                action,
                params,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null callback makes the call fire-and-forget: the response is received
                        // and dropped.
                        if (null != callback) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // This plain error listener only forwards the failure; unlike
                    // FrsipRequestErrorListener, it does not clear the session token on a 401.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != callback) {
                            callback.onError();
                        }
                    }
                }));
    }
}
