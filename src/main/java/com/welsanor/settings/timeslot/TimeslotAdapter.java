/*
 * RecyclerView adapter that shows one row per time period, with the period's title and a
 * description built from the context. Rows are inflated from the layout resource given to the
 * constructor. The single click listener passed in is attached to every row. That listener must
 * work out which item was tapped from the clicked view, and getItem lets it read the item back by
 * position. TimeslotItem carries the schedule, the period and its position together.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Collections;
import java.util.List;

import androidx.core.view.ViewCompat;
import unnamed.SlotDetail;
import unnamed.TimeSlot2;

public class TimeslotAdapter extends RecyclerView
        .Adapter<TimeslotAdapter.TimeslotViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public int layoutRes;
    /**
     * Holds an empty list until the constructor replaces it with the caller's list. The list is
     * not copied, so later changes to it show through.
     */
    public List<TimeslotItem> items = Collections.emptyList();
    public View.OnClickListener clickListener;

    public TimeslotAdapter(Context context, int layoutRes,
                           List<TimeslotItem> items, View.OnClickListener listener) {
        this.context = context;
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);
        this.items = items;
        clickListener = listener;
    }

    @Override
    public TimeslotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves it to RecyclerView to add the row to the parent.
        View view = inflater.inflate(layoutRes, parent,
                false);
        return new TimeslotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimeslotViewHolder holder, int position) {
        // Only the period is shown. The item's schedule and position are kept for the click
        // handler.
        TimeslotItem item = items.get(position);
        SlotDetail timeslot = item.getTimeslot();
        holder.titleView.setText(timeslot.getTitle());
        holder.subtitleView.setText
                (timeslot.getDescription(context));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The class is inner, not static, so it can reach the adapter's clickListener. Each new holder
     * gets the same listener.
     */
    public class TimeslotViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;

        public TimeslotViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            subtitleView = itemView.findViewById(R.id.tvSubtitle);
            itemView.setOnClickListener(clickListener);
            // add elevation to the item
            ViewCompat.setElevation(itemView, 2);
        }
    }

    /**
     * Bundles a period with the schedule it belongs to and its position. A tapped row can then be
     * reported with all three values.
     */
    public static class TimeslotItem {

        public TimeSlot2 schedule;
        public SlotDetail timeslot;
        public int position;

        public TimeslotItem(TimeSlot2 schedule, SlotDetail timeSlot, int position) {
            this.schedule = schedule;
            this.timeslot = timeSlot;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public SlotDetail getTimeslot() {
            return timeslot;
        }

        public TimeSlot2 getSchedule() {
            return schedule;
        }
    }

    /**
     * Indexes the adapter's own list. A caller using a position from another list must convert it
     * first.
     */
    public TimeslotItem getItem(int position) {
        return items.get(position);
    }
}
