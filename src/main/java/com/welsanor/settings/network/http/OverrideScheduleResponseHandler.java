/*
 * Handles the JSON body of a completed override-schedule request. After the base
 * ActionResponseListener sees it, the "success" flag decides between onSuccess and onError with
 * forbidden set to false.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class OverrideScheduleResponseHandler extends SettingsRequest.ActionResponseListener {
    public final OverrideScheduleApi.OverrideScheduleCallback callback;

    public OverrideScheduleResponseHandler(SettingsRequest.SettingsAction action, OverrideScheduleApi.OverrideScheduleCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws here, before the base listener runs.
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // getBoolean throws JSONException when "success" is missing or not a boolean; that
            // reaches the catch below and no callback fires.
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
            // The original exception is thrown unchanged, so a checked JSONException leaves this
            // non-throwing override unwrapped.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the erased cast does nothing at
        // run time, so the caught throwable propagates as is.
        throw (T) thrown;
    }
}
