package unnamed;

import java.util.Map;

/**
 * Result of ScheduleRepository.loadTimeslots: the time slots by id.
 */
public interface LoadTimeslotsCallback {
    void onTimeslotsLoaded(Map<String, TimeSlot2> slots);
    void onLoadFailed(boolean permissionIssue, String error);
}
