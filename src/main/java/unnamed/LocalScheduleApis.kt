/*
 * Keeps the numbering plan on the device as one JSON object in shared preferences, and gives each
 * kind of change its own small object with a listener. Every change goes through
 * LocalNumberingPlanStore.update: the plan is read, changed in memory by one lambda, saved whole,
 * and only then is success reported; if reading or the change throws, the error goes to the
 * listener and nothing is saved. Reads parse statuses before time slots, because the slot parser
 * takes the status map. LocalScheduleApi turns the stored plan into today's timeline, choosing one
 * mode from whichever override keys are present.
 */
package unnamed

import android.content.Context
import com.welsanor.settings.network.http.ScheduleFetcher
import com.welsanor.settings.network.http.SettingsStatusRequests
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/*
 * The local side of ScheduleRemoteDataSource, used when the numbering plan is not served over
 * HTTP: statuses, time slots, overrides and call forwarding are kept on the device, in the same
 * JSON form the settings server sends ("numberStatusList", "viewableTimeSlots"), and read back
 * with SettingsStatusRequests' parsers. Today's schedule is worked out from them here. Results are
 * given to the listener before the call returns.
 */

/** The stored numbering plan (one JSON document in its own shared preferences). */
internal object LocalNumberingPlanStore {
    private const val PREFS = "local_numbering_plan"
    private const val KEY = "plan"

    /**
     * With nothing stored this gives an empty object. Both arrays are added when absent, so later
     * getJSONArray calls on them do not throw. A stored string that is not valid JSON makes the
     * constructor throw, and callers report that through onError.
     */
    fun read(context: Context): JSONObject {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        val plan = if (raw == null) JSONObject() else JSONObject(raw)
        if (!plan.has("numberStatusList")) plan.put("numberStatusList", JSONArray())
        if (!plan.has("viewableTimeSlots")) plan.put("viewableTimeSlots", JSONArray())
        return plan
    }

    /**
     * apply() updates the in-memory preferences at once and saves to disk in the background, so a
     * read right after this already sees the new plan.
     */
    fun write(context: Context, plan: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, plan.toString()).apply()
    }

    /** Runs the change on the stored plan and saves it; any failure goes to onError. */
    fun update(context: Context, onError: (String) -> Unit, onSuccess: () -> Unit, change: (JSONObject) -> Unit) {
        // The lambda changes the very object that read returned, so the saved plan is exactly what
        // it left behind. If read or change throws, the return skips write and the stored plan
        // stays as it was.
        val plan = try {
            read(context).also { change(it) }
        } catch (e: Exception) {
            onError(e.message ?: e.toString())
            return
        }
        // write and onSuccess are outside the try, so an exception thrown by the listener's
        // onSuccess is not turned into an onError call.
        write(context, plan)
        onSuccess()
    }

    /**
     * Ids come from a counter kept in the plan itself under "next_id", starting at 1. On a fresh
     * plan the first call returns "1" and stores 2, and the next returns "2". remove never lowers
     * the counter, so an id is not handed out again after a delete.
     */
    fun newId(plan: JSONObject): String {
        val next = plan.optInt("next_id", 1)
        plan.put("next_id", next + 1)
        return next.toString()
    }

    /**
     * Must run before timeSlots, whose parser needs this map to link each slot to its status.
     */
    fun statuses(plan: JSONObject): HashMap<String, CallStatus> =
        SettingsStatusRequests.INSTANCE.parseStatusMap(plan.getJSONArray("numberStatusList"))

    fun timeSlots(plan: JSONObject, statuses: HashMap<String, CallStatus>): HashMap<String, TimeSlot2> =
        SettingsStatusRequests.INSTANCE.parseTimeSlotMap(plan.getJSONArray("viewableTimeSlots"), statuses)

    /**
     * The id is stored under "value", the key that createStatus, clearStatus and deleteStatus
     * match on.
     */
    fun statusJson(id: String, status: CallStatus): JSONObject = JSONObject()
        .put("value", id)
        .put("display", status.name)
        .put("desc", status.description)
        .put("steps", status.step)
        .put("busysteps", status.busyStep)

    /**
     * slot_owner_type is 1 for a global slot and 0 otherwise. A slot with no status is stored
     * without number_status_id and time_slot_priority. The priority is written as a string, as
     * saveTimeSlots also writes it.
     */
    fun slotJson(id: String, slot: TimeSlot2): JSONObject {
        val json = JSONObject()
            .put("time_slot_id", id)
            .put("slot_name", slot.name)
            .put("slot_desc", slot.description)
            .put("slot_owner_type", if (slot.isGlobal) 1 else 0)
            .put("slot_details", slot.detail)
        val status = slot.status
        if (status != null) {
            json.put("number_status_id", status.id)
            json.put("time_slot_priority", slot.priority.toString())
        }
        return json
    }

    /** Replaces the item whose idKey equals id, or appends it. */
    fun upsert(array: JSONArray, idKey: String, id: String, item: JSONObject) {
        // Items are matched with optString, so an item without idKey compares as an empty string,
        // and only the first match is replaced. Example: upserting id "3" into items with ids 1,
        // 3, 5 replaces the second item and keeps its position, while id "7" is appended at the
        // end.
        for (i in 0 until array.length()) {
            if (array.getJSONObject(i).optString(idKey) == id) {
                array.put(i, item)
                return
            }
        }
        array.put(item)
    }

    /**
     * Builds a new array without any item whose idKey equals id, so duplicates go as well as the
     * first match. An id that is not present leaves the content unchanged.
     */
    fun remove(plan: JSONObject, arrayKey: String, idKey: String, id: String) {
        val array = plan.getJSONArray(arrayKey)
        val kept = JSONArray()
        for (i in 0 until array.length()) {
            if (array.getJSONObject(i).optString(idKey) != id) kept.put(array.getJSONObject(i))
        }
        plan.put(arrayKey, kept)
    }
}

object LocalStatusesApi {
    interface LocalStatusesListener {
        fun onResult(statusMap: Map<String, CallStatus>, timeSlotMap: Map<String, TimeSlot2>)
        fun onError(errorMsg: String)
    }

    /**
     * Both maps come from one reading of the plan. onResult is called outside the try, so an
     * exception thrown by the listener there is not reported through onError.
     */
    fun fetchStatusesAndTimeSlots(context: Context, listener: LocalStatusesListener) {
        val statuses: HashMap<String, CallStatus>
        val slots: HashMap<String, TimeSlot2>
        try {
            val plan = LocalNumberingPlanStore.read(context)
            statuses = LocalNumberingPlanStore.statuses(plan)
            slots = LocalNumberingPlanStore.timeSlots(plan, statuses)
        } catch (e: Exception) {
            listener.onError(e.message ?: e.toString())
            return
        }
        listener.onResult(statuses, slots)
    }
}

object LocalStatusApi {
    interface LocalStatusListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Stores the status: a new one (no id) gets an id, an existing one is replaced. */
    fun createStatus(context: Context, status: CallStatus, listener: LocalStatusListener) {
        // The new id is taken inside the change, so the counter increase and the new status are
        // saved together or not at all. The id is not written back to the CallStatus object.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            val id = if (status.isNew) LocalNumberingPlanStore.newId(plan) else status.id
            LocalNumberingPlanStore.upsert(plan.getJSONArray("numberStatusList"), "value", id,
                LocalNumberingPlanStore.statusJson(id, status))
        }
    }
}

object LocalStatusClearApi {
    interface LocalStatusClearListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Stores the status as given, in place of the stored one. */
    fun clearStatus(context: Context, status: CallStatus, listener: LocalStatusClearListener) {
        // Always keyed on status.id and never takes a new id. If no stored status has that id, the
        // status is appended.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            LocalNumberingPlanStore.upsert(plan.getJSONArray("numberStatusList"), "value", status.id,
                LocalNumberingPlanStore.statusJson(status.id, status))
        }
    }
}

object LocalStatusDeleteApi {
    interface LocalStatusDeleteListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    fun deleteStatus(context: Context, status: CallStatus, listener: LocalStatusDeleteListener) {
        // Only the status entry goes. Time slots that name it in number_status_id keep that
        // reference.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            LocalNumberingPlanStore.remove(plan, "numberStatusList", "value", status.id)
        }
    }
}

object LocalTimeSlotApi {
    interface LocalTimeSlotListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Stores a new slot under a new id, last in priority. */
    fun createTimeSlot(context: Context, timeSlot: TimeSlot2, listener: LocalTimeSlotListener) {
        // Unlike saveTimeSlot, this always takes a new id and appends, even when the slot already
        // has an id. The new id is not written back to timeSlot, but a filled-in priority is.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            val slots = plan.getJSONArray("viewableTimeSlots")
            // A priority of 0 counts as unset. Example: with 4 stored slots it becomes 5, which
            // places the new slot last.
            if (timeSlot.priority == 0) timeSlot.priority = slots.length() + 1
            val id = LocalNumberingPlanStore.newId(plan)
            slots.put(LocalNumberingPlanStore.slotJson(id, timeSlot))
        }
    }
}

object LocalTimeSlotSaveApi {
    interface LocalTimeSlotSaveListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Stores the slot with its periods and status; a new slot gets an id. */
    fun saveTimeSlot(context: Context, timeSlot: TimeSlot2, listener: LocalTimeSlotSaveListener) {
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            val slots = plan.getJSONArray("viewableTimeSlots")
            val id = if (timeSlot.isNew) LocalNumberingPlanStore.newId(plan) else timeSlot.id
            // The priority is set before slotJson, so the stored JSON carries it. For an existing
            // slot the count includes the slot itself: with 3 stored slots it becomes 4.
            if (timeSlot.priority == 0) timeSlot.priority = slots.length() + 1
            LocalNumberingPlanStore.upsert(slots, "time_slot_id", id, LocalNumberingPlanStore.slotJson(id, timeSlot))
        }
    }
}

object LocalTimeSlotDeleteApi {
    interface LocalTimeSlotDeleteListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    fun deleteTimeSlot(context: Context, timeSlot: TimeSlot2, listener: LocalTimeSlotDeleteListener) {
        // The remaining slots keep their priorities, so the numbering can have gaps.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            LocalNumberingPlanStore.remove(plan, "viewableTimeSlots", "time_slot_id", timeSlot.id)
        }
    }
}

object LocalPriorityApi {
    interface LocalPriorityListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Stores each slot's priority as the slot object carries it. */
    fun saveTimeSlots(context: Context, timeSlots: List<TimeSlot2>, listener: LocalPriorityListener) {
        // Only time_slot_priority of matching stored slots changes. Stored slots not in the list,
        // and listed slots with no stored match, are left alone. The whole array is scanned once
        // per listed slot.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            val slots = plan.getJSONArray("viewableTimeSlots")
            for (timeSlot in timeSlots) {
                for (i in 0 until slots.length()) {
                    val json = slots.getJSONObject(i)
                    if (json.optString("time_slot_id") == timeSlot.id) {
                        json.put("time_slot_priority", timeSlot.priority.toString())
                    }
                }
            }
        }
    }
}

object LocalOverrideApi {
    interface LocalOverrideListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /** Simple mode: statusId applies at all times until the overrides are cleared. */
    fun setOverrideActive(context: Context, statusId: String, listener: LocalOverrideListener) {
        // Only the status id is stored. fetchSchedules looks it up when it runs and uses an empty
        // CallStatus if the status is gone.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            plan.put("simplemode", statusId)
        }
    }

    /**
     * Any stored call_forward key, even an empty number, puts fetchSchedules in call-forward mode,
     * ahead of simple mode and a timed override.
     */
    fun setCallForward(context: Context, number: String, listener: LocalOverrideListener) {
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            plan.put("call_forward", number)
        }
    }

    /** Removes simple mode, the call forward and the timed override. */
    fun clearOverrides(context: Context, listener: LocalOverrideListener) {
        // Removing an absent key does nothing, so this succeeds even when no override is set.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            plan.remove("simplemode")
            plan.remove("call_forward")
            plan.remove("override")
        }
    }

    /** A timed override; months count from 1, as in the server's dates. */
    fun createOverride(
        context: Context, statusId: String,
        startYear: Int, startMonth: Int, startDay: Int, startHour: Int, startMinute: Int,
        endYear: Int, endMonth: Int, endDay: Int, endHour: Int, endMinute: Int,
        listener: LocalOverrideListener
    ) {
        // Seconds and milliseconds are zeroed, so both bounds fall on whole minutes in the
        // device's time zone. Example: startMonth 3 becomes Calendar month 2, which is March. The
        // default Calendar is lenient, so an out-of-range field such as day 32 rolls into the next
        // month instead of failing.
        LocalNumberingPlanStore.update(context, listener::onError, listener::onSuccess) { plan ->
            val start = Calendar.getInstance().apply { set(startYear, startMonth - 1, startDay, startHour, startMinute, 0); set(Calendar.MILLISECOND, 0) }
            val end = Calendar.getInstance().apply { set(endYear, endMonth - 1, endDay, endHour, endMinute, 0); set(Calendar.MILLISECOND, 0) }
            // Only one timed override is kept, and a new one replaces the old.
            plan.put("override", JSONObject()
                .put("number_status_id", statusId)
                .put("start", start.timeInMillis)
                .put("end", end.timeInMillis))
        }
    }
}

object LocalScheduleApi {
    interface LocalScheduleListener {
        fun onSchedule(schedules: List<TimelineEntry>, status: Int)
        fun onError(errorMsg: String)
    }

    private const val OVERRIDE_ID = "OVERRIDE_ID"
    private const val OVERRIDE_SLOT = "** Override **"
    /**
     * The length of a whole day as a duration. It is the end given to the days of a once period
     * after its first, and the cap on an override's end.
     */
    private val DAY = AppUtils.toDurationMillis(24, 0)

    /**
     * Today's entries, times as durations since midnight. Call forwarding, then simple mode, then
     * a timed override covering now, then the slots' periods of today in priority order.
     */
    fun fetchSchedules(context: Context, listener: LocalScheduleListener) {
        // mode is assigned once in every branch; the compiler checks this, so any new branch must
        // set it too.
        val schedules = ArrayList<TimelineEntry>()
        val mode: Int
        try {
            val plan = LocalNumberingPlanStore.read(context)
            val statuses = LocalNumberingPlanStore.statuses(plan)
            val today = Calendar.getInstance()
            // Call-forward and simple mode each give a single entry and skip the time slots. The
            // override and default modes still list the slots' periods.
            if (plan.has("call_forward")) {
                mode = ScheduleFetcher.CALL_FORWARD_MODE
                schedules.add(TimelineEntry(OVERRIDE_ID, plan.getString("call_forward")))
            } else if (plan.has("simplemode")) {
                mode = ScheduleFetcher.SIMPLE_MODE
                schedules.add(TimelineEntry(statuses[plan.getString("simplemode")] ?: CallStatus()))
            } else {
                val override = plan.optJSONObject("override")
                val now = today.timeInMillis
                // The override counts only while start <= now < end. At exactly its end it has
                // lapsed and the mode falls back to default.
                if (override != null && override.getLong("start") <= now && now < override.getLong("end")) {
                    mode = ScheduleFetcher.OVERRIDE_MODE
                    val midnight = startOfDay(today)
                    // The override is clipped to today. Example: one running from 22:00 yesterday
                    // to 02:00 tomorrow gives start max(0, negative) = 0 and end min(DAY, 26 h) =
                    // DAY, so it fills the whole day.
                    val start = maxOf(0L, override.getLong("start") - midnight)
                    val end = minOf(DAY, override.getLong("end") - midnight)
                    schedules.add(TimelineEntry(OVERRIDE_ID, statuses[override.getString("number_status_id")] ?: CallStatus(),
                        TimeSlot2(OVERRIDE_ID, OVERRIDE_SLOT), start, end))
                } else {
                    mode = ScheduleFetcher.DEFAULT_MODE
                }
                // Sorted by ascending priority, so the lowest number comes first. sortedBy is
                // stable, so equal priorities keep the order the map yields.
                val slots = LocalNumberingPlanStore.timeSlots(plan, statuses).values.sortedBy { it.priority }
                for (slot in slots) {
                    // Slots without a status add nothing, and each period that applies today adds
                    // its own entry.
                    val status = slot.status ?: continue
                    for (period in slot.periods) {
                        val times = timesOn(period, today) ?: continue
                        schedules.add(TimelineEntry(status, TimeSlot2(slot.id, slot.name), times.first, times.second))
                    }
                }
            }
        } catch (e: Exception) {
            listener.onError(e.message ?: e.toString())
            return
        }
        listener.onSchedule(schedules, mode)
    }

    /**
     * Works on a clone, so the caller's calendar, which is still used for timesOn, is not moved to
     * midnight.
     */
    private fun startOfDay(day: Calendar): Long = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * When from > to the range wraps around the year end: inRange(1, 11, 2) is true because 1 <=
     * 2, while inRange(5, 11, 2) is false.
     */
    private fun inRange(value: Int, from: Int, to: Int) =
        if (from <= to) value in from..to else value >= from || value <= to

    /** The period's start and end on the given day, or null when it does not apply that day. */
    private fun timesOn(period: SlotDetail, day: Calendar): Pair<Long, Long>? {
        // month is counted from 1 like the stored periods. weekday runs from 0 for Sunday to 6 for
        // Saturday and is the key used to look up daysOfWeek.
        val month = day.get(Calendar.MONTH) + 1
        val dayOfMonth = day.get(Calendar.DAY_OF_MONTH)
        val weekday = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        // For MonthlyByAppearanceRule, appearanceIndex 0 means days 1 to 7 of the month, 1 means
        // days 8 to 14, and so on. An index of 4 or more means the last such weekday, true when a
        // week later passes the month's end: the 25th of a 31-day month, since 32 > 31.
        // MonthlyTimeSlot's day range does not wrap, unlike its month range. Period kinds not
        // listed apply every day.
        val applies = when (period) {
            is OnceTimeSlot -> {
                // Midnight is found by formatting the date and parsing it back in the default time
                // zone, and that value is then compared with startDate and endDate. The first day
                // starts at startTime and the last ends at endTime; days in between run from 0 to
                // DAY, and a one-day period gets both times.
                val midnight = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).let { it.parse(it.format(day.time))!!.time }
                if (midnight < period.startDate || midnight > period.endDate) return null
                return Pair(if (midnight == period.startDate) period.startTime else 0L,
                    if (midnight == period.endDate) period.endTime else DAY)
            }
            is MonthlyTimeSlot -> inRange(month, period.startMonth, period.endMonth) && dayOfMonth in period.startDay..period.endDay
            is DateRangeSlot -> inRange(month, period.startMonth, period.endMonth)
            is MonthlyByAppearanceRule -> period.daysOfWeek.get(weekday, false) &&
                (if (period.appearanceIndex >= 4) dayOfMonth + 7 > day.getActualMaximum(Calendar.DAY_OF_MONTH)
                else (dayOfMonth - 1) / 7 == period.appearanceIndex)
            is WeekdayTimeSlot -> period.daysOfWeek.get(weekday, false)
            else -> true
        }
        // Every other period kind uses its own start and end times, unchanged, on each day it
        // applies.
        return if (applies) Pair(period.startTime, period.endTime) else null
    }
}
