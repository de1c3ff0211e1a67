/*
 * Handles the JSON reply to the status-and-time-slot fetch: after the base ActionResponseListener
 * step it parses numberStatusList, then viewableTimeSlots linked to those statuses, and passes
 * both maps and the user's number id to the StatusCallback. Any exception raised while parsing
 * escapes onResponse unchanged.
 */
package com.welsanor.settings.network.http;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusSuccessHandler extends SettingsRequest.ActionResponseListener {
    public final SettingsStatusRequests.StatusCallback callback;

    public StatusSuccessHandler(SettingsRequest.SettingsAction action, SettingsStatusRequests.StatusCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String myNumberId;
            super.onResponse(response);

            SettingsStatusRequests requests = SettingsStatusRequests.INSTANCE;

            JSONArray statusesJSON = response.getJSONArray("numberStatusList");
            // Statuses must be parsed first, because parseTimeSlotMap looks up each slot's status
            // in this map.
            HashMap numberStatuses = requests.parseStatusMap(statusesJSON);
            JSONArray timesJSON = response.getJSONArray("viewableTimeSlots");
            HashMap timeSlots = requests.parseTimeSlotMap(timesJSON, numberStatuses);

            SettingsStatusRequests.StatusCallback statusCallback = callback;
            if (statusCallback != null) {
                // userNumber is read only when a callback exists, so without one a reply lacking
                // it does not fail.
                JSONObject myNumberJSON = response.getJSONObject("userNumber");
                myNumberId = requests.readId(myNumberJSON);
                statusCallback.onSuccess(numberStatuses, timeSlots, myNumberId);
            }
        } catch (Throwable thrown) {
            // Parsing failures propagate unchanged through sneakyThrow; the callback's onError is
            // not called for them.
            throw sneakyThrow(thrown);
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions leave onResponse without being declared.
        throw (T) thrown;
    }
}
