/*
 * Error handler for the kick requests built by KickParticipantApi.kickTargets. It runs only the
 * inherited onErrorResponse, and the constructor's callback argument is not stored.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import com.android.volley.VolleyError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.NetworkManager;

public final class KickErrorHandler extends ConferenceRequest.AutoSignOutRequest {

    public KickErrorHandler(
            @NotNull Context context,
            @NotNull NetworkManager networkManager,
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable KickParticipantApi.KickCallback callback
    ) {
        super(context, networkManager, action);
    }

    @Override
    public void onErrorResponse(@NotNull VolleyError error) {
        super.onErrorResponse(error);
    }
}
