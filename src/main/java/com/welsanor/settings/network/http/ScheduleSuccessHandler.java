/*
 * Turns a successful schedule response into a list of timeline entries and a scheduling mode, then
 * gives both to the listener. A true "call_forward" flag wins over "simplemode"; if neither is
 * true, the full timeline is parsed. Each branch writes the mode into ScheduleFetcher's static
 * field, and the listener then reads it back.
 */
package com.welsanor.settings.network.http;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import unnamed.TimelineEntry;

public final class ScheduleSuccessHandler extends SettingsRequest.ActionResponseListener {
    private final ScheduleFetcher.ScheduleListener listener;

    public ScheduleSuccessHandler(SettingsRequest.SettingsAction settingsAction,
                                  ScheduleFetcher.ScheduleListener listener) {
        super(settingsAction);
        this.listener = listener;
    }

    /**
     * Builds the schedule from the response according to its scheduling mode.
     *
     * @param response JSON response of the settings request.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);
            ArrayList<TimelineEntry> schedule;

            // A missing flag counts as false. If both flags are true, only call forward applies,
            // and the result is a list with one entry.
            if (response.has("call_forward") && response.getBoolean("call_forward")) {
                ScheduleFetcher.setMode(ScheduleFetcher.getCallForwardMode());
                TimelineEntry[] entries = {ScheduleFetcher.INSTANCE.parseCallForward(response)};
                schedule = CollectionsKt.arrayListOf(entries);
            } else if (response.has("simplemode") && response.getBoolean("simplemode")) {
                ScheduleFetcher.setMode(ScheduleFetcher.getSimpleMode());
                JSONArray timeline = response.getJSONArray("timeline");
                // Only the first timeline element is read, so an empty timeline throws
                // JSONException.
                TimelineEntry[] entries = {ScheduleFetcher.INSTANCE.parseSimpleStatus(timeline)};
                schedule = CollectionsKt.arrayListOf(entries);
            } else {
                // parseTimeline sets the mode itself, to override or default mode depending on the
                // override period.
                schedule = ScheduleFetcher.INSTANCE.parseTimeline(response);
            }

            if (listener != null) {
                // getMode reads the shared static field, so it returns the mode just set by the
                // branch that ran.
                listener.onSchedule(schedule, ScheduleFetcher.getMode());
            }
        } catch (JSONException e) {
            // The JSONException leaves onResponse unchecked and does not reach the listener's
            // onFailure.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
