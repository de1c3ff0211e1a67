/*
 * Acknowledges one BMS alarm for a user and device by queuing an AcknowledgeBmsAlarm request that
 * carries the username, alarm id and udid. It passes plain Volley listeners rather than the Frsip
 * listener classes, so no token-expiry listener is involved. The raw JSON reply goes to the
 * callback, which may be null.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.NetworkManager;

public class BmsAlarmAcknowledger {
    public static void acknowledgeBmsAlarm(Context context, String user, String id, String udid, final AcknowledgeCallback callback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("username", user);
        data.put("frSIPBMSAlarmId", id);
        data.put("udid", udid);
        final NetworkManager manager = NetworkManager.getInstance(context);
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.AcknowledgeBmsAlarm;

        manager.addToRequestQueue(new FrsipRequest(manager, action, data, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is forwarded unchanged with no "success" field inspected, so callers
                // must check it themselves.
                if (callback != null)
                    callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The VolleyError is dropped; the callback learns only that the request
                    // failed.
                    callback.onError();
                }
            }
        }));
    }

    public interface AcknowledgeCallback {
        void onSuccess(JSONObject response);

        void onError();
    }
}
