package unnamed;

/**
 * Result of ScheduleRemoteDataSource.clearStatus.
 */
public interface StatusClearCallback {
    void onSuccess();
    void onError(boolean retry, String errorMsg);
}
