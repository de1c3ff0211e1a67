/*
 * Reports whether creating a time slot succeeded, or why it failed.
 */
package unnamed;

/**
 * Result of ScheduleRemoteDataSource.createTimeSlot.
 */
public interface TimeSlotUpdateCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
