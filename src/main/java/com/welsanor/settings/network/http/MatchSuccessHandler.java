/*
 * Turns a JSON reply to the match request into a MatchCallback result after the base
 * ActionResponseListener step. The reply's success flag picks between onSuccess and onError.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

public final class MatchSuccessHandler extends SettingsRequest.ActionResponseListener {
    public final MatchSlotRequests.MatchCallback callback;

    public MatchSuccessHandler(SettingsRequest.SettingsAction action, MatchSlotRequests.MatchCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);
            // A missing or non-boolean success key throws JSONException, which the catch rethrows
            // unchanged.
            if (response.getBoolean("success")) {
                MatchSlotRequests.MatchCallback matchCallback = callback;
                if (matchCallback != null) {
                    matchCallback.onSuccess();
                }
            } else {
                MatchSlotRequests.MatchCallback matchCallback = callback;
                if (matchCallback != null) {
                    // A reply that says false is never reported as forbidden.
                    matchCallback.onError(false, "success != true");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any exception, checked or not, propagate as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
