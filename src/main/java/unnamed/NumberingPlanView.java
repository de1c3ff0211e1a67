package unnamed;

import java.util.List;

/**
 * View of the time slot priority screen: shows the slots and lets the user reorder them.
 */
public interface NumberingPlanView extends BaseView<PriorityController> {

    boolean isActive();

    void showNumberingPlans(List<TimeSlot2> plans);

    void showMessage(String message);

    /** The slots in their current order. */
    List<TimeSlot2> getNumberingPlans();
}
