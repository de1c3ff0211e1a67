package unnamed;

import java.util.Map;

/**
 * Result of ScheduleRepository.loadStatuses: the statuses by id.
 */
public interface StatusListener {
    void onStatusesLoaded(Map<String, CallStatus> statuses);
    void onLoadFailed(boolean permissionRequired, String error);
}
