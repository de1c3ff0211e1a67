/*
 * Wraps another RecyclerView adapter and puts header rows, one per time slot, between its items.
 * Headers live in a SparseArray keyed by their position in the combined list. Every other position
 * maps back to the wrapped adapter by subtracting the headers at or before it. setSections must
 * run before any headers appear, and an observer on the wrapped adapter refreshes the whole list
 * on every change. Headers show the slot name, an add button and an optional status link, and send
 * their clicks to the shared listeners. Colours come from subclass getters, with defaults when a
 * getter returns 0.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Arrays;
import java.util.Comparator;

import androidx.core.content.ContextCompat;
import unnamed.TimeSlot2;
import androidx.core.view.ViewCompat;

public abstract class SectionedTimeslotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LayoutInflater inflater;
    /**
     * Actual Adapter from which all items are obtained
     */
    public RecyclerView.Adapter wrappedAdapter;
    public View.OnClickListener sectionClickListener;
    public TimeslotFragment.TimeslotFragmentListener actionListener;
    public final Context context;

    /**
     * Keyed by combined-list position. SparseArray keeps its keys in ascending order, and
     * toWrappedPosition relies on that when it counts the headers before a position.
     */
    public SparseArray<SectionItem> sections = new SparseArray<>();
    /**
     * While false, getItemCount reports 0, so the headers disappear along with the items whenever
     * the wrapped adapter is empty.
     */
    public boolean enabled = true;

    /**
     * Each colour getter may return 0 to select a default colour resource.
     */
    public abstract int getStatusColorRes();
    public abstract int getTimeslotColorRes();
    public abstract int getIconColorRes();

    /**
     * Pairs a slot with where its header goes. index is the wrapped position the header sits in
     * front of; adapterPosition is filled in by setSections once the earlier headers are counted.
     */
    public static class SectionItem {
        public int adapterPosition;
        public int index;
        public TimeSlot2 slot;

        public SectionItem(int divisionSection, TimeSlot2 slot) {
            // The position this section should be at in the main list
            this.index = divisionSection;
            this.slot = slot;
        }

        public TimeSlot2 getSlot() {
            return slot;
        }
    }

    public SectionedTimeslotAdapter(Context context, RecyclerView.Adapter wrappedAdapter,
                            View.OnClickListener sectionClickListener, TimeslotFragment.TimeslotFragmentListener actionListener) {

        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        this.sectionClickListener = sectionClickListener;
        this.actionListener = actionListener;

        // Every wrapped change, whatever its range, recomputes enabled and refreshes the whole
        // list, because one inserted or removed item shifts the combined positions of all later
        // headers and items.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                enabled = SectionedTimeslotAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedTimeslotAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                enabled = SectionedTimeslotAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedTimeslotAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                enabled = SectionedTimeslotAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedTimeslotAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int fromPosition, int toPosition) {
                enabled = SectionedTimeslotAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedTimeslotAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView addButton;
        public TextView assignStatusView;
        public View divider;

        public SectionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tvSectionTitle);
            addButton = view.findViewById(R.id.ivAddStep);
            assignStatusView = view.findViewById(R.id.tvAssignStatus);
            // Looked up by tag and may be absent from the layout, so onBindViewHolder checks it
            // for null.
            divider = view.findViewWithTag("viewDivider");

            ViewCompat.setElevation(view, 2.0f);
            view.setOnClickListener(sectionClickListener);
            // Returning false leaves the long press unconsumed.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows are bound here; every other position is translated and handed to the wrapped
        // adapter.
        if (isSection(position)) {

            SectionViewHolder sectionHolder = (SectionViewHolder) viewHolder;
            TimeSlot2 slot = sections.get(position).getSlot();
            String tag = "";

            if (slot.isGlobal()) {
                tag = " (Global)";
            }
            String text = slot.getName() + tag;
            sectionHolder.titleView.setText(text);
            sectionHolder.titleView.setTextColor(ContextCompat.getColor(context, getTimeslotColor()));

            if (sectionHolder.divider != null) {
                // The first row needs no divider above it.
                sectionHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
            // 0 from the subclass means black.
            int iconColor = getIconColorRes() == 0 ? android.R.color.black : getIconColorRes();
            sectionHolder.addButton.setColorFilter(ContextCompat.getColor(context, iconColor));
            sectionHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onPriorityRequested(slot);
                }
            });
            // A recycled holder may still carry a previous slot's status, so the text and click
            // listener are reset as well as the view being hidden.
            if (slot.getStatus() == null) {
                sectionHolder.assignStatusView.setVisibility(View.GONE);
                sectionHolder.assignStatusView.setText("");
                sectionHolder.assignStatusView.setOnClickListener(null);
            } else {
                SpannableString content = new SpannableString(
                        slot.getStatus().getName());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                sectionHolder.assignStatusView.setVisibility(View.VISIBLE);
                sectionHolder.assignStatusView.setText(content);
                sectionHolder.assignStatusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes only the status id, read from the slot at the moment of the
                        // click.
                        actionListener.onEditRequested(slot.getStatus().getId());
                    }
                });
            }
            sectionHolder.assignStatusView.setTextColor(ContextCompat.getColor(context, getStatusColor()));
        } else {
            wrappedAdapter.onBindViewHolder(viewHolder, toWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 is reserved for headers. getItemViewType shifted wrapped types up by one, so the
        // shift is undone here; for example, wrapped type 0 arrives as 1 and is passed on as 0.
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.section_adapter_timeslot, parent, false);
            return new SectionViewHolder(v);
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);

    }

    /**
     * Valid only for header positions; other positions have no entry in sections.
     */
    public TimeSlot2 getSlotAt(int position) {
        return sections.get(position).getSlot();
    }

    public final int getTimeslotColor() {
        return getTimeslotColorRes() == 0 ? R.color.timeslot : getTimeslotColorRes();
    }

    private int getStatusColor() {
        return getStatusColorRes() == 0 ? R.color.status : getStatusColorRes();
    }

    public boolean isSection(int position) {
        return sections.get(position) != null;
    }

    /**
     * Subtracts one for each header at or before the position. Example: with headers at 0 and 4,
     * position 5 passes both headers, so the shift is -2 and the result is wrapped position 3.
     * Header positions return NO_POSITION.
     */
    public int toWrappedPosition(int adapterPosition) {
        if (isSection(adapterPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int shift = 0;
        // Stops at the first header past the position, which works only because the keys are
        // ascending.
        for (int i = 0; i < sections.size() && (sections.valueAt(i).adapterPosition <= adapterPosition); i++) {
            shift--;
        }
        return adapterPosition + shift;
    }

    /**
     * Replaces all headers. The given array is sorted in place by index, and each header's
     * combined position is its index plus the number of headers already placed.
     */
    public void setSections(SectionItem[] newSections) {

        // Old headers are dropped first, so positions from an earlier call never linger.
        sections.clear();
        Arrays.sort(newSections, new Comparator<SectionItem>() {
            @Override
            public int compare(SectionItem o, SectionItem o1) {
                // Equal indexes compare as 0; such headers end up on consecutive positions.
                return (o.index == o1.index ? 0 : (o.index < o1.index ? -1 : 1));
            }
        });
        int offset = 0; // offset positions for the headers we've added so far

        for (SectionItem section : newSections) {
            // Example: indexes 0 and 3 get adapterPosition 0 and 4, so wrapped items 0 to 2 sit at
            // positions 1 to 3 and wrapped item 3 sits at 5.
            section.adapterPosition = section.index + offset;
            sections.append(section.adapterPosition, section);
            offset++;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.enabled ? wrappedAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE in header order: the first header gets
        // Integer.MAX_VALUE, the second Integer.MAX_VALUE - 1.
        return isSection(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position)
                ? 0
                : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }
}
