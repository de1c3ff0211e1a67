/*
 * Success listener for password change requests: logs the response through the parent, then reads
 * its success field, printing the stack trace if that field is missing or cannot be read as a
 * boolean.
 */
package com.welsanor.meetMe.network;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordChangeListener extends ConferenceRequest.ResponseLogListener {

    public PasswordChangeListener(ConferenceRequest.ConferenceAction conferenceAction,
                           ConferencePasswordManager.PasswordChangeCallback callback) {
        super(conferenceAction);
    }

    @Override
    public void onResponse(@NonNull JSONObject response) {
        super.onResponse(response);
        try {
            response.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
