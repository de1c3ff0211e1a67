/*
 * Parses a successful conference list response after the inherited onResponse has seen it. The
 * entries of "list" are first gathered as JSON objects and then mapped one by one to Conference
 * values. onSuccess runs only when every entry parses. The first JSONException stops the loop and
 * sends its message to onFailure instead, so the caller never receives a partial list.
 */
package com.welsanor.meetMe.network;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import unnamed.Conference;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Turns the "list" array of a conference list response into Conference objects and hands them to
 * the callback.
 */
public final class ConferenceListResponseHandler extends ConferenceRequest.ResponseLogListener {

    public final ConferenceListApi.ConferenceListCallback callback;

    public ConferenceListResponseHandler(
            @NotNull ConferenceRequest.ConferenceAction action,
            @Nullable ConferenceListApi.ConferenceListCallback callback
    ) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(@NotNull JSONObject jsonObject) {
        super.onResponse(jsonObject);

        try {
            // A missing or non-array "list" throws here, before any entry is read.
            JSONArray list = jsonObject.getJSONArray("list");
            // Gives indices 0 to length - 1; an empty array gives an empty range, and onSuccess
            // then receives an empty list.
            Iterable<Integer> indices = RangesKt.until(0, list.length());
            // The range is not a Collection, so the starting capacity falls back to 10; the list
            // still grows past that as needed.
            ArrayList<JSONObject> jsonObjects =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator<Integer> iterator = indices.iterator();
            while (iterator.hasNext()) {
                jsonObjects.add(list.getJSONObject(((IntIterator) iterator).nextInt()));
            }

            ArrayList<Conference> conferenceList =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(jsonObjects, 10));
            for (JSONObject conferenceJson : jsonObjects) {
                String name;
                // title is optional and becomes an empty name when absent; confno, user_cnt,
                // locked and limit are required, and a missing one raises JSONException.
                if (conferenceJson.has("title")) {
                    name = conferenceJson.getString("title");
                } else {
                    name = "";
                }

                String conferenceNumber =
                        conferenceJson.getString("confno");
                // Read as a string and then parsed, so "12" gives 12; a non-numeric value raises
                // NumberFormatException, which is not a JSONException and is not caught below.
                int userCount =
                        Integer.parseInt(conferenceJson.getString("user_cnt"));

                // Case-insensitive match, so "on" or "ON" gives true and any other value, such as
                // "off", gives false.
                boolean isLocked = StringsKt.equals(
                        conferenceJson.getString("locked"),
                        "on", true
                );
                int limit = conferenceJson.getInt("limit");

                conferenceList.add(new Conference(
                        conferenceNumber, name,
                        userCount, isLocked, limit
                ));
            }

            if (callback != null) {
                // The callback receives a fresh ArrayList copy of the parsed conferences.
                callback.onSuccess(new ArrayList<>(conferenceList));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                // A null exception message becomes an empty string.
                callback.onFailure(e.getMessage() != null ? e.getMessage() : "");
            }
        }
    }
}
