package unnamed;

import java.util.Map;

/**
 * Result of ScheduleRemoteDataSource.fetchStatusesAndTimeSlots: statuses and time slots by id.
 */
public interface StatusListCallback {
    void onResult(Map<String, CallStatus> statusMap, Map<String, TimeSlot2> timeSlotMap);
    void onError(boolean noPermission, String errorMsg);
}
