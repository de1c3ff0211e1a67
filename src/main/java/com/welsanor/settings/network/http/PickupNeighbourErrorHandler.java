package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;

/**
 * Error callback for the pickup-neighbour request. Unlike the other handlers, it passes only a
 * message and no unauthorized flag.
 */
public final class PickupNeighbourErrorHandler extends SettingsRequest.AutoSignOutRequest {

    private final PickupNeighbourFetcher.PickupNeighbourListener listener;

    public PickupNeighbourErrorHandler(Context context, NetworkManager networkManager,
                                       SettingsRequest.SettingsAction settingsAction,
                                       PickupNeighbourFetcher.PickupNeighbourListener listener) {
        super(context, networkManager, settingsAction);
        this.listener = listener;
    }

    /**
     * Callback method that an error has been occurred with the provided error code and optional
     * user-readable message.
     *
     * @param error The error in request.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        if (listener != null) {
            // Falls back to the error's string form, or "null" for a null error, so the listener
            // never receives null.
            String errorString = (error != null && error.getMessage() != null) ?
                    error.getMessage() : String.valueOf(error);
            listener.onFailure(errorString);
        }
    }
}
