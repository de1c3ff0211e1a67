package unnamed;

/**
 * One period of a legacy TimeSlot: its name, description and when it recurs.
 */
public class TimeSlotDetail {

    public String name = "";
    public String description = "";
    public RecurrenceRule recurrence;
}
