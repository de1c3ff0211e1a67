/*
 * Reports a failed status-and-time-slot fetch to a SettingsStatusRequests.StatusCallback once the
 * base AutoSignOutRequest error handling has run, reducing the Volley error to a forbidden flag
 * and a message.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import java.net.HttpURLConnection;

public final class StatusErrorHandler extends SettingsRequest.AutoSignOutRequest {
    /**
     * May be null, in which case only the base class handles a failure.
     */
    public final SettingsStatusRequests.StatusCallback callback;

    public StatusErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, SettingsStatusRequests.StatusCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
        Intrinsics.checkNotNull(networkManager);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        boolean forbidden;
        // Base handling runs first, on every error, before the callback is told.
        super.onErrorResponse(error);
        NetworkResponse networkResponse;
        int statusCode;
        if (error != null && (networkResponse = error.networkResponse) != null) {
            statusCode = networkResponse.statusCode;
        } else {
            // A null error or one without a response gives code 0, which never counts as
            // forbidden.
            statusCode = 0;
        }
        // Only HTTP 403 sets the flag; 401 or 500, for example, report false.
        forbidden = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        SettingsStatusRequests.StatusCallback statusCallback = callback;
        if (statusCallback != null) {
            String message;
            boolean isForbidden = forbidden;
            if (error == null || (message = error.getMessage()) == null) {
                // Falls back to the error's toString, or the text "null" when the error itself is
                // null, so onError always receives non-null text.
                message = String.valueOf(error);
            }
            statusCallback.onError(isForbidden, message);
        }

    }
}
