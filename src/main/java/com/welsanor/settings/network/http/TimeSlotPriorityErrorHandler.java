/*
 * Reports a failed time-slot priority update to the caller. The AutoSignOutRequest base handles
 * the error first, and then onError receives a forbidden flag true only for status 403 and a
 * non-null message.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class TimeSlotPriorityErrorHandler extends SettingsRequest.AutoSignOutRequest {
    public final TimeSlotPriorityApi.TimeSlotPriorityCallback callback;

    public TimeSlotPriorityErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, TimeSlotPriorityApi.TimeSlotPriorityCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // No error or no network response yields 0, which never counts as forbidden.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        boolean isPermissionDenied = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        if (callback != null) {
            String message = error != null ? error.getMessage() : null;
            // A message-less error is described by its toString, or by "null" when error is null.
            if (message == null) {
                message = String.valueOf(error);
            }
            callback.onError(isPermissionDenied, message);
        }
    }
}
