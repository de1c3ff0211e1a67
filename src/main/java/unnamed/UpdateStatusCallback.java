package unnamed;

/**
 * Result of ScheduleRepository.updateStatus.
 */
public interface UpdateStatusCallback {
    void onSuccess();
    void onFailure(boolean noPermission, String errorMessage);
}
