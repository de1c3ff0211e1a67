/*
 * Builds and queues the request that lists the participants of one conference. fetchParticipants
 * puts the conference number into a single-entry map, passes it as the fourth ConferenceRequest
 * argument and leaves the third null. The request carries handlers for the
 * GetConferenceParticipants action, and both report to the same optional callback. The method
 * returns once the request is queued.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import com.welsanor.meetMe.data.ConferenceParticipant;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class ConferenceParticipantsApi {

    /**
     * Shared instance with no instance fields, so calls do not affect each other.
     */
    public static final ConferenceParticipantsApi INSTANCE = new ConferenceParticipantsApi();

    /**
     * Receives either the parsed participants or an error message; callers may pass null when they
     * do not need the result.
     */
    public interface ConferenceParticipantsCallback {
        void onSuccess(ArrayList<ConferenceParticipant> conferenceParticipants);
        void onFailure(String errorMessage);
    }

    /**
     * Fetch conference participants
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param callback The callback
     */
    public void fetchParticipants(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @Nullable ConferenceParticipantsCallback callback
    ) {
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.GetConferenceParticipants;
        // The conference number is the only parameter this request sends.
        Map<String, String> urlParams = MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber)
        );

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, null, urlParams,
                new ConferenceParticipantsResponseHandler(action, callback),
                new ConferenceParticipantsErrorHandler(context, mNetworkManager, action, callback)
        );
        mNetworkManager.addToRequestQueue(request);

    }

}
