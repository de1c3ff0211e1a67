/*
 * Extends the auto-sign-out error handling so that an alert-list failure also reaches the caller's
 * AlertListCallback.
 */
package com.welsanor.frsipacute.network;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;

public final class AlertListErrorListener extends FrsipAcuteRequest.AutoSignOutRequest {
    public final AlertListFetcher.AlertListCallback callback;

    public AlertListErrorListener(Context context, NetworkManager networkManager2, FrsipAcuteRequest.HealthCareAction healthCareAction, AlertListFetcher.AlertListCallback callback) {
        super(context, networkManager2, healthCareAction);
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // The base handling, including any sign-out broadcast, runs first. A null Volley message
        // is then passed on as an empty string, so onError never gets null.
        super.onErrorResponse(volleyError);
        if (callback != null) {
            String errorString = volleyError.getMessage();
            if (errorString == null) errorString = "";
            callback.onError(errorString);
        }
    }
}
