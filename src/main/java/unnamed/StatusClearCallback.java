/*
 * Reports a status clear's success, or its error and permission flag.
 */
package unnamed;

/**
 * Result of ScheduleRemoteDataSource.clearStatus.
 */
public interface StatusClearCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
