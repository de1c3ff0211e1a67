/*
 * Reports a created timeslot, or a failure with its error text.
 */
package unnamed;

/**
 * Result of ScheduleRepository.createTimeslot.
 */
public interface CreateTimeslotCallback {
    void onCreated();
    void onCreateFailed(boolean permissionRequired, String error);
}
