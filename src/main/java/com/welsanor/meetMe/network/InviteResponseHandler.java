/*
 * Handles a successful invite response. After the inherited onResponse runs, it reads "success";
 * the value is not passed on. A missing or non-boolean value only prints the JSONException.
 */
package com.welsanor.meetMe.network;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class InviteResponseHandler extends ConferenceRequest.ResponseLogListener {

    public InviteResponseHandler(
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable InviteParticipantApi.InviteCallback callback
    ) {
        super(action);
    }

    @Override
    public void onResponse(@NotNull JSONObject jsonObject) {
        super.onResponse(jsonObject);

        try {
            // The callback is not kept, so the result is not passed on from here.
            jsonObject.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
