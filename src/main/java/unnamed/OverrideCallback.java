package unnamed;

/**
 * Result of an override, call forward or simple/advanced mode change in ScheduleRemoteDataSource.
 */
public interface OverrideCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
