package com.welsanor.settings.network.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success callback for the settings request. It expects {"number_id":[{"value":"..."}]} and reads
 * only the first element.
 */
public final class NumberIdSuccessHandler extends SettingsRequest.ActionResponseListener {
    private final CallForwardNumberFetcher.CallForwardNumberListener listener;

    public NumberIdSuccessHandler(SettingsRequest.SettingsAction settingsAction,
                                  CallForwardNumberFetcher.CallForwardNumberListener listener) {
        super(settingsAction);
        this.listener = listener;
    }

    /**
     * Reads the call forward number from the {@code number_id} array of the response.
     *
     * @param response JSON response of the settings request.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            // The base listener sees every response before any field is read.
            super.onResponse(response);
            if (response.has("number_id")) {
                JSONArray array = response.getJSONArray("number_id");
                JSONObject object = array.optJSONObject(0);
                // optJSONObject gives null for an empty array or a non-object element, and that
                // case falls through to the failure below.
                if (object != null && object.has("value")) {
                    String callForwardNumber = object.getString("value");
                    if (listener != null) {
                        listener.onSuccess(callForwardNumber);
                    }
                    // The return keeps success and failure from both being reported.
                    return;
                }
            }
            // if reached here then something is missing
            if (listener != null) {
                listener.onFailure(false, "Missing number_id");
            }
        } catch (JSONException e) {
            // The JSONException leaves unwrapped, because the overridden signature cannot declare
            // it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
