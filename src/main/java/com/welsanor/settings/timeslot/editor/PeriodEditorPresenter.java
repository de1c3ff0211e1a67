/*
 * Holds the slot editor's working list of periods and republishes it to a PeriodListView after
 * each add, remove or replace. The constructor copies the given periods into its own list, so
 * edits never change the source list. A tap on a period goes to a PeriodEditListener, and the
 * result of that edit comes back through replacePeriod or removePeriod.
 */
package com.welsanor.settings.timeslot.editor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.welsanor.settings.timeslot.TimeslotAdapter;

import unnamed.PeriodListPresenter;
import unnamed.PeriodListView;
import unnamed.SlotDetail;

public class PeriodEditorPresenter implements PeriodListPresenter {

    public List<SlotDetail> periods = new ArrayList<>();

    public PeriodEditListener listener;
    public Context context;
    public final PeriodListView view;

    public boolean needsInit = true;

    public PeriodEditorPresenter(Context context, PeriodListView view,
                             PeriodEditListener listener, List<SlotDetail> periods) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
        this.listener = listener;
        this.periods.addAll(periods);
    }

    public interface PeriodEditListener {
        void onPeriodEdit(int position, SlotDetail period);
    }

    public void addPeriod(SlotDetail item) {
        // The else branch inserts a copy of the last period before it, then overwrites the last
        // entry with the new item, so the net effect is an append. Example: [a, b] becomes [a, b,
        // b] and then [a, b, item].
        if (this.periods.size() == 0) {
            this.periods.add(item);
        } else {
            this.periods.add(this.periods.size() - 1, this.periods.get(this.periods.size() - 1));
            this.periods.set(this.periods.size() - 1, item);
        }
        // Passes the new item's index.
        publishPeriods(this.periods.size() - 1);
    }

    public void removePeriod(int position) {
        this.periods.remove(position);
        publishPeriods(position);
    }

    public void replacePeriod(int position, SlotDetail period) {
        this.periods.set(position, period);
        publishPeriods(position);
    }

    public List<SlotDetail> getPeriods() {
        return periods;
    }

    public final void publishPeriods(int updatedIndex) {
        List<TimeslotAdapter.TimeslotItem> items = new ArrayList<>();

        for (SlotDetail period : periods) {
            // Items carry no slot, and every item gets updatedIndex rather than its own position.
            items.add(new TimeslotAdapter.TimeslotItem(null, period, updatedIndex));
        }
        view.showPeriods(items, updatedIndex);
    }

    @Override
    public void onPeriodClick(int position) {
        if (listener != null) {
            listener.onPeriodEdit(position, periods.get(position));
        }
    }

    @Override
    public void start() {
        // Only the first start publishes; later calls do nothing.
        if (needsInit) {
            publishPeriods(0);
            needsInit = false;
        }
    }
}
