/*
 * Reports whether deleting a status succeeded, or why it failed.
 */
package unnamed;

/**
 * Result of ScheduleRepository.deleteStatus.
 */
public interface DeleteStatusCallback {
    void onSuccess();
    void onFailure(boolean noPermission, String errorMessage);
}
