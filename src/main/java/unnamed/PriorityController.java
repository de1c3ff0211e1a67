package unnamed;

import java.util.List;

/**
 * Presenter of the time slot priority screen: start() loads the slots, getPlans() gives them in
 * the order the user arranged, highest priority first.
 */
public interface PriorityController extends BasePresenter {

    List<TimeSlot2> getPlans();
}
