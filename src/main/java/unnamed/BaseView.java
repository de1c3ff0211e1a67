package unnamed;

/**
 * View side of the app's model-view-presenter screens: the presenter hands itself to its view.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
