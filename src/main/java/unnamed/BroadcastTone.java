package unnamed;

/**
 * A tone the broadcast-message notification can play: its display name, its raw resource and
 * whether it is the chosen one.
 */
public class BroadcastTone {

    private final String name;
    private final int resId;
    private boolean selected;

    public BroadcastTone(String name, int resId, boolean selected) {
        this.name = name;
        this.resId = resId;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name;
    }
}
