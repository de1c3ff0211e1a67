/*
 * Reports a deleted timeslot, or a failure with its error text.
 */
package unnamed;

/**
 * Result of ScheduleRepository.deleteTimeslot.
 */
public interface DeleteTimeslotCallback {
    void onDeleted();
    void onDeleteFailed(boolean permissionRequired, String error);
}
