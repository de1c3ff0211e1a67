/*
 * Sends one invitation into a conference. inviteParticipant encodes the participant's mute flag,
 * role and join option as strings. It then adds either the group id or the phone number and puts
 * the conference number in a separate map. Both maps go into a ConferenceRequest for the
 * InviteParticipant action, which is queued with the invite handlers.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import com.welsanor.meetMe.data.ConferenceParticipant;

import java.util.Map;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class InviteParticipantApi {

    /**
     * Shared instance with no instance fields.
     */
    public static final InviteParticipantApi INSTANCE = new InviteParticipantApi();

    /**
     * Declares no methods; it is only passed on to the two handler constructors.
     */
    public interface InviteCallback { }

    /**
     * Invite a participant to join the conference
     *
     * @param context The context
     * @param conferenceNumber The conference number
     * @param participant The participant to invite
     * @param callback The callback
     */
    public void inviteParticipant(
            @NotNull Context context,
            @NotNull String conferenceNumber,
            @NotNull ConferenceParticipant participant,
            @Nullable InviteCallback callback
    ) {
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        ConferenceRequest.ConferenceAction action = ConferenceRequest.ConferenceAction.InviteParticipant;

        // true is sent as "1" and false as "0".
        Pair<String, String> isMutedPair = TuplesKt.to(
                "muted",
                participant.isMuted() ? "1" : "0"
        );

        // The enum name in lower case, so User becomes "user"; this is the spelling the
        // participants parser reads back case-insensitively.
        Pair<String, String> role = TuplesKt.to(
                "joinAs",
                participant.getJoinRole().name().toLowerCase()
        );
        // Mirrors the participants parser: Listen becomes "listenOnly", Talk becomes "talkOnly",
        // and any other option becomes "listenAndTalk".
        Pair<String, String> joinOption = TuplesKt.to(
                "joinOption",
                (participant.getJoinOption() == ConferenceParticipant.JoinOption.Listen ?
                        "listenOnly" : participant.getJoinOption() == ConferenceParticipant.JoinOption.Talk ?
                            "talkOnly" : "listenAndTalk"
        ));

        // A mutable map is needed because one more key is added just below.
        Map<String, String> postParams = kotlin.collections.MapsKt.mutableMapOf(
                isMutedPair,
                role,
                joinOption
        );

        // Exactly one of the two keys is sent: a non-empty group id means "inviteGroup", and an
        // empty one means the participant's number, so a group id of "" sends "number".
        if (participant.getGroupId().length() > 0) {
            postParams.put("inviteGroup", participant.getGroupId());
        } else {
            postParams.put("number", participant.getNumber());
        }

        // The conference number travels apart from the body fields, in the fourth
        // ConferenceRequest argument.
        Map<String, String> urlParams  = MapsKt.mapOf(
                TuplesKt.to("conferenceNumber", conferenceNumber)
        );

        ConferenceRequest.ConferenceRequestHelper companion = ConferenceRequest.helper;

        ConferenceRequest request = new ConferenceRequest(
                mNetworkManager, action, postParams, urlParams,
                new InviteResponseHandler(action, callback),
                new InviteErrorHandler(context, mNetworkManager, action, callback)
        );
        mNetworkManager.addToRequestQueue(request);

    }
}
