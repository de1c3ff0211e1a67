package unnamed;

/**
 * Result of ScheduleRepository.updateTimeslot; changesPending is the data source's wasUpdated flag.
 */
public interface UpdateTimeslotCallback {
    void onUpdated(boolean changesPending);
    void onUpdateFailed(boolean permissionRequired, String error);
}
