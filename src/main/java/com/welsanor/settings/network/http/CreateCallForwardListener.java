/*
 * Maps the reply to a create call forward request onto the CallForwardCallback. success true calls
 * onSuccess. Otherwise, an errors.number_id string is passed on as the message, and any other
 * failure gives the fixed text success != true. isForbidden is false on every path here; a 403
 * status can only be reported by the error listener.
 */
package com.welsanor.settings.network.http;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;

public final class CreateCallForwardListener extends SettingsRequest.ActionResponseListener {

    public final CallForwardApi.CallForwardCallback callback;

    public CreateCallForwardListener(SettingsRequest.SettingsAction action, CallForwardApi.CallForwardCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The base logs the raw reply before it is parsed.
        super.onResponse(response);

        try {
            if (response.getBoolean("success")) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                // Only the number_id entry of errors is passed through. Other fields fall through
                // to the generic message.
                if (response.has("errors")) {
                    JSONObject errors = response.getJSONObject("errors");
                    if (errors.has("number_id")) {
                        if (callback != null) {
                            String errorMessage = errors.getString("number_id");
                            callback.onError(false, errorMessage);
                        }
                        // Returning here keeps the generic onError below from firing a second
                        // time.
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(false, "success != true");
                }
            }
        } catch (JSONException e) {
            // JSON errors are logged and reported to the caller with the generic message.
            Logger2.info("CreateCallForward exception: " + e);
            if (callback != null) {
                callback.onError(false, "success != true");
            }
        }
    }
}
