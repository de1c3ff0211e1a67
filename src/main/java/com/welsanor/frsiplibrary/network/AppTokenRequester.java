/*
 * Obtains an app token by logging in with a username and secret, then stores it on the shared
 * NetworkManager. If the manager already holds a non-empty token, the call succeeds at once and no
 * request is sent. Otherwise the request carries two values derived from the secret, and the
 * reply's "token" is saved when "success" is true. Token expiry during the request triggers the
 * automatic sign-out broadcast. callback is called on every path without a null check, so it must
 * be non-null.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppTokenRequester {
    public static void requestAppToken(final Context context, String username, String secret, String origin, final TokenCallback callback) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        // A cached token skips the login entirely, so the given credentials are not used while a
        // token is held.
        if (!manager.getToken().isEmpty()) {
            callback.onSuccess();
            return;
        }
        // On expiry, the application-wide sign-out broadcast is sent locally; the caller's
        // callback still receives onError from the error listener.
        FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener expiredListener = new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener() {
            @Override
            public void onTokenExpired() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        };
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("username", username);
        // The two fields use different derivations: info applies md5Hex to md5Hex(secret) plus the
        // suffix, and data applies it once to the secret plus the suffix, so the raw secret is not
        // put in the request.
        requestParams.put("info", AppUtils.md5Hex(AppUtils.md5Hex(secret) + "@examplevendor"));
        requestParams.put("data", AppUtils.md5Hex(secret + "@examplevendor"));

        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.AppTokenRequest;
        manager.addToRequestQueue(new FrsipRequest(manager, action, requestParams, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    if (response.getBoolean("success")) {
                        // The token is stored before onSuccess, so code run from the callback
                        // already sees it through getToken.
                        manager.setToken(response.getString("token"));
                        callback.onSuccess();
                    } else {
                        callback.onError("AppTokenRequest not successful");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, expiredListener) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                final NetworkResponse response = error.networkResponse;
                callback.onError(error.getMessage());
            }
        }));
    }

    public interface TokenCallback {
        void onSuccess();

        void onError(String message);
    }
}
