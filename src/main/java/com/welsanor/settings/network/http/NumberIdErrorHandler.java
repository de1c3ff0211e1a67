/*
 * Passes a failed settings request for the call forward number on to the caller's listener. The
 * fetcher uses this handler for servers from version 5.2 on. The inherited error handling runs
 * first, then the listener gets a flag that is true only for HTTP 403, plus an error string.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import unnamed.NetworkManager;

public final class NumberIdErrorHandler extends SettingsRequest.AutoSignOutRequest {
    private final CallForwardNumberFetcher.CallForwardNumberListener listener;

    public NumberIdErrorHandler(Context context, NetworkManager networkManager,
                                SettingsRequest.SettingsAction settingsAction,
                                CallForwardNumberFetcher.CallForwardNumberListener listener) {
        super(context, networkManager, settingsAction);
        this.listener = listener;
    }

    /**
     * Callback method that an error has been occurred with the provided error code and optional
     * user-readable message.
     *
     * @param error The error in retrieval request for number id.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // A missing error or network response gives 0, so a timeout or a lost connection is never
        // reported as unauthorized.
        int networkStatusCode = (error != null && error.networkResponse != null) ?
                error.networkResponse.statusCode : 0;
        boolean unauthorized = networkStatusCode == HttpURLConnection.HTTP_FORBIDDEN;

        if (listener != null) {
            // Falls back to String.valueOf when the message is null, which yields "null" for a
            // null error.
            String errorString = (error != null && error.getMessage() != null) ?
                    error.getMessage() : String.valueOf(error);

            listener.onFailure(unauthorized, errorString);
        }
    }
}
