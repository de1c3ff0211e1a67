/*
 * Turns a failed removal of an overridden schedule into a callback. The AutoSignOutRequest base
 * runs first, and then onError receives whether the status was 403 and a message that is never
 * null.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class RemoveOverriddenScheduleErrorHandler extends SettingsRequest.AutoSignOutRequest {
    public final RemoveOverriddenScheduleApi.RemoveOverriddenScheduleCallback callback;

    public RemoveOverriddenScheduleErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, RemoveOverriddenScheduleApi.RemoveOverriddenScheduleCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Falls back to 0 when there is no error or no network response, so transport failures are
        // not treated as forbidden.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        boolean isPermissionDenied = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        if (callback != null) {
            String message = error != null ? error.getMessage() : null;
            // A missing message is replaced by the error's toString, or "null" for a null error.
            if (message == null) {
                message = String.valueOf(error);
            }
            callback.onError(isPermissionDenied, message);
        }
    }
}
