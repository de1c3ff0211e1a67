/*
 * Turns the "list" array of a participants response into ConferenceParticipant values after the
 * inherited onResponse has run. Each entry's string fields are mapped to a mute flag, a join time
 * in milliseconds, a role and a join option. The full list goes to onSuccess only when every entry
 * parses. A JSONException on any entry drops all of the entries and sends its message to
 * onFailure.
 */
package com.welsanor.meetMe.network;

import com.welsanor.meetMe.data.ConferenceParticipant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ConferenceParticipantsResponseHandler extends ConferenceRequest.ResponseLogListener {

    public final ConferenceParticipantsApi.ConferenceParticipantsCallback callback;

    public ConferenceParticipantsResponseHandler(
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable ConferenceParticipantsApi.ConferenceParticipantsCallback callback
    ) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(@NotNull JSONObject jsonObject) {
        super.onResponse(jsonObject);

        try {
            JSONArray list = jsonObject.getJSONArray("list");
            // An empty array gives an empty range and an empty list for onSuccess.
            Iterable<Integer> indices = RangesKt.until(0, list.length());
            // The range is not a Collection, so the starting capacity is the default 10.
            ArrayList<JSONObject> jsonObjects =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator<Integer> iterator = indices.iterator();
            while (iterator.hasNext()) {
                jsonObjects.add(list.getJSONObject(((IntIterator) iterator).nextInt()));
            }

            ArrayList<ConferenceParticipant> participants =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(jsonObjects, 10));
            for (JSONObject participantJson : jsonObjects) {
                // Every key read in this loop is required, and a missing one raises JSONException.
                String identifier = participantJson.getString("identifier");
                String number = participantJson.getString("number");
                // Only the exact string "0" means unmuted; "1" or any other value marks the
                // participant muted.
                boolean isMuted =
                        !Intrinsics.areEqual(participantJson.getString("muted"), "0");
                // The constructor below takes the caller ID name before the number, the reverse of
                // the order in which they are read here.
                String callerIdNumber =
                        participantJson.getString("calleridnum");
                String callerIdName =
                        participantJson.getString("calleridname");
                // The server gives seconds and the value is stored in milliseconds, so "90"
                // becomes 90000; a non-numeric string raises NumberFormatException, which the
                // catch below does not take.
                long joinTimestamp = TimeUnit.SECONDS
                        .toMillis(Long.parseLong(participantJson.getString("joinTime")));

                String joinAsJson =
                        participantJson.getString("joinAs");
                // Case-insensitive, so "user" or "User" gives User, while any other value,
                // including an unknown one, gives Admin.
                ConferenceParticipant.JoinRole joinRole = StringsKt.equals(joinAsJson, "user", true) ?
                        ConferenceParticipant.JoinRole.User : ConferenceParticipant.JoinRole.Admin;

                String joinOptionJson =
                        participantJson.getString("joinOption");
                // Exact, case-sensitive matches: "listenOnly" gives Listen and "talkOnly" gives
                // Talk, while anything else falls through to ListenAndTalk.
                ConferenceParticipant.JoinOption joinOption = Intrinsics.areEqual(joinOptionJson, "listenOnly") ?
                        ConferenceParticipant.JoinOption.Listen :
                        Intrinsics.areEqual(joinOptionJson, "talkOnly") ?
                                ConferenceParticipant.JoinOption.Talk :
                                ConferenceParticipant.JoinOption.ListenAndTalk;

                // Mask 513 leaves the first and tenth constructor arguments at their default values
                participants.add(new ConferenceParticipant(
                        null, identifier, number, callerIdName,
                        callerIdNumber, joinTimestamp, isMuted, joinRole,
                        joinOption, null, 513, null
                ));
            }

            if (callback != null) {
                // The callback receives a new ArrayList copy of the parsed participants.
                callback.onSuccess(new ArrayList<>(participants));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e.getMessage() != null ? e.getMessage() : "");
            }
        }
    }
}
