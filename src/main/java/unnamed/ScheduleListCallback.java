package unnamed;

import java.util.List;

/**
 * Result of ScheduleRemoteDataSource.fetchSchedulesForToday; isLocal is true for results of the local path.
 */
public interface ScheduleListCallback {
    void onSchedules(List<TimelineEntry> schedules, int status, boolean isLocal);
    void onError(boolean noPermission, String errorMsg);
}
