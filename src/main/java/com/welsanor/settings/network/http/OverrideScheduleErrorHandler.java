/*
 * Reports a failed override-schedule request to the caller's callback. The base AutoSignOutRequest
 * handling runs first, and then the callback learns whether the server answered 403 Forbidden,
 * along with a message.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class OverrideScheduleErrorHandler extends SettingsRequest.AutoSignOutRequest {
    public final OverrideScheduleApi.OverrideScheduleCallback callback;

    public OverrideScheduleErrorHandler(Context context, NetworkManager networkManager, SettingsRequest.SettingsAction action, OverrideScheduleApi.OverrideScheduleCallback callback) {
        super(context, networkManager, action);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Zero means "no HTTP status", used when the error or its network response is null, so
        // such failures never count as forbidden.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        boolean isPermissionDenied = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        if (callback != null) {
            String message = error != null ? error.getMessage() : null;
            // String.valueOf gives the error's toString, or the text "null" when error itself is
            // null, so onError never receives a null message.
            if (message == null) {
                message = String.valueOf(error);
            }
            callback.onError(isPermissionDenied, message);
        }
    }
}
