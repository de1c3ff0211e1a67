package unnamed;

/**
 * Presenter side of the app's model-view-presenter screens (schedule, settings): {@link #start()}
 * loads what the view shows.
 */
public interface BasePresenter {

    void start();
}
