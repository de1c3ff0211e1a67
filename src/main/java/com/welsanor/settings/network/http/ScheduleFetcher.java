package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallStatus;
import unnamed.NetworkManager;
import kotlin.TuplesKt;
import unnamed.TimelineEntry;
import unnamed.TimeSlot2;

/**
 * Process the http request to retrieve a schedule.
 */
public final class ScheduleFetcher {

    /**
     * Single shared instance. Note that the mode below is static and shared by all callers.
     */
    public static final ScheduleFetcher INSTANCE = new ScheduleFetcher();

    /**
     * Mode values reported with each schedule. They are only compared for equality.
     */
    public static final int OVERRIDE_MODE = 0;
    public static final int DEFAULT_MODE = 99;
    public static final int SIMPLE_MODE = -1;
    public static final int CALL_FORWARD_MODE = 2;

    /**
     * Holds the mode of the most recently parsed response. Both parseTimeline and
     * ScheduleSuccessHandler write it as a side effect.
     */
    public static int mode = DEFAULT_MODE;

    public static int getCallForwardMode() {
        return CALL_FORWARD_MODE;
    }

    public static int getMode() {
        return mode;
    }

    public static int getSimpleMode() {
        return SIMPLE_MODE;
    }

    public static void setMode(int mode) {
        ScheduleFetcher.mode = mode;
    }

    /**
     * A listener for when the schedule is retrieved.
     */
    public interface ScheduleListener {
        /**
         * Triggered when the current scheduling mode is retrieved.
         *
         * @param schedule      A list of schedule from the server.
         * @param schedulerMode The schedule mode of the schedule.
         */
        void onSchedule(ArrayList<TimelineEntry> schedule, int schedulerMode);

        /**
         * Triggered when the schedule fetch failed.
         *
         * @param unauthorized Set to {@code true} if the server responded with HTTP 403.
         * @param error        The string representation of error.
         */
        void onFailure(boolean unauthorized, String error);
    }

    /**
     * Fetch current schedule.
     *
     * @param timeSinceEpochStart Start of the requested status.
     * @param timeSinceEpochEnd End of the requested status
     * @param context     Context to instantiate the network manager.
     * @param listener    A listener to get the result. Set to null to ignore.
     */
    public void fetchSchedule(long timeSinceEpochStart, long timeSinceEpochEnd, Context context,
                              final ScheduleListener listener) {

        final NetworkManager networkManager = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction settingsAction = SettingsRequest.SettingsAction.GetSchedule;

        // ignoreoverride is always sent as "0". The range bounds are sent unchanged as decimal
        // strings.
        Map<String, String> urlParams = kotlin.collections.MapsKt.mapOf(TuplesKt.to("ignoreoverride", "0"),
                TuplesKt.to("todaystart", String.valueOf(timeSinceEpochStart)),
                TuplesKt.to("todayend", String.valueOf(timeSinceEpochEnd)));
        // No POST body; all request data goes in the URL.
        Map<String, String> postParams = null;

        ScheduleSuccessHandler responseListener = new ScheduleSuccessHandler(settingsAction, listener);
        ScheduleErrorHandler errorListener = new ScheduleErrorHandler(context, networkManager, settingsAction,
                listener);

        SettingsRequest request = new SettingsRequest(networkManager, settingsAction, urlParams, postParams,
                responseListener, errorListener);
        networkManager.addToRequestQueue(request);
    }

    /**
     * Parses the response from the server to processes the call forward json object.
     *
     * @param response The response from server.
     */
    public TimelineEntry parseCallForward(JSONObject response) throws JSONException {
        // Both "overrideId" and "call_forward_to" are required, and a missing one throws.
        return new TimelineEntry(response.getString("overrideId"),
                response.getString("call_forward_to"));
    }

    /**
     * Parses the response from the server to processes the schedule's time line.
     *
     * @param response The response from server.
     */
    public ArrayList<TimelineEntry> parseTimeline(JSONObject response) throws JSONException {
        ArrayList<TimelineEntry> schedule = new ArrayList<>();

        // "timeline" is required even when it is empty.
        JSONArray timeline = response.getJSONArray("timeline");

        // check if the overrideId is overriding
        boolean isOverride = response.has("override") && response.has("overridePeriod") &&
                response.getJSONObject("overridePeriod").has("override") &&
                response.getJSONObject("overridePeriod").getBoolean("override");

        // These bounds are read only when isOverride is true.
        long overrideStart = 0;
        long overrideEnd = 0;
        // Override bounds come as seconds in strings and are turned into milliseconds, so "90"
        // becomes 90000.
        if (isOverride) {
            mode = OVERRIDE_MODE;
            // a holder to check against when iterating through timeline later
            overrideStart = TimeUnit.SECONDS.toMillis(Long.parseLong(
                    response.getJSONObject("overridePeriod").getString("start")));
            overrideEnd = TimeUnit.SECONDS.toMillis(Long.parseLong(
                    response.getJSONObject("overridePeriod").getString("end")));
        } else {
            mode = DEFAULT_MODE;
        }

        // Set when a timeline slot matches the override period exactly. If none does, a
        // placeholder entry is added after the loop.
        boolean isOverriddenTimelineSeen = false;
        int timelineCount = timeline.length();

        // A slot is kept only if it matches the override, has a status id with active slots, or is
        // "Disconnect". Any other slot is dropped.
        for (int i = 0; i < timelineCount; i++) {
            JSONObject slot = timeline.getJSONObject(i);

            // A non-numeric time throws NumberFormatException, which is not caught by any handler
            // shown here.
            long start = TimeUnit.SECONDS.toMillis(Long.parseLong(slot.getString("start")));
            long end = TimeUnit.SECONDS.toMillis(Long.parseLong(slot.getString("end")));

            // "status" and "activeTimeSlots" are required on every slot, and a missing one throws.
            JSONObject status = slot.getJSONObject("status");
            JSONArray slots = slot.getJSONArray("activeTimeSlots");
            TimelineEntry entry;

            // timeline is the same as overrideId period
            if (isOverride && overrideStart == start && overrideEnd == end && status.has("id")) {
                // A match needs both bounds equal to the millisecond and a status carrying an id.
                isOverriddenTimelineSeen = true;

                // "overrideId" is read only when an override is present, and in that case it is
                // required.
                final String overrideId = response.getString("overrideId");

                CallStatus callStatus = new CallStatus(status.getString("id"), status.getString("status_name"),
                        status.getString("status_desc"));

                // build the timeSlot of override with special id
                final String ID = "OVERRIDE_ID";
                final String SLOT = "** Override **";

                // The fixed id and name mark this entry as the override slot.
                TimeSlot2 timeSlot = new TimeSlot2(ID, SLOT);
                entry = new TimelineEntry(overrideId, callStatus, timeSlot, start, end);
                schedule.add(entry);

            } else if (status.has("id") && slots.length() != 0 ||
                    // handle disconnect result separately
                    status.getString("status_name").equals("Disconnect")) {
                // Take the first active slot and the status

                CallStatus callStatus = new CallStatus();
                // A slot kept only for "Disconnect" may lack an id or description, so it keeps the
                // default CallStatus. Any slot that has neither an id plus active slots nor a
                // "status_name" throws in the test above.
                if (status.has("id") && status.has("status_desc")) {
                    callStatus = new CallStatus(status.getString("id"), status.getString("status_name"),
                            status.getString("status_desc"));
                }

                TimeSlot2 timeSlot = new TimeSlot2();

                // Only the first active slot is used. With none, the default TimeSlot2 stays.
                if (slots != null && slots.length() != 0) {
                    JSONObject timeSlotObject = slots.getJSONObject(0);
                    timeSlot = new TimeSlot2(timeSlotObject.getString("id"), timeSlotObject.getString("slot_name"));
                }

                entry = new TimelineEntry(callStatus, timeSlot, start, end);

                schedule.add(entry);
            }
        }

        // override period is outside of the viewed range.
        if (isOverride && !isOverriddenTimelineSeen) {
            final String overrideId = response.getString("overrideId");

            CallStatus callStatus = new CallStatus();

            // build the timeSlot of override with special id
            final String ID = "OVERRIDE_ID";
            final String SLOT = "** Override **";

            TimeSlot2 timeSlot = new TimeSlot2(ID, SLOT);
            // Start and end of 0 mark an override whose period lies outside the requested range.
            TimelineEntry entry = new TimelineEntry(overrideId, callStatus, timeSlot, 0, 0);
            schedule.add(entry);
        }

        return schedule;
    }

    /**
     * Parses the status of the first timeline entry in simple mode.
     *
     * @param responseArray The response array from server.
     */
    public TimelineEntry parseSimpleStatus(JSONArray responseArray) throws JSONException {
        // Only the first item is read, and an empty array throws JSONException. The status must
        // carry "id", "status_name" and "status_desc".
        JSONObject response = responseArray.getJSONObject(0);

        JSONObject status = response.getJSONObject("status");
        CallStatus callStatus = new CallStatus(status.getString("id"), status.getString("status_name"),
                status.getString("status_desc"));
        return new TimelineEntry(callStatus);
    }

}
