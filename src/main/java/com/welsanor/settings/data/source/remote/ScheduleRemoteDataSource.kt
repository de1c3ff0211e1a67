/*
 * Sends schedule, status, time-slot, override, call-forward and call-waiting operations either to
 * HTTP request singletons or to the Local* APIs, and passes each outcome to a callback supplied by
 * the caller. Each method starts one request, or a short chain of them, and reports only through
 * that callback. Two fields carry state from one call to the next. Remote
 * fetchStatusesAndTimeSlots stores the server's userId, and fetchNumberId stores the call-forward
 * number id. Later remote calls such as setCallForwarding, createOverride, updateStatus,
 * createTimeSlot and clearCallForwarding read those ids, so the fetches need to finish first or
 * the stored ids stay empty. Instances come only from the companion, which is given the private
 * constructor.
 */
package com.welsanor.settings.data.source.remote

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.network.http.CallForwardApi
import com.welsanor.settings.network.http.CallForwardNumberFetcher
import com.welsanor.settings.network.http.CallWaitingApi
import com.welsanor.settings.network.http.CreateStatusApi
import com.welsanor.settings.network.http.CreateTimeSlotApi
import com.welsanor.settings.network.http.DeleteStatusApi
import com.welsanor.settings.network.http.DeleteTimeSlotApi
import com.welsanor.settings.network.http.EditStatusApi
import com.welsanor.settings.network.http.EditTimeSlotApi
import com.welsanor.settings.network.http.GetCallForwardApi
import com.welsanor.settings.network.http.MatchSlotRequests
import com.welsanor.settings.network.http.OverrideScheduleApi
import com.welsanor.settings.network.http.RemoveCallForwardApi
import com.welsanor.settings.network.http.RemoveOverriddenScheduleApi
import com.welsanor.settings.network.http.ScheduleFetcher
import com.welsanor.settings.network.http.SettingsStatusRequests
import com.welsanor.settings.network.http.SimpleModeApi
import com.welsanor.settings.network.http.TimeSlotPriorityApi
import unnamed.AppUtils
import unnamed.CallStatus
import unnamed.LocalOverrideApi
import unnamed.LocalPriorityApi
import unnamed.LocalScheduleApi
import unnamed.LocalStatusApi
import unnamed.LocalStatusClearApi
import unnamed.LocalStatusDeleteApi
import unnamed.LocalStatusesApi
import unnamed.LocalTimeSlotApi
import unnamed.LocalTimeSlotDeleteApi
import unnamed.LocalTimeSlotSaveApi
import unnamed.Logger2
import unnamed.NumberListener
import unnamed.OverrideCallback
import unnamed.PresenceCallback
import unnamed.PriorityCallback
import unnamed.ProfileCallback
import unnamed.TimelineEntry
import unnamed.ScheduleListCallback
import unnamed.SingletonHolder3
import unnamed.StatusClearCallback
import com.welsanor.settings.data.source.remote.StatusDeleteCallback
import unnamed.StatusListCallback
import unnamed.StatusUpdateCallback
import unnamed.TimeSlot2
import com.welsanor.settings.data.source.remote.TimeSlotDeleteCallback
import com.welsanor.settings.data.source.remote.TimeSlotSaveCallback
import unnamed.TimeSlotUpdateCallback

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Each operation goes either to the HTTP APIs or to the Local* APIs, chosen by the remote flag
 * fixed at construction. Results are passed to the caller's callback unchanged. Local listeners
 * carry no permission flag, so local errors always reach the caller with noPermission = false.
 */
class ScheduleRemoteDataSource private constructor(private val context: Context,

                                                   private val remote: Boolean,
                                                   private val refreshIntervalSeconds: Int) {
    /**
     * Holds the id from the last successful fetchNumberId and stays empty until then.
     * clearCallForwarding reads it, and remote setCallForwarding uses it when userId is still
     * empty.
     */
    private var callForwardNumberId: String = ""
    /**
     * Set from the server reply in remote fetchStatusesAndTimeSlots and empty until that succeeds.
     * Remote createOverride, updateStatus and createTimeSlot send it, and setCallForwarding
     * prefers it over callForwardNumberId.
     */
    private var userId: String = ""
    private val tag = ScheduleRemoteDataSource::class.java.simpleName

    /**
     * Saves the order of the given list. On the remote path the list is renumbered first and the
     * whole list goes out in one request. On the local path it goes to LocalPriorityApi without
     * renumbering, so each slot keeps the priority it already holds.
     */
    fun saveTimeSlots(timeSlots: List<TimeSlot2>, callBack: PriorityCallback) {
        if (isRemote()) {
            // Priorities are list positions counted from 1, and they replace whatever each slot
            // held: for slots [A, B, C], A gets 1, B gets 2 and C gets 3. The slot objects change
            // in place, so the caller's list shows the new values even if the request then fails.
            var i = 0
            for (timeSlot in timeSlots) {
                i++
                timeSlot.priority = i
            }
            TimeSlotPriorityApi.instance.setTimeSlotPriority(
                context, timeSlots, object : TimeSlotPriorityApi.TimeSlotPriorityCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callBack.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        } else {
            LocalPriorityApi.saveTimeSlots(context, timeSlots,
                object : LocalPriorityApi.LocalPriorityListener {
                    override fun onError(errorMsg: String) {
                        callBack.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * Turns the override on or off. With active true, statusId names the status to apply, through
     * simple mode on the server or as a local override. With active false, statusId is not used:
     * the server is switched to advanced mode, or all local overrides are cleared.
     */
    fun setOverrideActive(active: Boolean, statusId: String, callBack: OverrideCallback) {
        if (active) {
            if (isRemote()) {
                SimpleModeApi.instance.setSimpleMode(context, statusId,
                    object : SimpleModeApi.SimpleModeCallback {
                        override fun onError(noPermission: Boolean, errorMsg: String) {
                            callBack.onError(noPermission, errorMsg)
                        }

                        override fun onSuccess() {
                            callBack.onSuccess()
                        }
                    })
            } else {
                LocalOverrideApi.setOverrideActive(context, statusId,
                    object : LocalOverrideApi.LocalOverrideListener {
                        override fun onError(errorMsg: String) {
                            callBack.onError(false, errorMsg)
                        }

                        override fun onSuccess() {
                            callBack.onSuccess()
                        }
                    })
            }
        } else {
            if (isRemote()) {
                // Leaving simple mode takes no status id, only the context and the callback.
                SimpleModeApi.instance.setAdvancedMode(context, object : SimpleModeApi.SimpleModeCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callBack.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
            } else {
                LocalOverrideApi.clearOverrides(context,
                    object : LocalOverrideApi.LocalOverrideListener {
                        override fun onError(errorMsg: String) {
                            callBack.onError(false, errorMsg)
                        }

                        override fun onSuccess() {
                            callBack.onSuccess()
                        }
                    })
            }
        }
    }

    /**
     * Sends the enabled flag as the call-waiting setting for the username that Profile returns for
     * this context. It goes to CallWaitingApi whatever the remote flag says.
     */
    fun setDoNotDisturb(enabled: Boolean, callBack: PresenceCallback) {
        val username = Profile.getUsername(context)
        CallWaitingApi.INSTANCE.setCallWaiting(context, username, enabled,
            object : CallWaitingApi.CallWaitingCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callBack.onError(noPermission, errorMsg)
                }

                override fun onResult(flag: Boolean) {
                    callBack.onSuccess(false)
                }
            })
    }

    /**
     * On the remote path this creates a call forward to number under one id taken from the stored
     * fields. On the local path only the number is stored, through LocalOverrideApi.
     */
    fun setCallForwarding(number: String, callBack: OverrideCallback) {
        if (isRemote()) {
            val id: String
            // priority is to use userId, then callForward ID
            if (!userId.isEmpty()) {
                id = userId
                Logger2.log("setCallForwarding using userId %s", id)
            } else {
                Logger2.log("setCallForwarding using callForwardNumberId %s", callForwardNumberId)
                id = callForwardNumberId
            }

            CallForwardApi.INSTANCE.createCallForward(context, id, number,
                object : CallForwardApi.CallForwardCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callBack.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        } else {
            // The local forward takes only the number; neither stored id is read.
            LocalOverrideApi.setCallForward(context, number,
                object : LocalOverrideApi.LocalOverrideListener {
                    override fun onError(errorMsg: String) {
                        callBack.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * On the remote path a null schedule counts as nothing to remove, so no request is made. On
     * the local path the schedule is ignored and every local override is cleared.
     */
    fun removeOverride(schedule: TimelineEntry?, callBack: OverrideCallback) {
        if (isRemote()) {
            if (schedule != null) {
                RemoveOverriddenScheduleApi.instance.removeOverriddenSchedule(context,
                    schedule.overrideId, object : RemoveOverriddenScheduleApi.RemoveOverriddenScheduleCallback {
                        override fun onError(noPermission: Boolean, errorMsg: String) {
                            callBack.onError(noPermission, errorMsg)
                        }

                        override fun onSuccess() {
                            callBack.onSuccess()
                        }
                    })
            } else {
                // This is reported at once, inside this call, so a caller cannot assume the
                // callback runs after removeOverride returns.
                callBack.onSuccess()
            }
        } else {
            LocalOverrideApi.clearOverrides(context,
                object : LocalOverrideApi.LocalOverrideListener {
                    override fun onError(errorMsg: String) {
                        callBack.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * Removes the call forward named by the stored callForwardNumberId, so fetchNumberId should
     * have succeeded first. There is no local branch: the remote flag is not checked and the
     * request always goes to the HTTP API.
     */
    fun clearCallForwarding(callBack: OverrideCallback) {
        RemoveCallForwardApi.instance.removeCallForward(context, callForwardNumberId,
            object : RemoveCallForwardApi.RemoveCallForwardCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callBack.onError(noPermission, errorMsg)
                }

                override fun onSuccess() {
                    callBack.onSuccess()
                }
            })
    }

    /**
     * On the remote path the entry's overrideId goes to the call-forward removal request. On the
     * local path every override is cleared, as in removeOverride, and the entry is not used.
     * Unlike removeOverride, schedule cannot be null here.
     */
    fun deleteOverride(schedule: TimelineEntry, callBack: OverrideCallback) {
        if (isRemote()) {
            RemoveCallForwardApi.instance.removeCallForward(context, schedule.overrideId,
                object : RemoveCallForwardApi.RemoveCallForwardCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callBack.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        } else {
            LocalOverrideApi.clearOverrides(context,
                object : LocalOverrideApi.LocalOverrideListener {
                    override fun onError(errorMsg: String) {
                        callBack.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * Creates an override of statusId that runs from the start fields to the end fields. The ten
     * date and time values are passed on unchanged and in the same order, with no range or order
     * check here, so a start later than the end reaches the API as given.
     */
    fun createOverride(
        statusId: String,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        startHour: Int,
        startMinute: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int,
        endHour: Int,
        endMinute: Int,
        callBack: OverrideCallback
    ) {
        if (isRemote()) {
            // Only the remote request carries userId, which is empty until
            // fetchStatusesAndTimeSlots has succeeded on the remote path.
            OverrideScheduleApi.instance.setOverrideSchedule(context, userId, statusId, startYear,
                startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay,
                endHour, endMinute, object : OverrideScheduleApi.OverrideScheduleCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callBack.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        } else {
            // The local override takes no user id; the status and the same ten fields go through
            // unchanged.
            LocalOverrideApi.createOverride(context, statusId, startYear,
                startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay,
                endHour, endMinute, object : LocalOverrideApi.LocalOverrideListener {
                    override fun onError(errorMsg: String) {
                        callBack.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * Loads every status and time slot as two maps with string keys and passes both maps to
     * callback.onResult. On the remote path the success reply also brings the userId that later
     * remote requests send.
     */
    fun fetchStatusesAndTimeSlots(callback: StatusListCallback) {
        if (isRemote()) {
            SettingsStatusRequests.INSTANCE.fetchStatusAndTimeSlots(context, object : SettingsStatusRequests.StatusCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callback.onError(noPermission, errorMsg)
                }

                override fun onSuccess(
                    statusMap: HashMap<String, CallStatus>,
                    timeSlotMap: HashMap<String, TimeSlot2>,
                    userId: String
                ) {
                    // Stored before callback.onResult, so requests started from inside the
                    // callback already carry the new id.
                    this@ScheduleRemoteDataSource.userId = userId
                    for (timeSlot in timeSlotMap.values) {
                        for (period in timeSlot.periods) {
                        }
                    }
                    callback.onResult(statusMap, timeSlotMap)
                }
            })
        } else {
            LocalStatusesApi.fetchStatusesAndTimeSlots(context,
                object : LocalStatusesApi.LocalStatusesListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onResult(
                        statusMap: Map<String, CallStatus>,
                        timeSlotMap: Map<String, TimeSlot2>
                    ) {
                        // The local path leaves userId as it was.
                        callback.onResult(statusMap, timeSlotMap)
                    }
                })
        }

    }

    /**
     * Fetches the timeline entries for the current local day. On the remote path the day goes out
     * as a start and an end in epoch seconds, and each entry's four times are rewritten before
     * delivery. On the local path entries pass through untouched. The third onSchedules argument
     * is false on the remote path and true on the local one.
     */
    fun fetchSchedulesForToday(callback: ScheduleListCallback) {
        if (isRemote()) {
            // create dates for current day
            val c = Calendar.getInstance()
            // set the calendar to start of today
            c.set(Calendar.HOUR_OF_DAY, 0)
            // Minute, second and millisecond are cleared as well as the hour, which gives exactly
            // local midnight; leaving any of them set would carry the current time into
            // todayStart.
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)

            // toSeconds truncates. For example, a midnight of 1,700,000,000,000 ms becomes
            // 1,700,000,000 s.
            val todayStart = TimeUnit.MILLISECONDS.toSeconds(c.timeInMillis)

            // set the calendar to end of today
            c.set(Calendar.HOUR_OF_DAY, 23)
            c.set(Calendar.MINUTE, 59)
            c.set(Calendar.SECOND, 59)
            // Millisecond is set to 0, not 999, so the end is 23:59:59.000. On a day with no clock
            // change that lies 86,399 s after todayStart.
            c.set(Calendar.MILLISECOND, 0)

            val todayEnd = TimeUnit.MILLISECONDS.toSeconds(c.timeInMillis)
            ScheduleFetcher.INSTANCE.fetchSchedule(todayStart, todayEnd, context,
                    object : ScheduleFetcher.ScheduleListener {
                        override fun onFailure(noPermission: Boolean, errorMsg: String) {
                            callback.onError(noPermission, errorMsg)
                        }

                        // startTime, endTime, secondaryStartTime and secondaryEndTime are each
                        // replaced in place by AppUtils.toDurationMillis of only the hour and
                        // minute that AppUtils.getCalendarFor gives for the old value. The date
                        // and any seconds in the server value therefore play no part in the
                        // result. The same list object, now changed, is passed to the caller.
                        override fun onSchedule(schedulesList: ArrayList<TimelineEntry>, status: Int) {
                            // convert server times to milliseconds duration
                            for (schedule in schedulesList) {
                                // start
                                schedule.startTime = AppUtils.toDurationMillis(
                                    AppUtils.getCalendarFor(schedule.startTime)
                                        .get(Calendar.HOUR_OF_DAY),
                                    AppUtils.getCalendarFor(schedule.startTime)
                                        .get(Calendar.MINUTE))
                                // end
                                schedule.endTime = AppUtils.toDurationMillis(
                                    AppUtils.getCalendarFor(schedule.endTime)
                                        .get(Calendar.HOUR_OF_DAY),
                                    AppUtils.getCalendarFor(schedule.endTime).get(Calendar.MINUTE))
                                // secondary start
                                schedule.secondaryStartTime = AppUtils.toDurationMillis(
                                    AppUtils.getCalendarFor(schedule.secondaryStartTime)
                                        .get(Calendar.HOUR_OF_DAY),
                                    AppUtils.getCalendarFor(schedule.secondaryStartTime)
                                        .get(Calendar.MINUTE))
                                // secondary end
                                schedule.secondaryEndTime = AppUtils.toDurationMillis(
                                    AppUtils.getCalendarFor(schedule.secondaryEndTime)
                                        .get(Calendar.HOUR_OF_DAY),
                                    AppUtils.getCalendarFor(schedule.secondaryEndTime)
                                        .get(Calendar.MINUTE))
                            }
                            callback.onSchedules(schedulesList, status, false)
                        }
                    })
        } else {
            // Local entries are not converted; they reach the caller as LocalScheduleApi delivers
            // them.
            LocalScheduleApi.fetchSchedules(context,
                object : LocalScheduleApi.LocalScheduleListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSchedule(schedules: List<TimelineEntry>, status: Int) {
                        callback.onSchedules(schedules, status, true)
                    }
                })
        }
    }

    /**
     * On the remote path only the status id is sent; the local API gets the whole CallStatus
     * object.
     */
    fun deleteStatus(status: CallStatus, callback: StatusDeleteCallback) {
        if (isRemote()) {
            DeleteStatusApi.instance.deleteStatus(context, status.id,
                object : DeleteStatusApi.DeleteStatusCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callback.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        } else {
            LocalStatusDeleteApi.deleteStatus(context, status,
                object : LocalStatusDeleteApi.LocalStatusDeleteListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        }
    }

    /**
     * On the remote path only the slot id is sent; the local API gets the whole TimeSlot2 object.
     */
    fun deleteTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotDeleteCallback) {
        if (isRemote()) {
            DeleteTimeSlotApi.instance.deleteTimeSlot(context, timeSlot.id,
                object : DeleteTimeSlotApi.DeleteTimeSlotCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callback.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        } else {
            LocalTimeSlotDeleteApi.deleteTimeSlot(context, timeSlot,
                object : LocalTimeSlotDeleteApi.LocalTimeSlotDeleteListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        }
    }

    /**
     * On the remote path the status goes to the create request together with the stored userId. On
     * the local path it goes to LocalStatusApi.createStatus. Both receive the full status object,
     * and the callback hears only success or error.
     */
    fun updateStatus(status: CallStatus, callback: StatusUpdateCallback) {
        if (isRemote()) {
            CreateStatusApi.instance.createStatus(context, userId,
                status, object : CreateStatusApi.CreateStatusCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callback.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        } else {
            LocalStatusApi.createStatus(context, status,
                object : LocalStatusApi.LocalStatusListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        }
    }

    /**
     * On the remote path the slot goes to the create request together with the stored userId. On
     * the local path it goes to LocalTimeSlotApi. The outcome carries no data beyond success or
     * error.
     */
    fun createTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotUpdateCallback) {
        if (isRemote()) {
            CreateTimeSlotApi.instance.createTimeSlot(context, userId,
                timeSlot, object : CreateTimeSlotApi.CreateTimeSlotCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callback.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        } else {
            LocalTimeSlotApi.createTimeSlot(context, timeSlot,
                object : LocalTimeSlotApi.LocalTimeSlotListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        }
    }

    /**
     * On the remote path the status goes to the edit request; on the local path it goes to
     * LocalStatusClearApi. What counts as cleared comes from the status object the caller passes
     * and from those APIs, not from this method.
     */
    fun clearStatus(status: CallStatus, callback: StatusClearCallback) {
        if (isRemote()) {
            EditStatusApi.instance.editStatus(context, status,
                object : EditStatusApi.EditStatusCallback {
                    override fun onError(noPermission: Boolean, errorMsg: String) {
                        callback.onError(noPermission, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        } else {
            LocalStatusClearApi.clearStatus(context, status,
                object : LocalStatusClearApi.LocalStatusClearListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callback.onSuccess()
                    }
                })
        }
    }

    /**
     * Saves a time slot and can link it to its status. wasUpdated is true only on the remote path
     * when no match request is made. It is false after a successful match, and it is always false
     * on the local path, where matchStatus is ignored.
     */
    fun saveTimeSlot(timeSlot: TimeSlot2, matchStatus: Boolean,
                     callback: TimeSlotSaveCallback) {
        if (isRemote()) {
            // Both remote branches share this callback, so a match reports the same way whether or
            // not an edit came before it.
            val onMatchCallback = object : MatchSlotRequests.MatchCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callback.onError(noPermission, errorMsg)
                }

                override fun onSuccess() {
                    // "matched" timeslot with status
                    callback.onSuccess(wasUpdated = false)
                }
            }

            // For an existing slot the edit must succeed before any match starts, so a failed edit
            // ends the chain with onError and no match is tried. For example, isNew false with
            // matchStatus true and a status set leads to the edit, then the match, then
            // onSuccess(wasUpdated = false).
            if (!timeSlot.isNew) {
                // update timeslot
                EditTimeSlotApi.instance.editTimeSlot(context, timeSlot,
                    object : EditTimeSlotApi.EditTimeSlotCallback {
                        override fun onError(noPermission: Boolean, errorMsg: String) {
                            callback.onError(noPermission, errorMsg)
                        }

                        override fun onSuccess() {
                            // now update "match" if a status is provided
                            val status = timeSlot.status
                            // status is copied to a local val, so the null check covers its use
                            // below. A slot with no status skips matching even when matchStatus is
                            // true.
                            if (matchStatus && status != null) {
                                MatchSlotRequests.INSTANCE.requestMatch(
                                    context, timeSlot.id, status.id,
                                    onMatchCallback)
                            } else {
                                callback.onSuccess(wasUpdated = true)
                            }
                        }
                    })
            } else {
                // On this branch for a new slot no edit request is made; only the match is sent,
                // when it is asked for and a status is present.
                val status = timeSlot.status
                if (matchStatus && status != null) {
                    // match the timeslot with its status
                    MatchSlotRequests.INSTANCE.requestMatch(
                            context, timeSlot.id, status.id,
                            onMatchCallback)
                } else {
                    // just saved timeSlot
                    callback.onSuccess(wasUpdated = true)
                }
            }
        } else {
            LocalTimeSlotSaveApi.saveTimeSlot(context, timeSlot,
                object : LocalTimeSlotSaveApi.LocalTimeSlotSaveListener {
                    override fun onError(errorMsg: String) {
                        callback.onError(false, errorMsg)
                    }

                    override fun onSuccess() {
                        // The local save reports wasUpdated = false whatever the slot's isNew
                        // value is.
                        callback.onSuccess(wasUpdated = false)
                    }
                })
        }
    }

    /**
     * Reads the call-waiting configuration and passes its enabled flag to callBack.onSuccess. Like
     * setDoNotDisturb, it does not check the remote flag.
     */
    fun loadCallForwardSettings(callBack: PresenceCallback) {
        CallWaitingApi.INSTANCE.fetchCallWaitingConfiguration(context,
            object : CallWaitingApi.CallWaitingCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callBack.onError(noPermission, errorMsg)
                }

                override fun onResult(enabled: Boolean) {
                    callBack.onSuccess(enabled)
                }
            })
    }

    /**
     * Converts the interval given at construction from seconds; for example, 30 gives 30,000.
     */
    fun getRefreshIntervalMillis(): Long {
        return TimeUnit.SECONDS.toMillis(refreshIntervalSeconds.toLong())
    }

    fun hasTimeZoneMismatch(): Boolean {
        // check that the server timezone and the local timezone match
        val refreshIntervalMillis = TimeUnit.SECONDS.toMillis(refreshIntervalSeconds.toLong())
        val timeZoneOffset = TimeZone.getDefault().rawOffset

        // check for timeZone configuration mismatch
        return refreshIntervalMillis != timeZoneOffset.toLong()
    }

    /**
     * The remote flag is not checked: userExtension always goes to GetCallForwardApi, and the
     * forward target string comes back through callback.onCallForward.
     */
    fun fetchCallForward(userExtension: String, callback: ProfileCallback) {
        GetCallForwardApi.instance.getCallForward(context, userExtension,
            object : GetCallForwardApi.GetCallForwardCallback {
                override fun onError(noPermission: Boolean, errorMsg: String) {
                    callback.onError(noPermission, errorMsg)
                }

                override fun onCallForwardReceived(callForward: String) {
                    callback.onCallForward(callForward)
                }
            })
    }

    /**
     * The remote flag is not checked. On success the id is stored before the caller is told, so
     * clearCallForwarding and setCallForwarding can use it from inside the callback.
     */
    fun fetchNumberId(callback: NumberListener) {
        CallForwardNumberFetcher.INSTANCE.fetchCallForwardNumberId(
            context, object : CallForwardNumberFetcher.CallForwardNumberListener {
            override fun onFailure(noPermission: Boolean, errorMsg: String) {
                callback.onError(noPermission, errorMsg)
            }

            override fun onSuccess(callForwardNumberId: String) {
                this@ScheduleRemoteDataSource.callForwardNumberId = callForwardNumberId
                callback.onNumberId(callForwardNumberId)
            }
        })
    }

    /**
     * Fixed for the life of the instance; each method that has two paths checks it on every call.
     */
    fun isRemote() = remote

    /**
     * The constructor is private, so callers get an instance only through this companion.
     * SingletonHolder3 receives the constructor reference together with the argument types
     * Context, Boolean and Int, in the constructor's order.
     */
    companion object : SingletonHolder3<ScheduleRemoteDataSource, Context, Boolean, Int>(
        ::ScheduleRemoteDataSource)
}
