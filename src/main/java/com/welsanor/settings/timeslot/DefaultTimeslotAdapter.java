/*
 * Adds no behaviour of its own to SectionedTimeslotAdapter: it passes all four constructor
 * arguments through and leaves the three colour getters for subclasses to supply.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DefaultTimeslotAdapter extends SectionedTimeslotAdapter {
    public DefaultTimeslotAdapter(Context context, RecyclerView.Adapter wrappedAdapter, View.OnClickListener clickListener, TimeslotFragment.TimeslotFragmentListener actionListener) {
        super(context, wrappedAdapter, clickListener, actionListener);
    }
}
