package unnamed;

/** Told by org.linphone.ui.DragNDropListView when a dragged row is dropped. */
public interface DropListener {

    /** The row at position from was dropped at position to (they are equal if it did not move). */
    void onDrop(int from, int to);
}
