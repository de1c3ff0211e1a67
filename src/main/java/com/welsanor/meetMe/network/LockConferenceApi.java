/*
 * Locks or unlocks one conference. lockConference builds a one-entry body map with the lock flag
 * and a separate map holding the conference number. It wraps both in a ConferenceRequest for the
 * LockConference action and queues it with the lock handlers, returning without waiting for the
 * result.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class LockConferenceApi {

    /**
     * Shared instance with no instance fields.
     */
    public static final LockConferenceApi INSTANCE = new LockConferenceApi();

    public interface LockCallback { }

    /**
     * Lock the conference
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param isLocked Whether to lock or unlock the conference
     * @param callback The callback
     */
    public void lockConference(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            boolean isLocked,
            @Nullable LockCallback callback
    ) {
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.LockConference;

        // true is sent as "1" and false as "0"; the same method both locks and unlocks.
        Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("lock", isLocked ? "1" : "0")
        );

        // The conference number goes in the fourth ConferenceRequest argument, apart from the lock
        // flag.
        Map<String, String> urlParams  = MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber)
        );

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, postParams, urlParams,
                new LockResponseHandler(action, callback),
                new LockErrorHandler(context, mNetworkManager, action, callback)
        );
        // The callback is handed to both handlers, but neither of them stores it.
        mNetworkManager.addToRequestQueue(request);

    }
}
