/*
 * Fetches number statuses and time slots and turns the JSON reply into sorted domain maps.
 * fetchStatusAndTimeSlots queues the request with StatusSuccessHandler and StatusErrorHandler. On
 * success that handler calls parseStatusMap first, then parseTimeSlotMap with the result so slots
 * can be linked to statuses by value, then readId for the user's number. The parse methods build
 * entries through parseSteps and parseSlotDetail, and each returns a LinkedHashMap in the values'
 * natural order. Null entries in status and step arrays are skipped, but most other malformed
 * input throws JSONException, NumberFormatException or an index exception.
 */
package com.welsanor.settings.network.http;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BasicTimeSlot;
import unnamed.CallStatus;
import kotlin.collections.CollectionsKt;
import unnamed.DateRangeSlot;
import unnamed.DialStep;
import unnamed.DisconnectStatus;
import unnamed.GreetingStatus;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;
import unnamed.MonthlyByAppearanceRule;
import unnamed.MonthlyTimeSlot;
import unnamed.NetworkManager;
import unnamed.OnceTimeSlot;
import unnamed.ScheduleEntry;
import unnamed.SlotDetail;
import android.text.TextUtils;
import unnamed.TimeSlot2;
import unnamed.WeekdayTimeSlot;

/**
 * Requests the number statuses and time slots and parses the JSON
 * response into the settings domain model ({@link CallStatus} and
 * {@link TimeSlot2} maps).
 */
public final class SettingsStatusRequests {

    /**
     * Shared instance with no state; the private constructor keeps it the only one.
     */
    public static final SettingsStatusRequests INSTANCE = new SettingsStatusRequests();

    /** Callback invoked when the status and time-slot map have loaded. */
    public interface StatusCallback {
        /**
         * Both maps are LinkedHashMap instances in sorted order, so iterating them follows that
         * order.
         */
        void onSuccess(HashMap<String, CallStatus> numberStatuses,
                       HashMap<String, TimeSlot2> timeSlots,
                       String myNumberStatusId);

        /**
         * isForbidden is true only when the error response carried HTTP 403.
         */
        void onError(boolean isForbidden, String message);
    }

    private SettingsStatusRequests() {
    }

    /**
     * Kicks off the asynchronous status-and-time-slot fetch. On success the
     * caller's {@link StatusCallback} receives the parsed maps via
     * {@link StatusCallback#onSuccess}.
     */
    public final void fetchStatusAndTimeSlots(Context context, final StatusCallback callback) {
        // If no manager comes back, checkNotNull below throws at once, before any request is
        // queued.
        NetworkManager networkManager = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.GetStatusAndTimeSlot;
        Intrinsics.checkNotNull(networkManager);
        StatusSuccessHandler listener = new StatusSuccessHandler(action, callback);
        StatusErrorHandler errorListener = new StatusErrorHandler(context, networkManager, action, callback);
        // Unlike the match request, this fetch sends no parameter map.
        SettingsRequest postUserSettingsRequest = new SettingsRequest(networkManager, action,
                null, null, listener, errorListener);
        // Returns at once; results arrive later through the two handlers.
        networkManager.addToRequestQueue(postUserSettingsRequest);
    }

    public final String readId(JSONObject json) throws JSONException {
        // Throws JSONException when id is missing; a numeric id is returned as its decimal text.
        String idRaw = json.getString("id");
        return idRaw;
    }

    /**
     * Parses the {@code numberStatusList} array into a value-keyed map of
     * {@link CallStatus}, sorted with {@link NumberStatusComparator}.
     */
    public final HashMap<String,CallStatus> parseStatusMap(JSONArray statusesJSON) throws JSONException {
        // Keyed by each status's value, so a later entry with the same value replaces an earlier
        // one.
        HashMap<String,CallStatus> unorderedMap = new HashMap<String,CallStatus>();
        int numStatuses = statusesJSON.length();
        for (int i = 0; i < numStatuses; i++) {
            // JSON nulls are skipped; any other non-object entry makes getJSONObject throw.
            if (statusesJSON.isNull(i)) continue;
            JSONObject jStatus = statusesJSON.getJSONObject(i);
            String value = jStatus.getString("value");
            String display = jStatus.getString("display");
            String desc = jStatus.getString("desc");
            // Both step arrays are required keys; an empty array yields an empty list.
            JSONArray jSteps = jStatus.getJSONArray("steps");
            ArrayList<ScheduleEntry> steps = parseSteps(jSteps);
            JSONArray jBusySteps = jStatus.getJSONArray("busysteps");
            ArrayList<ScheduleEntry> busySteps = parseSteps(jBusySteps);
            CallStatus status = new CallStatus(value, display, desc, steps, busySteps);
            unorderedMap.put(value, status);
        }

        // apply comparator
        LinkedList<Map.Entry<String, CallStatus>> linkedList = new LinkedList<>(unorderedMap.entrySet());
        // Entries are ordered by CallStatus.compareTo alone; keys play no part.
        CollectionsKt.sortWith(linkedList, NumberStatusComparator.INSTANCE);

        //code to maintain insertion order
        Map<String, CallStatus> result = new LinkedHashMap<>();
        // Copying into a LinkedHashMap keeps the sorted order, and since LinkedHashMap extends
        // HashMap the cast on return succeeds.
        for (Map.Entry<String, CallStatus> entry : linkedList) {
            result.put(entry.getKey(), entry.getValue());
        }

        return (HashMap<String,CallStatus>)result;
    }



    /**
     * Builds one schedule entry per recognised step, in array order, passing each step number into
     * its entry; unknown step_type names add nothing.
     */
    public final ArrayList<ScheduleEntry> parseSteps(JSONArray steps) throws JSONException {
        ArrayList<ScheduleEntry> toReturn = new ArrayList<ScheduleEntry>();
        int numSteps = steps.length();
        for (int i = 0; i < numSteps; i++) {
            if (steps.isNull(i)) continue;

            JSONObject jStep = steps.getJSONObject(i);
            // The step number arrives as text and must be plain decimal, or parseInt throws
            // NumberFormatException.
            int order = Integer.parseInt(jStep.getString("step"));
            String param = jStep.getString("parameter");
            // Kotlin split with limit 0 keeps every field, empty ones included, so positions stay
            // fixed: "a,,b" gives three parts.
            List<String> paramSplit = StringsKt.split(param, new String[]{","}, false, 0);

            String stepName = jStep.getString("step_type");
            if (stepName != null) {
                // Each case confirms the name with equals, so only the exact names hangup,
                // voicemail and dial produce entries.
                switch (stepName.hashCode()) {
                    case -1224574323:
                        if (stepName.equals("hangup")) {
                            toReturn.add(new DisconnectStatus(order));
                            break;
                        }
                        break;
                    case -1018298903:
                        if (stepName.equals("voicemail")) {
                            // Voicemail needs at least two fields; the second picks greeting 0 or
                            // 1 by matching the first two GREETING_TYPES, and any other text gives
                            // 2.
                            String param1 = paramSplit.get(1);
                            int greetingNumber = 2;
                            if (Intrinsics.areEqual(param1, GreetingStatus.GREETING_TYPES[0])) {
                                greetingNumber = 0;
                            } else if (Intrinsics.areEqual(param1, GreetingStatus.GREETING_TYPES[1])) {
                                greetingNumber = 1;
                            }
                            toReturn.add(new GreetingStatus(order, greetingNumber));
                            break;
                        } else {
                            break;
                        }
                    case 3083120:
                        if (stepName.equals("dial")) {
                            // Dial reads fixed positions: 0 number, 1 external flag, 2 anonymous
                            // flag, 4 override-display flag, 6 display text, 8 self marker. Flags
                            // are true only for the exact text 1, and fewer than nine fields
                            // throws IndexOutOfBoundsException.
                            String number = paramSplit.get(0);
                            boolean isExternal = Intrinsics.areEqual(paramSplit.get(1), "1");
                            boolean canSendAnonymous = Intrinsics.areEqual(paramSplit.get(2), "1");
                            boolean overrideDisplay = Intrinsics.areEqual(paramSplit.get(4), "1");
                            // True only when field 8 is exactly the {SELFEXT} placeholder.
                            boolean isSelf = Intrinsics.areEqual(paramSplit.get(8), "{SELFEXT}");

                            String display = paramSplit.get(6);
                            // Field 11 is optional: with twelve or more fields it must be 1 to
                            // mark encryption, otherwise the flag is false.
                            boolean isEncrypted = paramSplit.size() > 11 ? Intrinsics.areEqual(paramSplit.get(11), "1") : false;
                            toReturn.add(new DialStep(order, number, canSendAnonymous, overrideDisplay, isSelf, isEncrypted, display, isExternal));
                            break;
                        }
                        break;
                }
            }
        }

        return toReturn;
    }

    /**
     * Reads all seven text fields (each key must exist), fills -1 sentinels for every part that is
     * present and non-empty, then picks one SlotDetail type by a fixed priority.
     */
    public final SlotDetail parseSlotDetail(final JSONObject dJSON) throws JSONException {
        String detailName = dJSON.getString("detail_name");
        String detailDesc = dJSON.getString("detail_desc");
        String hourlyTime = dJSON.getString("time");
        String weekdaysRaw = dJSON.getString("week");
        String monthDaysRaw = dJSON.getString("month");
        String dateRaw = dJSON.getString("day");
        // Once dates are parsed as the server writes them, in the device's time zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String onceSRaw = dJSON.getString("once_start");
        String onceERaw = dJSON.getString("once_end");

        // obtain data

        long startTime = -1, endTime = -1;
        // Starts empty so that hasDays stays false when the week field is blank.
        SparseBooleanArray daysOfWeek = new SparseBooleanArray(0);
        if (hourlyTime != null && !TextUtils.isEmpty(hourlyTime)) {
            // time has the form H:M-H:M; for 08:30-17:00 this gives start 8 and 30, end 17 and 0,
            // each pair then passed to AppUtils.toDurationMillis.
            int startHour = Integer.parseInt(StringsKt.split(StringsKt.split(hourlyTime, new String[]{"-"}, false, 0).get(0), new String[]{":"}, false, 0).get(0));
            int startMinute = Integer.parseInt(StringsKt.split(StringsKt.split(hourlyTime, new String[]{"-"}, false, 0).get(0), new String[]{":"}, false, 0).get(1));
            int endHour = Integer.parseInt(StringsKt.split(StringsKt.split(hourlyTime, new String[]{"-"}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
            int endMinute = Integer.parseInt(StringsKt.split(StringsKt.split(hourlyTime, new String[]{"-"}, false, 0).get(1), new String[]{":"}, false, 0).get(1));

            startTime = AppUtils.toDurationMillis(startHour, startMinute);
            endTime = AppUtils.toDurationMillis(endHour, endMinute);

        }
        // -1 means no repeat interval was given.
        int everyXEveryWeek = -1;
        if (weekdaysRaw != null && !TextUtils.isEmpty(weekdaysRaw)) {
            // Every index 0 to 6 is put below, even as false, so size is 7 and hasDays depends
            // only on week being non-empty.
            daysOfWeek = new SparseBooleanArray(7);
            String occurrence;

            if (Intrinsics.areEqual(StringsKt.contains(weekdaysRaw, ":", false), true)) {
                // An interval may follow a colon and is stored one less: 135:2 gives interval 1
                // and occurrence 135.
                everyXEveryWeek = Integer.parseInt(StringsKt.split(weekdaysRaw, new String[]{":"}, false, 0).get(1))-1;
                occurrence = StringsKt.split(weekdaysRaw, new String[]{":"}, false, 0).get(0);
            } else occurrence = weekdaysRaw;

            for (int i = 0; i < 7; i++) {
                // Day i is set when its digit appears anywhere in occurrence; for 135, days 1, 3
                // and 5 are true and 0, 2, 4, 6 false.
                daysOfWeek.put(i, StringsKt.contains(occurrence, "" + i, false));
            }
        }
        int dateStartDay = -1, dateEndDay = -1, dateStartMonth = -1, dateEndMonth = -1;
        if (dateRaw != null && !TextUtils.isEmpty(dateRaw)) {
            // The day key holds a month pair: 3-6 gives start month 3 and end month 6.
            dateStartMonth = Integer.parseInt(StringsKt.split(dateRaw, new String[]{"-"}, false, 0).get(0));
            dateEndMonth = Integer.parseInt(StringsKt.split(dateRaw, new String[]{"-"}, false, 0).get(1));
        }
        if (monthDaysRaw != null && !TextUtils.isEmpty(monthDaysRaw)) {

            // The month key holds a day-of-month pair: 1-15 gives start day 1 and end day 15.
            dateStartDay = Integer.parseInt(StringsKt.split(monthDaysRaw, new String[]{"-"}, false, 0).get(0));
            dateEndDay = Integer.parseInt(StringsKt.split(monthDaysRaw, new String[]{"-"}, false, 0).get(1));
        }
        long dateStartSecs = -1, dateEndSecs = -1, onceSD = -1, onceED = -1;
        // A once range counts only when both ends are non-empty and neither contains the all-zero
        // timestamp; otherwise all four once values stay -1.
        if (onceSRaw != null && !TextUtils.isEmpty(onceSRaw) && !Intrinsics.areEqual(StringsKt.contains(onceSRaw, "0000-00-00 00:00:00", false), true)) {
            if (onceERaw != null && !TextUtils.isEmpty(onceERaw) && !Intrinsics.areEqual(StringsKt.contains(onceERaw, "0000-00-00 00:00:00", false), true)) {
                // Each end is a date, a space, then a time whose first two colon fields give hour
                // and minute.
                int startHour2 = Integer.parseInt(StringsKt.split(StringsKt.split(onceSRaw, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
                int startMinute2 = Integer.parseInt(StringsKt.split(StringsKt.split(onceSRaw, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(1));
                int endHour2 = Integer.parseInt(StringsKt.split(StringsKt.split(onceERaw, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
                int endMinute2 = Integer.parseInt(StringsKt.split(StringsKt.split(onceERaw, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(1));


                try {
                    // The date part becomes epoch millis at midnight of that day, while hour and
                    // minute go separately through toDurationMillis.
                    onceSD = (date.parse(StringsKt.split(onceSRaw, new String[]{" "}, false, 0).get(0)).getTime());
                    dateStartSecs = AppUtils.toDurationMillis(startHour2, startMinute2);
                    onceED = (date.parse(StringsKt.split(onceERaw, new String[]{" "}, false, 0).get(0)).getTime());
                    dateEndSecs = AppUtils.toDurationMillis(endHour2, endMinute2);
                } catch (ParseException e) {
                    // An unparsable date is rethrown unchecked and aborts the whole detail.
                    throw sneakyThrow(e);
                }
            }
        }


        // Figure out which type of slot we have
        boolean hasOnce = !(dateStartSecs == -1 || dateEndSecs == -1 || onceSD == -1 || onceED == -1);
        // hasDays, hasRepeat, hasDateRange and hasMonthOccurrence all require hasTime, so without
        // a time range only a once slot or the fallback is possible.
        boolean hasTime = !(startTime == -1 || endTime == -1);
        boolean hasDays = hasTime && (daysOfWeek.size() != 0);
        boolean hasRepeat = hasDays && (everyXEveryWeek != -1);
        boolean hasDateRange = hasTime && (dateStartMonth != -1 && dateEndMonth != -1);
        boolean hasMonthOccurrence = hasDateRange && (dateStartDay != -1 && dateEndDay != -1);

        SlotDetail slotDetail;

        // Earlier branches win: with time 08:00-12:00, week 12 and day 3-6, hasDateRange beats
        // hasDays and a DateRangeSlot is built without the weekdays.
        if (hasOnce) {
            slotDetail = new OnceTimeSlot(detailName, detailDesc, dateStartSecs, dateEndSecs, onceSD, onceED);
        } else if (hasMonthOccurrence) {
            slotDetail = new MonthlyTimeSlot(detailName, detailDesc, startTime, endTime, dateStartMonth, dateEndMonth, dateStartDay, dateEndDay);
        } else if (hasDateRange) {
            slotDetail = new DateRangeSlot(detailName, detailDesc, startTime, endTime, dateStartMonth, dateEndMonth);
        } else if (hasRepeat) {
            slotDetail = new MonthlyByAppearanceRule(detailName, detailDesc, startTime, endTime, daysOfWeek, everyXEveryWeek);
        } else if (hasDays) {
            slotDetail = new WeekdayTimeSlot(detailName, detailDesc, startTime, endTime, daysOfWeek);
        } else if (hasTime) {
            // If hasTime is false as well, the else below returns a placeholder named error with
            // zero times instead of throwing.
            slotDetail = new BasicTimeSlot(detailName, detailDesc, startTime, endTime);
        } else
            slotDetail = new BasicTimeSlot("error", "error", 0, 0,0,0);
        return slotDetail;
    }

    /**
     * Parses the {@code viewableTimeSlots} array into an id-keyed map of
     * {@link TimeSlot2}, sorted with {@link TimeSlotComparator}.
     */
    public final HashMap<String,TimeSlot2> parseTimeSlotMap(JSONArray slotsJSON, HashMap<String, CallStatus> statusToLink) throws JSONException {
        // Keyed by time_slot_id; a repeated id keeps the last slot.
        HashMap<String,TimeSlot2> unorderedMap = new HashMap<String,TimeSlot2>();
        int numSlots = slotsJSON.length();
        for (int i = 0; i < numSlots; i++) {
           // No null check here, so a null or non-object entry throws JSONException.
           JSONObject jSlot = slotsJSON.getJSONObject(i);
            String slotId = jSlot.getString("time_slot_id");
            String name = jSlot.getString("slot_name");
            String desc = jSlot.getString("slot_desc");
            // creatorId is always empty in this parse.
            String creatorId = "";
            // isOwner is true only for owner type 0.
            boolean isOwner = jSlot.getInt("slot_owner_type") == 0;

            // parse details
            JSONArray slotDetailsJSON = jSlot.getJSONArray("slot_details");
            ArrayList<SlotDetail> details = new ArrayList<SlotDetail>();
            // IntRange(0, length - 1) visits each detail index once; an empty array gives 0..-1,
            // so details stay empty.
            Iterator iterator = new IntRange(0, slotDetailsJSON.length() - 1).iterator();
            while (iterator.hasNext()) {
                int index = ((IntIterator) iterator).nextInt();
                details.add(parseSlotDetail(slotDetailsJSON.getJSONObject(index)));
            }


            TimeSlot2 timeSlot = new TimeSlot2(slotId, name, desc, creatorId, isOwner, details);

            // setStatus and setPriority are called only when both keys exist.
            if (jSlot.has("number_status_id") && jSlot.has("time_slot_priority")) {
                String linkedCallStatusValue = jSlot.getString("number_status_id");
                // Priority arrives as text and must be plain decimal.
                int priority = Integer.parseInt(jSlot.getString("time_slot_priority"));
                // Looked up by value in the parsed statuses; an id absent from that map sets null.
                timeSlot.setStatus(statusToLink.get(linkedCallStatusValue));
                timeSlot.setPriority(priority);
            }

            unorderedMap.put(slotId, timeSlot);
        }
        // comparator
        LinkedList<Map.Entry<String, TimeSlot2>> linkedList = new LinkedList<Map.Entry<String, TimeSlot2>>(unorderedMap.entrySet());
        // Sorted by TimeSlot2.compareTo, then copied into a LinkedHashMap so callers see that
        // order.
        CollectionsKt.sortWith(linkedList, TimeSlotComparator.INSTANCE);

        //code to maintain insertion order
        Map<String, TimeSlot2> result = new LinkedHashMap<String, TimeSlot2>();
        for (Map.Entry<String, TimeSlot2> entry : linkedList) {
            result.put(entry.getKey(), entry.getValue());
        }

        return (HashMap<String,TimeSlot2>)result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets ParseException leave the parse methods without being declared.
        throw (T) thrown;
    }
}
