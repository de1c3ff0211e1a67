package unnamed;

/**
 * A time slot of the settings server: its id and name. The no-argument form, with both empty,
 * stands for a schedule entry without an active slot.
 */
public class TimeSlot2 {

    private String id;
    private String name;
    /** Position in the priority order; 1 is the first. */
    private int priority;

    public TimeSlot2() {
        this("", "");
    }

    public TimeSlot2(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
