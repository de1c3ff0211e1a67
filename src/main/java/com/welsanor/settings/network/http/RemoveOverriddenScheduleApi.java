/*
 * Sends one request that removes an overridden schedule, keyed by the caller's whatIsThisId.
 * RemoveOverriddenScheduleResponseHandler receives the reply and
 * RemoveOverriddenScheduleErrorHandler any failure, and both forward the outcome to the given
 * callback. The call returns once the request is queued.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class RemoveOverriddenScheduleApi {
    public static final RemoveOverriddenScheduleApi instance = new RemoveOverriddenScheduleApi();

    public interface RemoveOverriddenScheduleCallback {
        void onSuccess();

        void onError(boolean forbidden, String message);
    }

    public final void removeOverriddenSchedule(
            Context context,
            String whatIsThisId,
            RemoveOverriddenScheduleCallback callback) {
        // Both checks throw on null before any request exists; callback may be null and is then
        // ignored by the handlers.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(whatIsThisId, "whatIsThisId");

        NetworkManager networkManager = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.RemoveOverriddenSchedule;

        // The id is sent under the literal key "whatIsThisId".
        Map removeOverriddenScheduleParams = MapsKt.mapOf(TuplesKt.to("whatIsThisId", whatIsThisId));
        RemoveOverriddenScheduleResponseHandler onResponseReceived = new RemoveOverriddenScheduleResponseHandler(action, callback);
        RemoveOverriddenScheduleErrorHandler onRequestFailed = new RemoveOverriddenScheduleErrorHandler(context, networkManager, action, callback);

        // Like RemoveCallForwardApi, the map goes in the fourth slot with null in the third,
        // unlike the set calls.
        SettingsRequest request = new SettingsRequest(networkManager, action, null, removeOverriddenScheduleParams,
                onResponseReceived, onRequestFailed);
        networkManager.addToRequestQueue(request);
    }
}
