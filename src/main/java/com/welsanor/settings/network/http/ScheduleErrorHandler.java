/*
 * Passes a failed schedule request on to the ScheduleFetcher listener once the inherited error
 * handling has run. The listener gets an unauthorized flag, true only for HTTP 403, and an error
 * string.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import unnamed.NetworkManager;

public final class ScheduleErrorHandler extends SettingsRequest.AutoSignOutRequest {
    private final ScheduleFetcher.ScheduleListener listener;

    public ScheduleErrorHandler(Context context, NetworkManager networkManager,
                                SettingsRequest.SettingsAction settingsAction,
                                ScheduleFetcher.ScheduleListener listener) {
        super(context, networkManager, settingsAction);
        this.listener = listener;
    }

    /**
     * Callback method that an error has been occurred with the provided error code and optional
     * user-readable message.
     *
     * @param error The error in the schedule request.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // With no error or no network response the code is 0, which can never equal 403.
        int networkStatusCode = (error != null && error.networkResponse != null) ?
                error.networkResponse.statusCode : 0;
        boolean unauthorized = networkStatusCode == HttpURLConnection.HTTP_FORBIDDEN;

        if (listener != null) {
            // A null message falls back to String.valueOf(error), so the listener always gets a
            // non-null string.
            String errorString = (error != null && error.getMessage() != null) ?
                    error.getMessage() : String.valueOf(error);
            listener.onFailure(unauthorized, errorString);
        }
    }
}
