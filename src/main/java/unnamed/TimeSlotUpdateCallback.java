package unnamed;

/**
 * Result of ScheduleRemoteDataSource.createTimeSlot.
 */
public interface TimeSlotUpdateCallback {
    void onSuccess();
    void onError(boolean retry, String errorMsg);
}
