package unnamed;

/**
 * One call-parking spot as the parking list shows it: the spot's number (its id, which is also
 * the user part the spot is subscribed and transferred to), its display name and two labels.
 */
public class ParkingItem {
    private final String id;
    private final String name;
    private final String tag;
    private final String label;

    public ParkingItem(String id, String name, String tag, String label) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Two entries for the same spot number are the same spot. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ParkingItem && id.equals(((ParkingItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
