package unnamed;

/**
 * Presenter of the number status list: start() loads the statuses from the ScheduleRepository
 * into its view.
 */
public interface StatusPresenter extends BasePresenter {

    void bind(ScheduleRepository repository, StatusListFragment view);

    /** Loads the statuses again, from the server when they come from one. */
    void refresh();
}
