package unnamed;

import java.util.List;

/**
 * Result of ScheduleRepository.loadNumberingPlans: the time slots in priority order.
 */
public interface NumberingPlanCallback {
    void onLoaded(List<TimeSlot2> timeSlots);
    void onFailure(boolean noPermission, String error);
}
