/*
 * Handles the reply to setting call waiting. success true calls onResult(false), and success false
 * calls onError with success != true. A JSONException, such as a missing success field, is
 * rethrown through sneakyThrow. It leaves onResponse without reaching the callback.
 */
package com.welsanor.settings.network.http;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetCallWaitingListener extends SettingsRequest.ActionResponseListener {

    public final CallWaitingApi.CallWaitingCallback callback;

    public SetCallWaitingListener(SettingsRequest.SettingsAction action, CallWaitingApi.CallWaitingCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        
        try {
            if (response.getBoolean("success")) {
                if (callback != null) {
                    callback.onResult(false);
                }
            } else {
                if (callback != null) {
                    callback.onError(false, "success != true");
                }
            }
        } catch (JSONException e) {
            // sneakyThrow never returns. The throw in front of it only lets the catch block end
            // with a statement.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed while
        // the original JSONException object is what propagates.
        throw (T) thrown;
    }
}
