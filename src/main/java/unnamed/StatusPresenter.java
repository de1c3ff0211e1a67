package unnamed;

/**
 * Presenter of a number status screen (the status list, the status editor): start() loads the
 * statuses from the ScheduleRepository into its view.
 */
public interface StatusPresenter extends BasePresenter {
}
