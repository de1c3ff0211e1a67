package unnamed;

/**
 * One row of a contact's detail list: the label of a field and its value.
 */
public final class DetailItem {
    public final String label;
    public final String value;

    public DetailItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + ": " + value;
    }
}
