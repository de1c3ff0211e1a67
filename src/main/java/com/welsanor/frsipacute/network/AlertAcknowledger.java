/*
 * Sends one acknowledge request for an alert id through the shared NetworkManager queue. The
 * response is logged by ResponseLogListener. Errors go through AutoSignOutRequest, whose
 * token-expired callback broadcasts an automatic sign-out.
 */
package com.welsanor.frsipacute.network;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.NetworkManager;

public class AlertAcknowledger {

    /**
     * Queues a POST to the acknowledge endpoint with the alert id; username and uuid are added in
     * FrsipAcuteRequest.getParams(), and pathParams stays null since that path takes none.
     */
    public static void acknowledgeAlert(Context context, String alarmId, final AcknowledgeCallback callback) {
        NetworkManager networkManager = NetworkManager.getInstance(context);
        FrsipAcuteRequest.HealthCareAction action = FrsipAcuteRequest.HealthCareAction.Acknowledge;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("frSIPHealthcareAlertId", alarmId);
        // Both anonymous subclasses only delegate to super, so they behave exactly like the base
        // listeners. The constructor has already logged the method banner and the built URL.
        FrsipAcuteRequest request = new FrsipAcuteRequest(networkManager, action, parameters, null, new FrsipAcuteRequest.ResponseLogListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
            }
        },
                new FrsipAcuteRequest.AutoSignOutRequest(context, networkManager, action) {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        super.onErrorResponse(volleyError);
                    }
                }
        );

        // Nothing is sent until this call queues the request.
        networkManager.addToRequestQueue(request);
    }

    public interface AcknowledgeCallback {
    }
}
