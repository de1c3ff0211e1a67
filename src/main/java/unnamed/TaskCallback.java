package unnamed;

/**
 * Hears a background request of the settings screens (see RequestLauncher) start and finish.
 */
public interface TaskCallback {

    void onTaskStarted();

    void onTaskFinished(Void result);
}
