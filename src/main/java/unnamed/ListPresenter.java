package unnamed;

/**
 * Presenter of an editable list of rows (the routing steps of one status tab): the view reports a
 * tap on a row, or on the extra last row that adds a new one.
 */
public interface ListPresenter extends BasePresenter {

    void onItemClicked(int index);

    /** The extra last row was tapped: a new item is to be added. */
    void onCountChanged();
}
