/*
 * Feeds ScheduleSuccessHandler made-up server JSON and records what it passes to its listener: the
 * timeline entries and the scheduler mode. The tests cover time conversion, dropping the
 * Disconnect status, an override outside the timeline, and call forwarding winning over simple
 * mode. The last test does the same for PickupNeighbourSuccessHandler when the server answers with
 * success false.
 */
package com.welsanor.settings.network.http;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PickupNeighbour;
import unnamed.TimelineEntry;

/** Today's schedule: what the app makes of the server's schedule answer. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSuccessHandlerTest {

    private final List<TimelineEntry> schedule = new ArrayList<>();
    /**
     * Unless onSchedule runs, mode stays at -99, so the mode assertions also show that the
     * listener was called.
     */
    private int mode = -99;

    /**
     * Clears the list first, so each call's entries stand alone; onFailure is left empty because
     * these answers are expected to succeed.
     */
    private void answer(String json) throws Exception {
        schedule.clear();
        new ScheduleSuccessHandler(SettingsRequest.SettingsAction.GetSchedule,
                new ScheduleFetcher.ScheduleListener() {
                    @Override
                    public void onSchedule(ArrayList<TimelineEntry> entries, int schedulerMode) {
                        schedule.addAll(entries);
                        mode = schedulerMode;
                    }

                    @Override
                    public void onFailure(boolean unauthorized, String error) {
                    }
                }).onResponse(new JSONObject(json));
    }

    /**
     * Builds one timeline item with start and end as quoted strings, in seconds; status and slots
     * are raw JSON pasted in.
     */
    private static String slot(long start, long end, String status, String slots) {
        return "{\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"status\":" + status
                + ",\"activeTimeSlots\":" + slots + "}";
    }

    @Test
    public void timelineKeepsStatusesWithSlotsAndDisconnectInMilliseconds() throws Exception {
        answer("{\"timeline\":["
                + slot(60, 120, "{\"id\":\"7\",\"status_name\":\"Office\",\"status_desc\":\"desk\"}",
                        "[{\"id\":\"3\",\"slot_name\":\"Mornings\"}]") + ","
                + slot(120, 180, "{\"id\":\"8\",\"status_name\":\"Idle\",\"status_desc\":\"\"}", "[]") + ","
                + slot(180, 240, "{\"status_name\":\"Disconnect\"}", "[]") + "]}");

        assertEquals(ScheduleFetcher.DEFAULT_MODE, mode);
        // Three slots give two entries: the Disconnect slot has no entry of its own, yet its end
        // of 240 s becomes the second entry's end, 240_000 ms.
        assertEquals(2, schedule.size());
        assertEquals("Office", schedule.get(0).getCallStatus().getName());
        assertEquals("Mornings", schedule.get(0).getTimeslot().getName());
        // Seconds become milliseconds: a start of 60 gives 60_000.
        assertEquals(60_000, schedule.get(0).getStartTime());
        assertEquals(240_000, schedule.get(1).getEndTime());
    }

    @Test
    public void overrideOutsideTheRangeAddsAnEmptyOverrideEntry() throws Exception {
        answer("{\"override\":true,\"overrideId\":\"o1\",\"overridePeriod\":{\"override\":true,"
                + "\"start\":\"900\",\"end\":\"960\"},\"timeline\":["
                + slot(60, 120, "{\"id\":\"7\",\"status_name\":\"Office\",\"status_desc\":\"desk\"}",
                        "[{\"id\":\"3\",\"slot_name\":\"Mornings\"}]") + "]}");

        assertEquals(ScheduleFetcher.OVERRIDE_MODE, mode);
        // The override period 900 to 960 lies outside the timeline's 60 to 120. The entry added
        // last carries the override id and a timeslot with id "OVERRIDE_ID", and its start time is
        // 0.
        TimelineEntry override = schedule.get(schedule.size() - 1);
        assertEquals("o1", override.getOverrideId());
        assertEquals("OVERRIDE_ID", override.getTimeslot().getId());
        assertEquals(0, override.getStartTime());
    }

    @Test
    public void callForwardTakesPrecedenceOverSimpleMode() throws Exception {
        answer("{\"call_forward\":true,\"simplemode\":true,\"overrideId\":\"o2\","
                + "\"call_forward_to\":\"5551234\",\"timeline\":[]}");

        // With both call_forward and simplemode true, the mode is call forward, and the first
        // entry holds the number to forward to.
        assertEquals(ScheduleFetcher.CALL_FORWARD_MODE, mode);
        assertEquals("5551234", schedule.get(0).getCallForwardTo());
    }

    @Test
    public void pickupNeighboursRefusedByTheServerReachTheListenerAsAFailure() throws Exception {
        List<String> failures = new ArrayList<>();
        new PickupNeighbourSuccessHandler(SettingsRequest.SettingsAction.GetPickupNeighbour,
                new PickupNeighbourFetcher.PickupNeighbourListener() {
                    @Override
                    public void onNeighbours(List<PickupNeighbour> neighbours) {
                    }

                    @Override
                    public void onFailure(String error) {
                        failures.add(error);
                    }
                }).onResponse(new JSONObject("{\"success\":false,\"message\":\"Unknown extension\"}"));

        // success false makes the handler call onFailure exactly once, with the server's message
        // given as the error.
        assertEquals(1, failures.size());
    }
}
