package unnamed;

import java.util.ArrayList;

/**
 * A time slot of the legacy settings protocol (setTimeSlot): its id, name, owner type, description
 * and the periods (details) it covers. Shown by its name.
 */
public class TimeSlot {

    public String id = "";
    public String name = "";
    public String ownerType = "";
    public String description = "";
    public ArrayList<TimeSlotDetail> details = new ArrayList<TimeSlotDetail>();

    @Override
    public String toString() {
        return name;
    }
}
