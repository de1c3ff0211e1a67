/*
 * Searches the data array of a call-forward reply for the first entry whose number equals the
 * stored extension and that has a call_forward field. It passes that field to
 * onCallForwardReceived. This listener never calls onError, so a reply with no match still counts
 * as a result.
 */
package com.welsanor.settings.network.http;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCallForwardSuccessListener extends SettingsRequest.ActionResponseListener
{
    public final GetCallForwardApi.GetCallForwardCallback callback;
    public final String userExtension;
    
    public GetCallForwardSuccessListener(final SettingsRequest.SettingsAction settingsAction, final String userExtension, final GetCallForwardApi.GetCallForwardCallback callback) {
        super(settingsAction);
        this.userExtension = userExtension;
        this.callback = callback;
    }
    
    @Override
    public void onResponse(final JSONObject jsonObject) {
        try {
            super.onResponse(jsonObject);
            if (jsonObject.has("data")) {
                final JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int length = jsonArray.length(), i = 0; i < length; ++i) {
                    // An array element that is not a JSON object makes getJSONObject throw, and
                    // the exception escapes unchecked.
                    final JSONObject entry = jsonArray.getJSONObject(i);
                    // An entry with the right number but no call_forward is skipped and the scan
                    // goes on, and a null extension never matches. Example: data [{number 101,
                    // call_forward 200}, {number 102}] gives 200 for extension 101 but an empty
                    // string for 102.
                    if (entry.has("number") && entry.getString("number").equals(this.userExtension) && entry.has("call_forward")) {
                        final GetCallForwardApi.GetCallForwardCallback callback = this.callback;
                        if (callback != null) {
                            callback.onCallForwardReceived(entry.getString("call_forward"));
                        }
                        // Returning here stops the scan at the first match and skips the
                        // empty-string report below.
                        return;
                    }
                }
            }
            // No entry for this extension: report an empty forward target
            final GetCallForwardApi.GetCallForwardCallback callback2 = this.callback;
            if (callback2 != null) {
                callback2.onCallForwardReceived("");
            }
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    
    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
