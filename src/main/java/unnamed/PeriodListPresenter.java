package unnamed;

/**
 * User actions of the period list in the time slot editor (PeriodEditorPresenter).
 */
public interface PeriodListPresenter extends BasePresenter {

    /** A tap on the period at this position of the list opens it in the period editor. */
    void onPeriodClick(int position);
}
