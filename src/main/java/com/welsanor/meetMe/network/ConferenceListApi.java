/*
 * Builds and queues the request that fetches one page of conferences. fetchConferenceList turns
 * start and limit into a string map and wraps it in a ConferenceRequest for the GetConferenceList
 * action. The request carries a response handler and an error handler that share the caller's
 * optional callback, so the outcome reaches it as onSuccess or onFailure. The method returns as
 * soon as the request is queued, and results arrive later through those two handlers.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.Conference;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

/**
 * API caller for `get conference list`
 *
 * **/
public final class ConferenceListApi {

    /**
     * Shared instance; the class has no instance fields, so separate calls do not affect each
     * other.
     */
    public static final ConferenceListApi INSTANCE = new ConferenceListApi();

    public interface ConferenceListCallback {
        void onSuccess(ArrayList<Conference> conferences);
        void onFailure(String errorMessage);
    }

    /**
     * Fetch conference list
     *
     * @param context The context
     * @param start Offset of the result
     * @param limit The result list limit
     * @param callback The callback
     */
    public void fetchConferenceList(
            @NotNull Context context,
            int start,
            int limit,
            @Nullable ConferenceListCallback callback
    ) {
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.GetConferenceList;
        // Both numbers are sent as decimal strings, so start 20 and limit 10 become "20" and "10".
        Map<String, String> getParams = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("start", String.valueOf(start)),
                TuplesKt.to("limit", String.valueOf(limit))
        );

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        // The map goes in the third argument and the fourth is null; the two handlers are tied to
        // the same action and callback.
        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, getParams, null,
                new ConferenceListResponseHandler(action, callback),
                new ConferenceListErrorHandler(context, mNetworkManager, action, callback)
        );
        // Only queues the request; nothing is returned, and the caller learns the result through
        // the callback.
        mNetworkManager.addToRequestQueue(request);

    }

}
