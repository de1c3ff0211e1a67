package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

/**
 * Performs the request which pairs a number status with a time slot.
 * Consumers observe the outcome through a callback.
 */
public final class MatchSlotRequests {

    /**
     * Stateless singleton shared by all callers.
     */
    public static final MatchSlotRequests INSTANCE = new MatchSlotRequests();

    /** Callback invoked once the match request has finished. */
    public interface MatchCallback {
        void onSuccess();

        void onError(boolean isForbidden, String message);
    }

    private MatchSlotRequests() {
    }

    /**
     * Kicks off the asynchronous match request. Success/failure is reported
     * through the supplied callback.
     */
    public final void requestMatch(Context context, String timeSlotId, String statusId,
                                    final MatchCallback callback) {
        NetworkManager networkManager = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.MatchTimeSlotAndStatus;
        Intrinsics.checkNotNull(networkManager);
        // The two ids go out as request parameters under the keys time_slot_id and
        // number_status_id.
        Map params = kotlin.collections.MapsKt.mapOf(TuplesKt.to("time_slot_id", timeSlotId), TuplesKt.to("number_status_id", statusId));
        MatchSuccessHandler listener = new MatchSuccessHandler(action, callback);
        // Both handlers share the callback, which may be null. Each handler checks for null before
        // calling it.
        MatchErrorHandler errorListener = new MatchErrorHandler(context, networkManager, action, callback);
        SettingsRequest postUserSettingsRequest = new SettingsRequest(networkManager, action, params, null, listener, errorListener);
        networkManager.addToRequestQueue(postUserSettingsRequest);
    }
}
