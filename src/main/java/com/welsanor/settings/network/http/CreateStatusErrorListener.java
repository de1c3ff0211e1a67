/*
 * Turns a failed create-status request into a CreateStatusCallback.onError call, after the base
 * error handling has run with the same error. The forbidden flag is true only when the server
 * answered with HTTP 403.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;
import java.net.HttpURLConnection;

public final class CreateStatusErrorListener extends SettingsRequest.AutoSignOutRequest
{
    public final CreateStatusApi.CreateStatusCallback callback;
    
    public CreateStatusErrorListener(final Context context, final NetworkManager networkManager, final SettingsRequest.SettingsAction settingsAction, final CreateStatusApi.CreateStatusCallback callback) {
        super(context, networkManager, settingsAction);
        this.callback = callback;
    }
    
    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        int statusCode;
        if (volleyError != null && (volleyError.networkResponse) != null) {
            statusCode = volleyError.networkResponse.statusCode;
        }
        else {
            // An error without an HTTP response, or a null error, gets status 0, which never
            // counts as forbidden.
            statusCode = 0;
        }
        // HTTP 403 is reported as a forbidden failure
        final boolean forbidden = statusCode == HttpURLConnection.HTTP_FORBIDDEN;
        final CreateStatusApi.CreateStatusCallback callback = this.callback;
        if (callback != null) {
            String message;
            if (volleyError == null || (message = volleyError.getMessage()) == null) {
                // Falls back to the error's string form, or the text null when the error itself is
                // null, so onError never receives a null message.
                message = String.valueOf(volleyError);
            }
            callback.onError(forbidden, message);
        }
    }
}
