package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.DefaultRetryPolicy;

/**
 * A non-blocking http request to retrieve call forward number of authenticated
 * user.
 * <p/>
 * Result is only notified through the listener.
 */
public final class CallForwardNumberFetcher {

    /**
     * Single shared instance; the fetcher keeps no fields, so one object serves every caller.
     */
    public static final CallForwardNumberFetcher INSTANCE = new CallForwardNumberFetcher();

    /**
     * A listener for when the call forward number is retrieved.
     */
    public interface CallForwardNumberListener {
        /**
         * Triggered when call forward number is successfully retrieved.
         *
         * @param callForwardNumber The user's call forward number.
         */
        void onSuccess(String callForwardNumber);

        /**
         * Triggered when call forward number fetch failed.
         *
         * @param unauthorized Set to {@code true} if the server responded with HTTP 403.
         * @param error        The string representation of error.
         */
        void onFailure(boolean unauthorized, String error);
    }

    /**
     * Chooses the request style from the server version of the last login. Results arrive only
     * through the listener, and both paths accept a null listener.
     */
    public void fetchCallForwardNumberId(Context context, final CallForwardNumberListener listener) {
        // servers from version 5.2 on are asked through the settings request
        if (AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(context), "5.2")) {

            final NetworkManager networkManager = NetworkManager.getInstance(context);
            final SettingsRequest.SettingsAction settingsAction = SettingsRequest.SettingsAction.GetCallForwardNumberId;

            NumberIdSuccessHandler responseListener = new NumberIdSuccessHandler(settingsAction, listener);
            NumberIdErrorHandler errorListener = new NumberIdErrorHandler(context, networkManager, settingsAction, listener);

            // Both parameter maps are null, so only the action is passed to the settings request.
            SettingsRequest request = new SettingsRequest(networkManager, settingsAction, null, null,
                    responseListener, errorListener);
            networkManager.addToRequestQueue(request);
        } else {
            // otherwise use legacy method
            fetchCallForwardNumberIdLegacy(context, listener);
        }
    }

    /**
     * Initiate an HTTP callId_id request, and notify the result through
     * a listener.
     *
     * @param context  Context to instantiate the network manager.
     * @param listener A listener to get the result. Set to null to ignore.
     */
    public void fetchCallForwardNumberIdLegacy(Context context, final CallForwardNumberListener listener) {
        final NetworkManager networkManager = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction settingsAction = SettingsRequest.SettingsAction.GetCallForwardNumberId;
        String url = SettingsRequest.companion.buildUrl(context, settingsAction, null, null);

        // Parsing goes through the static handleNumberIdResponse, so the legacy array format is
        // read in one place.
        Response.Listener<JSONArray> responseListener = response -> handleNumberIdResponse(settingsAction, listener, response);

        LegacyNumberIdErrorHandler errorListener = new LegacyNumberIdErrorHandler(context, networkManager,
                settingsAction, listener);

        NumberIdRequest request = new NumberIdRequest(context, networkManager, url, responseListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0F));
        request.setShouldCache(false);
        networkManager.addToRequestQueue(request);
    }

    /**
     * Processes the JSONArray in the following form into a String to be given to the
     * listener:
     * <code>
     * [{"value":"..."}]
     * </code>
     *
     * @param settingsAction The first parameter to be passed to logger.
     * @param listener       A call back to be invoked when result is assembled to string.
     * @param response       JSONArray containing the call forwarding number of the user.
     */
    public static void handleNumberIdResponse(SettingsRequest.SettingsAction settingsAction,
                                              CallForwardNumberListener listener, JSONArray response) {
        // Logs the raw array before parsing, so a response that is rejected below still shows up
        // in the log.
        Logger2.d("%s response: %s = %s", SettingsRequest.companion.getActionName(settingsAction),
                response.length(), response.toString());

        try {
            // Only the first element is read. An empty array is reported as a failure. A first
            // element that is not an object or lacks "value" is also reported as a failure.
            if (response.length() > 0) {
                JSONObject object = response.optJSONObject(0);
                if (object != null && object.has("value")) {
                    String callForwardNumber = object.getString("value");
                    if (listener != null) {
                        listener.onSuccess(callForwardNumber);
                    }
                } else if (listener != null) {
                    listener.onFailure(false, "Missing number_id");
                }
            } else if (listener != null) {
                listener.onFailure(false, "Missing number_id");
            }
        } catch (JSONException e) {
            // A JSON error is only logged here, and the listener is not told.
            Logger2.d(e);
        }
    }

}
