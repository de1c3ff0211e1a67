package unnamed;

/**
 * Result of ScheduleRemoteDataSource.fetchNumberId: the call forward number id.
 */
public interface NumberListener {
    void onNumberId(String numberId);
    void onError(boolean noPermission, String errorMsg);
}
