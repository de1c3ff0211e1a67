package com.welsanor.meetMe.network;

import android.content.Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class MuteParticipantApi {

    /**
     * Shared instance. The class keeps no fields of its own.
     */
    public static final MuteParticipantApi INSTANCE = new MuteParticipantApi();

    /**
     * This interface declares no methods.
     */
    public interface MuteCallback { }

    /**
     * Mute a participant
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param participantNumber The participant number
     * @param isMuted If should mute, false otherwise
     * @param callback The callback
     */
    public void muteParticipant(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @NotNull String participantNumber,
            boolean isMuted,
            @Nullable MuteCallback callback
    ) {

        // Here "target" holds the participant number. Kick uses the participant identifier for the
        // same key.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", participantNumber)
        );

        this.muteTargets(
                context, getParams, isMuted, callback
        );
    }

    /**
     * Mute targets
     *
     * @param context The context
     * @param getParams The url's get parameters
     * @param isMuted If should mute, false otherwise
     * @param callback The callback
     */
    public void muteTargets(
            @NotNull Context context,
            @NotNull Map<String, String> getParams,
            boolean isMuted,
            @Nullable MuteCallback callback
    ) {
        // All mute methods end up here. getParams must already contain conferenceNumber and
        // target, and this method adds only the mute flag.
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.MuteParticipant;

        // The flag is sent as "1" to mute and "0" to unmute. It goes in the third argument and
        // getParams goes in the fourth.
        Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("mute", isMuted ? "1" : "0")
        );

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, postParams, getParams,
                new MuteResponseHandler(action, callback),
                new MuteErrorHandler(context, mNetworkManager, action, callback)
        );
        mNetworkManager.addToRequestQueue(request);

    }

    /**
     * Mute all targets
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param isMuted If should mute, false otherwise
     * @param callback The callback
     */
    public void muteAll(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            boolean isMuted,
            @Nullable MuteCallback callback
    ) {
        // The same request shape as a single mute, but with "all" as the target.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", "all")
        );

        this.muteTargets(
                context, getParams, isMuted, callback
        );
    }

    /**
     * Mute all users
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param isMuted If should mute, false otherwise
     * @param callback The callback
     */
    public void muteUsers(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            boolean isMuted,
            @Nullable MuteCallback callback
    ) {
        // The same request shape as a single mute, but with "users" as the target.
        Map<String, String> getParams  = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber),
                TuplesKt.to("target", "users")
        );

        this.muteTargets(
                context, getParams, isMuted, callback
        );
    }
}
