/*
 * Passes a failed legacy call forward number request, sent by fetchCallForwardNumberIdLegacy
 * through NumberIdRequest, on to the caller's listener. The inherited error handling runs first.
 * Then the handler sends an unauthorized flag, true only for HTTP 403, and an error string.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import unnamed.NetworkManager;

public final class LegacyNumberIdErrorHandler extends SettingsRequest.AutoSignOutRequest {
    private final CallForwardNumberFetcher.CallForwardNumberListener listener;

    public LegacyNumberIdErrorHandler(Context context, NetworkManager networkManager,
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
        // The inherited handling runs before the listener check, so it still happens when no
        // listener was given.
        super.onErrorResponse(error);
        // A null error, or one without a network response, gives 0, so unauthorized stays false.
        int networkStatusCode =
                (error != null && error.networkResponse != null) ?
                        error.networkResponse.statusCode : 0;
        boolean unauthorized =
                networkStatusCode == HttpURLConnection.HTTP_FORBIDDEN;

        if (listener != null) {
            // Uses the error's message when there is one; otherwise String.valueOf gives the
            // error's toString, or "null" for a null error.
            String errorString = (error != null && error.getMessage() != null) ?
                    error.getMessage() : String.valueOf(error);

            listener.onFailure(unauthorized, errorString);
        }
    }
}
