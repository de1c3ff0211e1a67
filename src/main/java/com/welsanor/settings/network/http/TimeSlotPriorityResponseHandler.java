/*
 * Handles the JSON reply to a time-slot priority update. The base listener runs first, and then a
 * true "success" flag calls onSuccess while false calls onError with forbidden false.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class TimeSlotPriorityResponseHandler extends SettingsRequest.ActionResponseListener {
    public final TimeSlotPriorityApi.TimeSlotPriorityCallback callback;

    public TimeSlotPriorityResponseHandler(SettingsRequest.SettingsAction action, TimeSlotPriorityApi.TimeSlotPriorityCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws before the base listener is reached.
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // A missing or non-boolean "success" makes getBoolean throw JSONException, and no
            // callback method runs.
            if (response.getBoolean("success")) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onError(false, "success != true");
                }
            }
        } catch (Throwable undeclaredThrowable) {
            // Passes the caught exception on unwrapped, including checked ones.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is what propagates.
        throw (T) thrown;
    }
}
