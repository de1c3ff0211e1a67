/*
 * Reports a failed match request to a MatchSlotRequests.MatchCallback once the base
 * AutoSignOutRequest error handling has run. It reduces the Volley error to a forbidden flag and a
 * message string.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import java.net.HttpURLConnection;

public final class MatchErrorHandler extends SettingsRequest.AutoSignOutRequest {
    /**
     * May be null, in which case only the base class handles a failure.
     */
    public final MatchSlotRequests.MatchCallback callback;

    public MatchErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, MatchSlotRequests.MatchCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
        Intrinsics.checkNotNull(networkManager);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        boolean forbidden;
        // Base handling runs first, on every error, before the callback hears about it.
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
        // Only HTTP 403 sets the flag, so for example 401 or 500 report false.
        forbidden = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        MatchSlotRequests.MatchCallback matchCallback = callback;
        if (matchCallback != null) {
            String message;
            boolean isForbidden = forbidden;
            if (error == null || (message = error.getMessage()) == null) {
                // Falls back to the error's toString, or the text "null" when the error itself is
                // null, so onError always gets non-null text.
                message = String.valueOf(error);
            }
            matchCallback.onError(isForbidden, message);
        }

    }
}
