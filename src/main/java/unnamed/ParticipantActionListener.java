package unnamed;

/**
 * What a participant row tells its list: a long press, a tap, and the state the row is drawn in.
 */
public interface ParticipantActionListener {
    /** Long press on the row. */
    void onItemClick(int position);

    /** Whether the row is selected. */
    boolean isSwipeEnabled(int position);

    /** Whether the list is in multi-selection mode. */
    boolean isDragEnabled();

    /** Tap on the row outside multi-selection mode. */
    void onItemDismissed(int position);

    /** Tap on the row in multi-selection mode. */
    void onItemSwiped(int position);
}
