package unnamed;

/**
 * Result of saving the time slot priorities (ScheduleRemoteDataSource.saveTimeSlots).
 */
public interface PriorityCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
