/*
 * Handles a successful kick response. After the inherited onResponse runs, it reads "success" and
 * does nothing with the value; a missing or non-boolean value only prints the JSONException.
 */
package com.welsanor.meetMe.network;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class KickResponseHandler extends ConferenceRequest.ResponseLogListener {

    public KickResponseHandler(
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable KickParticipantApi.KickCallback callback
    ) {
        super(action);
    }

    @Override
    public void onResponse(@NotNull JSONObject jsonObject) {
        super.onResponse(jsonObject);

        try {
            // No callback is stored, so the caller is not told the outcome from here.
            jsonObject.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
