/*
 * Reports a status update's success, or its error and permission flag.
 */
package unnamed;

/**
 * Result of ScheduleRemoteDataSource.updateStatus.
 */
public interface StatusUpdateCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
