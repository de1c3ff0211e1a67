package unnamed;

import android.content.Context;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.data.source.remote.StatusDeleteCallback;
import com.welsanor.settings.data.source.remote.TimeSlotDeleteCallback;
import com.welsanor.settings.data.source.remote.TimeSlotSaveCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings data for the schedule screens: forwards every request to ScheduleRemoteDataSource and
 * keeps what it fetched (statuses, time slots, today's schedules, the call forward number id)
 * until a change is saved or clearCache is called. A successful change marks the cache stale, so
 * needsRefresh tells the screens to load again.
 */
public class ScheduleRepository {
    private static ScheduleRepository instance;

    private final ScheduleRemoteDataSource remoteDataSource;

    private Map<String, CallStatus> cachedStatuses;
    private Map<String, TimeSlot2> cachedTimeslots;
    private List<TimelineEntry> cachedSchedules = new ArrayList<>();
    private String callForwardNumberId = "";
    private boolean cacheStale = true;

    private ScheduleRepository(ScheduleRemoteDataSource remoteDataSource) {
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * The first call builds the instance; later calls return it and ignore their arguments, like
     * ScheduleRemoteDataSource.getInstance.
     */
    public static synchronized ScheduleRepository getInstance(Context context, ScheduleRemoteDataSource remoteDataSource) {
        if (instance == null) {
            instance = new ScheduleRepository(remoteDataSource);
        }
        return instance;
    }

    public synchronized void clearCache() {
        cachedStatuses = null;
        cachedTimeslots = null;
        cachedSchedules = new ArrayList<>();
        callForwardNumberId = "";
        cacheStale = true;
    }

    /**
     * True when a change was saved (or the cache cleared) since the last load.
     */
    public boolean needsRefresh() {
        return cacheStale;
    }

    // ---- statuses and time slots ----

    private interface CacheListener {
        void onLoaded();
        void onError(boolean noPermission, String errorMsg);
    }

    /**
     * Answers from the cache while it is fresh, otherwise fetches statuses and time slots together.
     */
    private void loadStatusesAndTimeslots(final CacheListener listener) {
        if (!cacheStale && cachedStatuses != null && cachedTimeslots != null) {
            listener.onLoaded();
            return;
        }
        remoteDataSource.fetchStatusesAndTimeSlots(new StatusListCallback() {
            @Override
            public void onResult(Map<String, CallStatus> statusMap, Map<String, TimeSlot2> timeSlotMap) {
                cachedStatuses = new LinkedHashMap<>(statusMap);
                cachedTimeslots = new LinkedHashMap<>(timeSlotMap);
                cacheStale = false;
                listener.onLoaded();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                listener.onError(noPermission, errorMsg);
            }
        });
    }

    public void loadStatuses(final StatusListener listener) {
        loadStatusesAndTimeslots(new CacheListener() {
            @Override
            public void onLoaded() {
                listener.onStatusesLoaded(cachedStatuses);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                listener.onLoadFailed(noPermission, errorMsg);
            }
        });
    }

    public void loadTimeslots(final LoadTimeslotsCallback callback) {
        loadStatusesAndTimeslots(new CacheListener() {
            @Override
            public void onLoaded() {
                callback.onTimeslotsLoaded(cachedTimeslots);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onLoadFailed(noPermission, errorMsg);
            }
        });
    }

    /**
     * The time slots matched with a status, ordered by priority, the order saveSlotPriorities sends
     * them in (each with its status).
     */
    public void loadNumberingPlans(final NumberingPlanCallback callback) {
        loadStatusesAndTimeslots(new CacheListener() {
            @Override
            public void onLoaded() {
                List<TimeSlot2> plans = new ArrayList<>();
                for (TimeSlot2 slot : cachedTimeslots.values()) {
                    if (slot.getStatus() != null) plans.add(slot);
                }
                Collections.sort(plans, new Comparator<TimeSlot2>() {
                    @Override
                    public int compare(TimeSlot2 a, TimeSlot2 b) {
                        return Integer.compare(a.getPriority(), b.getPriority());
                    }
                });
                callback.onLoaded(plans);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onFailure(noPermission, errorMsg);
            }
        });
    }

    /**
     * From the cache only; null when the id was not loaded.
     */
    public CallStatus getStatus(String id) {
        return cachedStatuses == null ? null : cachedStatuses.get(id);
    }

    /**
     * From the cache only; null when the id was not loaded.
     */
    public TimeSlot2 getTimeslot(String id) {
        return cachedTimeslots == null ? null : cachedTimeslots.get(id);
    }

    /**
     * The schedule actions (today's schedule, overrides, time slots) are offered when the
     * numbering plan is served over HTTP.
     */
    public boolean isScheduleEnabled() {
        return remoteDataSource.isRemote();
    }

    /**
     * The remote source creates a slot without its status (the status is matched only when an
     * existing slot is saved), so the status entry is hidden for new slots there.
     */
    public boolean isStatusHiddenOnCreate() {
        return remoteDataSource.isRemote();
    }

    public void createStatus(CallStatus status, final CreateStatusCallback callback) {
        // The data source's updateStatus is its create request.
        remoteDataSource.updateStatus(status, new StatusUpdateCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onSuccess();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onFailure(noPermission, errorMsg);
            }
        });
    }

    public void updateStatus(CallStatus status, final UpdateStatusCallback callback) {
        // The data source's clearStatus sends the status through its edit request.
        remoteDataSource.clearStatus(status, new StatusClearCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onSuccess();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onFailure(noPermission, errorMsg);
            }
        });
    }

    public void deleteStatus(CallStatus status, final DeleteStatusCallback callback) {
        remoteDataSource.deleteStatus(status, new StatusDeleteCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onSuccess();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onFailure(noPermission, errorMsg);
            }
        });
    }

    public void createTimeslot(TimeSlot2 timeSlot, final CreateTimeslotCallback callback) {
        remoteDataSource.createTimeSlot(timeSlot, new TimeSlotUpdateCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onCreated();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onCreateFailed(noPermission, errorMsg);
            }
        });
    }

    /**
     * Saves the slot; its status is matched to it as well when matchStatus is set or the slot has a
     * status (one picked for a slot that had none).
     */
    public void updateTimeslot(TimeSlot2 timeSlot, boolean matchStatus, final UpdateTimeslotCallback callback) {
        remoteDataSource.saveTimeSlot(timeSlot, matchStatus || timeSlot.getStatus() != null, new TimeSlotSaveCallback() {
            @Override
            public void onSuccess(boolean wasUpdated) {
                cacheStale = true;
                callback.onUpdated(wasUpdated);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onUpdateFailed(noPermission, errorMsg);
            }
        });
    }

    public void deleteTimeslot(TimeSlot2 timeSlot, final DeleteTimeslotCallback callback) {
        remoteDataSource.deleteTimeSlot(timeSlot, new TimeSlotDeleteCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onDeleted();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onDeleteFailed(noPermission, errorMsg);
            }
        });
    }

    /**
     * List order decides priority.
     */
    public void saveSlotPriorities(List<TimeSlot2> timeSlots, final PriorityCallback callback) {
        remoteDataSource.saveTimeSlots(timeSlots, new PriorityCallback() {
            @Override
            public void onSuccess() {
                cacheStale = true;
                callback.onSuccess();
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                callback.onError(noPermission, errorMsg);
            }
        });
    }

    public boolean isTimeZoneDifferent() {
        return remoteDataSource.hasTimeZoneMismatch();
    }

    /**
     * Now, on the server's clock: the device time moved from the device's zone offset to the
     * server's (the data source's refresh interval is the stored server offset).
     */
    public Date getServerTime() {
        long now = System.currentTimeMillis();
        return new Date(now - java.util.TimeZone.getDefault().getOffset(now) + remoteDataSource.getRefreshIntervalMillis());
    }

    // ---- today's schedule, overrides and call forwarding ----

    /**
     * Always fetched, since today's entries follow the clock; the last list is kept for
     * getDefaultSchedule.
     */
    public void loadScheduleList(final ScheduleListener listener) {
        remoteDataSource.fetchSchedulesForToday(new ScheduleListCallback() {
            @Override
            public void onSchedules(List<TimelineEntry> schedules, int status, boolean isLocal) {
                cachedSchedules = new ArrayList<>(schedules);
                listener.onScheduleList(schedules, status);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                listener.onError(noPermission, errorMsg);
            }
        });
    }

    /**
     * The status of the first of today's loaded schedules, or an empty status when none is loaded.
     */
    public CallStatus getDefaultSchedule() {
        if (!cachedSchedules.isEmpty() && cachedSchedules.get(0).getCallStatus() != null) {
            return cachedSchedules.get(0).getCallStatus();
        }
        return new CallStatus("", "", "");
    }

    public void removeOverride(TimelineEntry schedule, OverrideCallback callback) {
        remoteDataSource.removeOverride(schedule, callback);
    }

    /**
     * On: statusId overrides the schedule. Off: the schedule is followed again.
     */
    public void setSimpleMode(boolean on, String statusId, OverrideCallback callback) {
        remoteDataSource.setOverrideActive(on, statusId, callback);
    }

    /**
     * Overrides the schedule with statusId from the start until the end date and time (months
     * 1 to 12).
     */
    public void createOverride(String statusId, int startYear, int startMonth, int startDay, int startHour,
                               int startMinute, int endYear, int endMonth, int endDay, int endHour,
                               int endMinute, OverrideCallback callback) {
        remoteDataSource.createOverride(statusId, startYear, startMonth, startDay, startHour, startMinute,
                endYear, endMonth, endDay, endHour, endMinute, callback);
    }

    public void setCallForward(String number, OverrideCallback callback) {
        remoteDataSource.setCallForwarding(number, callback);
    }

    public void disableCallForward(OverrideCallback callback) {
        remoteDataSource.clearCallForwarding(callback);
    }

    public void disableEntryCallForward(TimelineEntry schedule, OverrideCallback callback) {
        remoteDataSource.deleteOverride(schedule, callback);
    }

    /**
     * True when forwarding goes to the user's fixed number entry: over the HTTP numbering plan (the
     * user's number from the statuses), or once a call forward number id is loaded.
     */
    public boolean isCallForwardFixed() {
        return remoteDataSource.isRemote() || !callForwardNumberId.isEmpty();
    }

    public void loadNumberId(final NumberListener listener) {
        remoteDataSource.fetchNumberId(new NumberListener() {
            @Override
            public void onNumberId(String numberId) {
                callForwardNumberId = numberId;
                listener.onNumberId(numberId);
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                listener.onError(noPermission, errorMsg);
            }
        });
    }

    public void loadCallForward(String userExtension, ProfileCallback callback) {
        remoteDataSource.fetchCallForward(userExtension, callback);
    }

    public void loadPresence(PresenceCallback callback) {
        remoteDataSource.loadCallForwardSettings(callback);
    }

    public void setDoNotDisturb(boolean enabled, PresenceCallback callback) {
        remoteDataSource.setDoNotDisturb(enabled, callback);
    }
}
