/*
 * Reports a failed participants request to the caller. The inherited error handling always runs
 * first, and then the callback, when present, gets onFailure with the error's message.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import com.android.volley.VolleyError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.NetworkManager;

public final class ConferenceParticipantsErrorHandler extends ConferenceRequest.AutoSignOutRequest {

    public final ConferenceParticipantsApi.ConferenceParticipantsCallback callback;

    public ConferenceParticipantsErrorHandler(
            @NotNull Context context,
            @NotNull NetworkManager networkManager,
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable ConferenceParticipantsApi.ConferenceParticipantsCallback callback
    ) {
        super(context, networkManager, action);
        this.callback = callback;
     }

    @Override
    public void onErrorResponse(@NotNull VolleyError error) {
        super.onErrorResponse(error);
        if (callback != null) {
            // A null message is turned into an empty string, so onFailure never receives null.
            callback.onFailure(error.getMessage() != null ? error.getMessage() : "");
        }
    }
}
