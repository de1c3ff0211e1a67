package unnamed;

/**
 * One entry of the schedule that ScheduleFetcher reads from the settings server: the status in
 * force from startTime to endTime (milliseconds) and the time slot it comes from. An override entry
 * also carries the id of its override; a call-forward entry carries only that id and the number
 * calls are forwarded to.
 */
public class TimelineEntry {

    private String overrideId = "";
    private String callForwardTo = "";
    private CallStatus callStatus;
    private TimeSlot2 timeslot;
    private long startTime;
    private long endTime;
    private long secondaryStartTime;
    private long secondaryEndTime;

    /** A call-forward entry. */
    public TimelineEntry(String overrideId, String callForwardTo) {
        this(new CallStatus(), new TimeSlot2(), 0, 0);
        this.overrideId = overrideId;
        this.callForwardTo = callForwardTo;
    }

    /** An override entry. */
    public TimelineEntry(String overrideId, CallStatus callStatus, TimeSlot2 timeslot, long startTime, long endTime) {
        this(callStatus, timeslot, startTime, endTime);
        this.overrideId = overrideId;
    }

    public TimelineEntry(CallStatus callStatus, TimeSlot2 timeslot, long startTime, long endTime) {
        this.callStatus = callStatus;
        this.timeslot = timeslot;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The status of simple mode, which has no time slot or times. */
    public TimelineEntry(CallStatus callStatus) {
        this(callStatus, new TimeSlot2(), 0, 0);
    }

    public String getOverrideId() {
        return overrideId;
    }

    public String getCallForwardTo() {
        return callForwardTo;
    }

    public CallStatus getCallStatus() {
        return callStatus;
    }

    public TimeSlot2 getTimeslot() {
        return timeslot;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** The name of the entry's time slot; empty when no slot is active. */
    public String getLabel() {
        return timeslot == null ? "" : timeslot.getName();
    }

    /**
     * True when the current time of day lies within the entry's times (durations since midnight,
     * as ScheduleRemoteDataSource converts them).
     */
    public boolean isActive() {
        long now = AppUtils.toDurationMillis(AppUtils.getHourOfDay(), AppUtils.getMinuteOfHour());
        return startTime <= now && now < endTime;
    }

    /** The entry's times, e.g. "09:00 - 17:00". */
    public String getTime() {
        return AppUtils.formatTime(startTime) + " - " + AppUtils.formatTime(endTime);
    }

    /** The secondary times, or empty when the entry has none. */
    public String getTimeslotTime() {
        if (secondaryStartTime == 0 && secondaryEndTime == 0) {
            return "";
        }
        return AppUtils.formatTime(secondaryStartTime) + " - " + AppUtils.formatTime(secondaryEndTime);
    }

    public long getSecondaryStartTime() {
        return secondaryStartTime;
    }

    public void setSecondaryStartTime(long secondaryStartTime) {
        this.secondaryStartTime = secondaryStartTime;
    }

    public long getSecondaryEndTime() {
        return secondaryEndTime;
    }

    public void setSecondaryEndTime(long secondaryEndTime) {
        this.secondaryEndTime = secondaryEndTime;
    }
}
