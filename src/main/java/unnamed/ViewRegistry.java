package unnamed;

import android.util.SparseArray;
import android.view.View;

/**
 * Lookup tables for views: by numeric id, by string name, detached views, and per-view state.
 */
public class ViewRegistry {

    /**
     * State recorded for each {@link View}.
     */
    public final CompactMap<View, ViewState> viewStates = new CompactMap<>();

    /**
     * Sparse list of {@link View views} by id.
     */
    public final SparseArray<View> viewsById = new SparseArray<>();

    public final KeyedArray<View> detachedViews = new KeyedArray<>();

    /**
     * An index of {@link View}s by their string ID
     */
    public final CompactMap<String, View> viewsByName = new CompactMap<>();

}
