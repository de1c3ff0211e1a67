/*
 * Reports whether creating a status succeeded, or why it failed.
 */
package unnamed;

/**
 * Result of ScheduleRepository.createStatus.
 */
public interface CreateStatusCallback {
    void onSuccess();
    void onFailure(boolean noPermission, String errorMessage);
}
