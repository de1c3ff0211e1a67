/*
 * Lets a TimeslotFragment subclass supply its list adapter through one factory method.
 * createListAdapter passes its four arguments on unchanged, so the fragment gets whatever adapter
 * the subclass builds.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment base that routes createListAdapter to createTimeslotAdapter. Subclasses must therefore
 * return a DefaultTimeslotAdapter, not just any SectionedTimeslotAdapter.
 */
public abstract class TimeslotAdapterFactory extends TimeslotFragment {

    /**
     * DefaultTimeslotAdapter is abstract, so the implementation must return a subclass that
     * provides the three colour getters.
     */
    public abstract DefaultTimeslotAdapter createTimeslotAdapter(Context context,
                                                                 RecyclerView.Adapter wrappedAdapter,
                                                                 View.OnClickListener sectionClickListener,
                                                                 TimeslotFragmentListener actionListener);

    @Override
    public SectionedTimeslotAdapter createListAdapter(Context context, RecyclerView.Adapter wrappedAdapter,
                                              View.OnClickListener sectionClickListener,
                                              TimeslotFragmentListener actionListener) {
        return createTimeslotAdapter(context, wrappedAdapter, sectionClickListener, actionListener);
    }

}
