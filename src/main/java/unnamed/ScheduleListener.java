package unnamed;

import java.util.List;

/**
 * Result of ScheduleRepository.loadScheduleList: today's schedule entries and the schedule status.
 */
public interface ScheduleListener {
    void onScheduleList(List<? extends TimelineEntry> scheduleList, int forwardingType);
    void onError(boolean noPermission, String errorMsg);
}
