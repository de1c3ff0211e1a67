/*
 * Handles the JSON reply to removing an overridden schedule. The base listener runs first, and
 * then the "success" flag picks onSuccess or onError with forbidden false and the message "success
 * != true".
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class RemoveOverriddenScheduleResponseHandler extends SettingsRequest.ActionResponseListener {
    public final RemoveOverriddenScheduleApi.RemoveOverriddenScheduleCallback callback;

    public RemoveOverriddenScheduleResponseHandler(SettingsRequest.SettingsAction action, RemoveOverriddenScheduleApi.RemoveOverriddenScheduleCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws here before the base listener is called.
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // If "success" is absent or not boolean, getBoolean throws JSONException and no
            // callback fires.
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
            // Rethrows the original exception unwrapped, even a checked one.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets any throwable pass through; the return type exists so callers can
        // write throw.
        throw (T) thrown;
    }
}
