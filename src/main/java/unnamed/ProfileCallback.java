package unnamed;

/**
 * Result of ScheduleRemoteDataSource.fetchCallForward: the profile's call forward number.
 */
public interface ProfileCallback {
    void onCallForward(String callForward);
    void onError(boolean noPermission, String errorMsg);
}
