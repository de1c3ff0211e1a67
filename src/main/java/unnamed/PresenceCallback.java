package unnamed;

/**
 * Result of setting or loading the call waiting (do not disturb) flag in ScheduleRemoteDataSource.
 */
public interface PresenceCallback {
    void onSuccess(boolean success);
    void onError(boolean noPermission, String errorMsg);
}
