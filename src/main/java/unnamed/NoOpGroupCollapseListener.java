package unnamed;

import android.widget.ExpandableListView;

/**
 * Does nothing when a group collapses. The list view still performs the collapse itself.
 */
public final class NoOpGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    /**
     * Callback method to be invoked when a group in this expandable list has
     * been collapsed.
     *
     * @param groupPosition The group position that was collapsed
     */
    @Override
    public void onGroupCollapse(int groupPosition) {

    }
}
