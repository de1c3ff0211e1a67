package unnamed;

/**
 * The status a time slot is matched with and the slot's priority, as edited in the priority list.
 * assigned/originallyAssigned tell whether the slot is matched now and was when loaded; synced
 * whether the item came from the server.
 */
public class PriorityItem {

    public String timeSlotId = "";
    public String statusId = "";
    public int priority;
    public boolean assigned;
    public boolean originallyAssigned;
    public boolean synced;

    public PriorityItem(PriorityItem other) {
        timeSlotId = other.timeSlotId;
        statusId = other.statusId;
        priority = other.priority;
        assigned = other.assigned;
        originallyAssigned = other.originallyAssigned;
        synced = other.synced;
    }
}
