/*
 * Sends a request that creates a call forward for a number id through the shared NetworkManager
 * queue. CreateCallForward resolves to POST, so the three form fields travel in the body of a
 * SettingsRequest. CreateCallForwardListener turns the JSON reply into onSuccess or onError.
 * CreateCallForwardErrorListener handles failed requests, and both report to the same callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class CallForwardApi {

    public interface CallForwardCallback {
        void onSuccess();
        void onError(boolean isForbidden, String errorMessage);
    }

    public static final CallForwardApi INSTANCE = new CallForwardApi();

    /**
     * Returns right after queueing. The outcome arrives later, only through the callback.
     */
    public final void createCallForward(Context context, String numberId, String number, CallForwardCallback callback) {
        final NetworkManager queue = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.CreateCallForward;

        // Values are sent as given. A null numberId or number is dropped by
        // SettingsRequest.getParams rather than sent.
        Map params = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("number_id", numberId),
                TuplesKt.to("call_forward", number),
                TuplesKt.to("overwrite ", "1")
        );

        CreateCallForwardListener successListener = new CreateCallForwardListener(action, callback);
        CreateCallForwardErrorListener errorListener = new CreateCallForwardErrorListener(context, queue, action, callback);

        queue.addToRequestQueue(new SettingsRequest(queue, action, params, null, successListener, errorListener));
    }
}
