package unnamed;

/**
 * Presenter calls a view makes as it comes and goes: {@link #reload()} when it is shown again,
 * {@link #onDestroy()} when the presenter's running work should be dropped.
 */
public interface PresenterLifecycle {
    void reload();

    void onDestroy();
}
