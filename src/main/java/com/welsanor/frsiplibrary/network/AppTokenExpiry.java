/*
 * Sends an AppTokenExpire request for the profile's username, authenticated by the app token the
 * caller passes in rather than one held by the network manager. The request is queued on the
 * shared NetworkManager. Its response listener reports success for any JSON reply without reading
 * it. Its error listener runs the base error handling, which was given the caller's token-expiry
 * listener, and then passes the Volley message to the callback.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;

public class AppTokenExpiry {
    public static void expireAppToken(final Context context, final String appToken, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener, final ExpiryCallback callback) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("username", Profile.getUsername(context));
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.AppTokenExpire;
        manager.addToRequestQueue(new FrsipRequest(manager, action, requestParams, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // Success is reported whatever the body holds, since no "success" flag is checked
                // here; callback is invoked without a null check, so callers must pass one.
                callback.onSuccess();
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, tokenExpiredListener) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The base listener, built with tokenExpiredListener, handles the error before the
                // caller hears of it.
                super.onErrorResponse(error);

                final NetworkResponse response = error.networkResponse;
                callback.onError(error.getMessage());
            }
        }) {
            // This override does not call super, so only these three headers are sent, and
            // X-frSIP-App-Token comes from the appToken argument.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");
                headers.put("User-Agent", NetworkManager.getUserAgent(context));
                Logger2.log("User-Agent: " + NetworkManager.getUserAgent(context));
                headers.put("X-frSIP-App-Token", appToken);
                // The token value itself is kept out of the log.
                Logger2.log("Header: X-frSIP-Mobile = <hidden>");
                return headers;
            }
        });
    }

    public interface ExpiryCallback {
        void onSuccess();

        void onError(String message);
    }
}
