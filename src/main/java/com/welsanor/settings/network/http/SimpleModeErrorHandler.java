/*
 * Forwards failures of a mode change to the caller. The AutoSignOutRequest base sees the error
 * first, and then onError gets a forbidden flag set only for HTTP 403 and a message that is never
 * null.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class SimpleModeErrorHandler extends SettingsRequest.AutoSignOutRequest {
    public final SimpleModeApi.SimpleModeCallback callback;

    public SimpleModeErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, SimpleModeApi.SimpleModeCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // 0 stands in for a missing error or network response and never equals 403.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        boolean isPermissionDenied = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        if (callback != null) {
            String message = error != null ? error.getMessage() : null;
            // Uses the error's toString when it has no message, or "null" if error is null.
            if (message == null) {
                message = String.valueOf(error);
            }
            callback.onError(isPermissionDenied, message);
        }
    }
}
