/*
 * Turns the JSON reply of the call waiting fetch into a boolean for the caller. When success is
 * true, it scans list for entries whose attr is userCallWaiting and reports whether each one's
 * value is on. If no such entry exists, it reports true. A false success, or any JSON parsing
 * error, becomes onError with isForbidden false.
 */
package com.welsanor.settings.network.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import kotlin.text.StringsKt;

public final class CallWaitingConfigListener extends SettingsRequest.ActionResponseListener {

    public final CallWaitingApi.CallWaitingCallback callback;

    public CallWaitingConfigListener(SettingsRequest.SettingsAction action, CallWaitingApi.CallWaitingCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The base only logs the reply under the action name.
        super.onResponse(response);
        Logger2.info("getCallWaitingConfiguration: " + response);

        try {
            if (response.getBoolean("success")) {
                boolean userWaitingExists = false;
                JSONArray list = response.getJSONArray("list");
                int count = list.length();

                // onResult is called once per matching entry. Two userCallWaiting entries
                // therefore produce two callbacks, in list order.
                for (int i = 0; i < count; i++) {
                    JSONObject config = list.getJSONObject(i);
                    // Entries without attr are skipped. The has check keeps getString from
                    // throwing for them.
                    if (config.has("attr") && config.getString("attr").equals("userCallWaiting")) {
                        userWaitingExists = true;
                        Logger2.info("userCallWaiting attr : " + config);
                        
                        // The comparison ignores case. For example, "ON" or "on" gives true, while
                        // "off", "" or "yes" gives false.
                        if (StringsKt.equals(config.getString("value"), "on", true)) {
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
                }

                // A list without the attribute counts as enabled.
                if (!userWaitingExists) {
                    Logger2.info("userCallWaiting attr not found ");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(false, "success != true");
                }
            }
        } catch (JSONException e) {
            // A missing or malformed success, list or value field is reported to the callback as
            // an error.
            if (callback != null) {
                callback.onError(false, "JSONException: " + e.getMessage());
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
