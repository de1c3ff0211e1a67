/*
 * Reports a failed call-forward removal to the caller. The AutoSignOutRequest base handles the
 * error first, and then onError gets a forbidden flag that is true only for HTTP 403, plus a
 * non-null message.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class RemoveCallForwardErrorHandler extends SettingsRequest.AutoSignOutRequest {
    public final RemoveCallForwardApi.RemoveCallForwardCallback callback;

    public RemoveCallForwardErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, RemoveCallForwardApi.RemoveCallForwardCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Missing error or network response yields 0, which never matches 403.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        boolean isPermissionDenied = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        if (callback != null) {
            String message = error != null ? error.getMessage() : null;
            // Without a message, the error's toString is used, or "null" when error is null.
            if (message == null) {
                message = String.valueOf(error);
            }
            callback.onError(isPermissionDenied, message);
        }
    }
}
