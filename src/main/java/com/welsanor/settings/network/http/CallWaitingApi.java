/*
 * Reads and writes the server's call waiting setting. fetchCallWaitingConfiguration issues a GET
 * for the extra configuration list. setCallWaiting issues a POST that sets the userCallWaiting
 * attribute. Each call queues a SettingsRequest on the shared NetworkManager with its own success
 * and error listeners. Both listeners report to the given CallWaitingCallback asynchronously, and
 * nothing is returned directly.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class CallWaitingApi {

    public interface CallWaitingCallback {
        void onResult(boolean isEnabled);
        void onError(boolean isForbidden, String errorMessage);
    }

    public static final CallWaitingApi INSTANCE = new CallWaitingApi();

    public final void fetchCallWaitingConfiguration(Context context, CallWaitingCallback callback) {
        final NetworkManager queue = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.GetCallWaitingConfiguration;

        // This action is a GET, so buildEndpoint turns these pairs into the query string.
        // 2147483647 is Integer.MAX_VALUE, the largest limit an int can carry.
        Map params = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("start", "0"),
                TuplesKt.to("limit", "2147483647")
        );

        CallWaitingConfigListener successListener = new CallWaitingConfigListener(action, callback);
        CallWaitingConfigErrorListener errorListener = new CallWaitingConfigErrorListener(context, queue, action, callback);
        
        queue.addToRequestQueue(new SettingsRequest(queue, action, params, null, successListener, errorListener));
    }

    /**
     * userId is sent as the username field, and the result comes back through
     * SetCallWaitingListener or SetCallWaitingErrorListener.
     */
    public final void setCallWaiting(Context context, String userId, boolean enable, CallWaitingCallback callback) {
        final NetworkManager queue = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.SetCallWaitingConfiguration;
        
        // enable becomes on or off. These are the words CallWaitingConfigListener reads back, and
        // it compares them ignoring case.
        Map params = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("username", userId),
                TuplesKt.to("attr", "userCallWaiting"),
                TuplesKt.to("value", enable ? "on" : "off")
        );

        SetCallWaitingListener successListener = new SetCallWaitingListener(action, callback);
        SetCallWaitingErrorListener errorListener = new SetCallWaitingErrorListener(context, queue, action, callback);

        queue.addToRequestQueue(new SettingsRequest(queue, action, params, null, successListener, errorListener));
    }
}
