/*
 * Reads the JSON reply to a mode change. After the base listener processes it, a true "success"
 * flag calls onSuccess; false calls onError with forbidden false.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class SimpleModeResponseHandler extends SettingsRequest.ActionResponseListener {
    public final SimpleModeApi.SimpleModeCallback callback;

    public SimpleModeResponseHandler(SettingsRequest.SettingsAction action, SimpleModeApi.SimpleModeCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Throws on a null response before anything else runs.
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // getBoolean throws JSONException when "success" is missing or not boolean, so the
            // callback is skipped.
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
            // The caught exception leaves unchanged, checked or not.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At run time the cast is erased and simply rethrows the original object.
        throw (T) thrown;
    }
}
