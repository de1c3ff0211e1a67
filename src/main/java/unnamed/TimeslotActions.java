package unnamed;

/**
 * User actions of the time slot list, handled by its presenter (TimeslotPresenter).
 */
public interface TimeslotActions extends BasePresenter {

    /** Opens the status editor on the status with this id (a new status when empty). */
    void showMessage(String statusId);

    /** Opens the time slot editor on the slot. */
    void onTimeslotSelected(TimeSlot2 slot);

    void onPeriodSelected(TimeSlot2 slot, SlotDetail period, int periodPosition);

    /** Adds a period to the slot, unless it is a global slot. */
    void onEditRequested(TimeSlot2 slot);
}
