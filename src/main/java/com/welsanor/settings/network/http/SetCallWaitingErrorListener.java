/*
 * Error listener for setting call waiting. The AutoSignOutRequest base handles the failure first.
 * The callback then learns whether the server answered 403, along with a message that is never
 * null.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class SetCallWaitingErrorListener extends SettingsRequest.AutoSignOutRequest {

    public final CallWaitingApi.CallWaitingCallback callback;

    public SetCallWaitingErrorListener(Context context, NetworkManager requestQueue, SettingsRequest.SettingsAction action, CallWaitingApi.CallWaitingCallback callback) {
        super(context, requestQueue, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The callback runs only after the base handler has returned.
        super.onErrorResponse(error);
        
        // 0 stands for no error or no network response at all. isForbidden is true for status 403
        // alone.
        int networkStatus = 0;
        if (error != null) {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                networkStatus = networkResponse.statusCode;
            }
        }
        boolean isForbidden = (networkStatus == HttpURLConnection.HTTP_FORBIDDEN);
        
        if (callback != null) {
            String msg = (error != null) ? error.getMessage() : null;
            // When getMessage is null, the error's toString is used. When error is null, the
            // message becomes the text null.
            if (msg == null) msg = String.valueOf(error);
            callback.onError(isForbidden, msg);
        }
    }
}
