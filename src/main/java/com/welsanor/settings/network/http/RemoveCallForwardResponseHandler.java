/*
 * Reads the JSON reply to a call-forward removal. After the base listener has seen it, a true
 * "success" flag calls onSuccess, and false calls onError with forbidden false and a fixed
 * message.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class RemoveCallForwardResponseHandler extends SettingsRequest.ActionResponseListener {
    public final RemoveCallForwardApi.RemoveCallForwardCallback callback;

    public RemoveCallForwardResponseHandler(SettingsRequest.SettingsAction action, RemoveCallForwardApi.RemoveCallForwardCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Throws on a null response before the base listener runs.
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // A missing or non-boolean "success" makes getBoolean throw JSONException, so neither
            // callback method is called.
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
            // Passes the caught exception on unchanged, checked ones included.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so nothing is converted; the RuntimeException return type
        // only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
