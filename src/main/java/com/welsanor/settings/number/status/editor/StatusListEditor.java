/*
 * Holds one tab's schedule entries and shows them in a bound ListEditorView. The view reports taps
 * and add requests through the ListPresenter methods, which this class forwards to
 * StatusListCallback together with its type; edited entries come back through appendItem,
 * replaceAt and removeAt, each of which redraws the view.
 */
package com.welsanor.settings.number.status.editor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import unnamed.ListEditorView;
import unnamed.ListPresenter;
import unnamed.ScheduleEntry;

public class StatusListEditor implements ListPresenter {
    public final ListEditorView view;
    public List<ScheduleEntry> items = new ArrayList<>();
    /**
     * Tab index, 0 or 1, sent back with every callback so the activity can route results.
     */
    public int type = 0;

    /**
     * Makes start draw only once; later starts leave the view as it is.
     */
    public boolean initPending = true;
    public Context context;

    public StatusListCallback callback;

    public StatusListEditor(Context context, ListEditorView view, StatusListCallback callback,
                      List<ScheduleEntry> entries, int type) {
        this.context = context;
        this.view = view;
        view.bind(this);
        this.callback = callback;
        items.addAll(entries);
        this.type = type;
    }

    /**
     * The view gets a copy with one extra ScheduleEntry built from the current count, which the
     * stored list never holds; for two entries the view gets three, the last made with 2.
     */
    public final void refreshView(int position) {
        List<ScheduleEntry> items = new ArrayList<>();
        items.addAll(this.items);
        items.add(new ScheduleEntry(this.items.size()));
        view.showItems(items, position);
    }

    @Override
    public void start() {
        if (initPending) {
            refreshView(0);
            initPending = false;
        }
    }

    @Override
    public void onItemClicked(int index) {
        callback.onEditItem(type, index, items.get(index));
    }

    @Override
    public void onCountChanged() {
        // Passes the current count, which becomes the size given to the add dialog.
        callback.onAddItem(type, items.size());
    }

    public void appendItem(ScheduleEntry scheduleEntry) {
        if (items.size() == 0)
            items.add(scheduleEntry);
        else {
            // For [a, b] the insert gives [a, b, b] and the set gives [a, b, c], so the net effect
            // is adding at the end.
            items.add(items.size() - 1, items.get(items.size() - 1));
            items.set(items.size() - 1, scheduleEntry);
        }

        // The new count is passed as position, the index of the extra entry the view receives.
        refreshView(items.size());
    }

    public void removeAt(int index) {
        items.remove(index);

        refreshView(index);
    }

    public void replaceAt(int index, ScheduleEntry scheduleEntry) {
        items.set(index, scheduleEntry);

        refreshView(index);
    }

    /**
     * Returns the live list, so later edits here show up in what the caller holds.
     */
    public List<ScheduleEntry> getItems() {
        return items;
    }

    public interface StatusListCallback {
        void onAddItem(int type, int size);

        void onEditItem(int type, int index, ScheduleEntry item);
    }


}
