/*
 * Sends one request that removes the call forward named by overrideId. Replies go to
 * RemoveCallForwardResponseHandler and failures to RemoveCallForwardErrorHandler, and both report
 * to the given callback. The method returns as soon as the request is queued.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class RemoveCallForwardApi {
    public static final RemoveCallForwardApi instance = new RemoveCallForwardApi();

    public interface RemoveCallForwardCallback {
        void onSuccess();

        void onError(boolean forbidden, String message);
    }

    public final void removeCallForward(
            Context context,
            String overrideId,
            RemoveCallForwardCallback callback) {
        // Null checks run before any network work; callback is unchecked and may be null, and both
        // handlers skip it then.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(overrideId, "overrideId");

        NetworkManager networkManager = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.RemoveCallForward;

        // The key is "overrideId" in camel case, unlike the snake_case keys of the set calls here.
        Map removeCallForwardParams = MapsKt.mapOf(TuplesKt.to("overrideId", overrideId));
        RemoveCallForwardResponseHandler onResponseReceived = new RemoveCallForwardResponseHandler(action, callback);
        RemoveCallForwardErrorHandler onRequestFailed = new RemoveCallForwardErrorHandler(context, networkManager, action, callback);

        // Null takes the third slot and the map the fourth, the reverse of OverrideScheduleApi and
        // the other set calls.
        SettingsRequest request = new SettingsRequest(networkManager, action, null, removeCallForwardParams,
                onResponseReceived, onRequestFailed);
        networkManager.addToRequestQueue(request);
    }
}
