/*
 * Asks the server to refresh the app token for the profile's username and maps the outcome onto a
 * RefreshCallback. The queued FrsipRequest has no header override. Its response listener reads the
 * boolean "success" field: true gives onSuccess, while false, a missing field or a non-boolean
 * field gives onError. Transport errors first pass through the base error listener, which holds
 * the caller's token-expiry listener. The callback may be null, and each call to it is guarded.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;

public class AppTokenRefresher {
    public static void refreshAppToken(final Context context, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener, final RefreshCallback callback) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("username", Profile.getUsername(context));
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.AppTokenRefresh;
        manager.addToRequestQueue(new FrsipRequest(manager, action, requestParams, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    // getBoolean throws JSONException when "success" is absent or not a boolean,
                    // which sends control to the catch and reports the exception message instead.
                    if (response.getBoolean("success")) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError("AppTokenRefresh not successful");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, tokenExpiredListener) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                final NetworkResponse response = error.networkResponse;
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        }));
    }

    public interface RefreshCallback {
        void onSuccess();

        void onError(String message);
    }
}
