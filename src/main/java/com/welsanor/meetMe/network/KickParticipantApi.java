package com.welsanor.meetMe.network;

import android.content.Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class KickParticipantApi {

    /**
     * Shared instance. The class keeps no fields of its own.
     */
    public static final KickParticipantApi INSTANCE = new KickParticipantApi();

    /**
     * This interface declares no methods.
     */
    public interface KickCallback { }

    /**
     * Kick the participant from the conference
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param participantIdentifier The participant identifier to kick
     * @param callback The callback
     */
    public void kickParticipant(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @NotNull String participantIdentifier,
            @Nullable KickCallback callback
    ) {
        // The "target" key holds either a participant identifier or one of the literals "all" and
        // "users" used below.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", participantIdentifier)
        );

        this.kickTargets(
                context, getParams,
                callback
        );
    }

    /**
     * Kick all targets from the conference
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param callback The callback
     */
    public void kickAll(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @Nullable KickCallback callback
    ) {
        // The same request shape as a single kick, but with "all" as the target.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", "all")
        );

        this.kickTargets(
                context, getParams, callback
        );
    }

    /**
     * Kick all users from the conference
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param callback The callback
     */
    public void kickUsers(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @Nullable KickCallback callback
    ) {
        // The same request shape as a single kick, but with "users" as the target.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", "users")
        );

        this.kickTargets(
                context, getParams, callback
        );
    }

    /**
     * All three kick methods share this method. The caller's map must already contain
     * conferenceNumber and target.
     */
    public void kickTargets(
            @NotNull Context context,
            @NotNull Map<String, String> getParams,
            @Nullable KickCallback callback
    ) {
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.KickParticipant;

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        // The kick parameters go in the fourth argument and the third is null. The lock and mute
        // requests fill both.
        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, null, getParams,
                new KickResponseHandler(action, callback),
                new KickErrorHandler(context, mNetworkManager, action, callback)
        );
        mNetworkManager.addToRequestQueue(request);

    }
}
