/*
 * Wraps another RecyclerView adapter and interleaves header rows, one per SectionItem, each bound
 * from its TimelineEntry. setSections sorts the items and stores them in a SparseArray keyed by
 * adapter position. Item counts, ids, view types and binding all check that array to decide
 * whether a row is a header or must be translated by getWrappedPosition and handed to the wrapped
 * adapter. Wrapped view types are shifted up by one so type 0 stays free for headers. Clicking a
 * header expands or collapses its subtitle through expandedStates, and subclasses supply colour
 * resources, where 0 selects a default.
 */
package com.welsanor.settings.today.schedule;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Arrays;
import java.util.Comparator;

import androidx.core.content.ContextCompat;
import unnamed.TimelineEntry;
import unnamed.ViewUtils;

public abstract class SectionScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for colours, dimensions and inflating header layouts.
     */
    public final Context context;
    public LayoutInflater inflater;
    /**
     * Only ever receives translated positions, so its own indexes never include header rows.
     */
    public RecyclerView.Adapter wrappedAdapter;
    // Tracks whether the wrapped adapter has any items
    public boolean hasContent = true;
    /**
     * Keyed by each header's adapter position (SectionItem.key); SparseArray keeps keys sorted, so
     * valueAt(i) walks the headers from top to bottom.
     */
    public SparseArray<SectionItem> sections = new SparseArray<>();
    /**
     * Read during binding by adapter position; a missing key reads as false, so headers show
     * collapsed unless toggled.
     */
    public SparseBooleanArray expandedStates = new SparseBooleanArray();

    /**
     * Colour resource for header titles; returning 0 makes getTitleColor fall back to
     * R.color.status.
     */
    public abstract int getStatusColorRes();
    private int getTitleColor() {
        return getStatusColorRes() == 0 ? R.color.status : getStatusColorRes();
    }

    /**
     * Colour resource for header subtitles; returning 0 makes getSubtitleColor fall back to
     * R.color.timeslot.
     */
    public abstract int getTimeslotColorRes();
    private int getSubtitleColor() {
        return getTimeslotColorRes() == 0 ? R.color.timeslot : getTimeslotColorRes();
    }

    /**
     * Tint for the header's more icon; returning 0 falls back to black.
     */
    public abstract int getMoreIconColorRes();

    /**
     * The observer is registered here, so the wrapped adapter must be non-null when this adapter
     * is built.
     */
    public SectionScheduleAdapter(Context context, RecyclerView.Adapter adapter) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wrappedAdapter = adapter;
        this.context = context;

        // Each change callback recomputes hasContent from the wrapped adapter's count before
        // forwarding, so getItemCount() never reports headers for an empty list.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasContent = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionStart, itemCount);
            }

        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (isSectionPosition(position)) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            // A header whose entry has a call-forward target but no call status name keeps its
            // position but is hidden with GONE.
            if ((!sections.get(position).getEntry().getCallForwardTo().isEmpty()) && (sections.get(position).getEntry().getCallStatus().getName().isEmpty())) {
                sectionViewHolder.rootView.setVisibility(View.GONE);
            } else {
                sectionViewHolder.rootView.setVisibility(View.VISIBLE);
                String title = (String) sections.get(position).getTitle();
                // A marked timeslot appends two asterisks, e.g. title "Busy" becomes "Busy **".
                String schedName = sections.get(position).getEntry().getTimeslot().isMarked() ? title + " **" : title;
                // Entries without a called party are shown as disconnect calls
                if (sections.get(position).getEntry().getCallStatus().getName().isEmpty()) {
                    sectionViewHolder.titleView.setText(R.string.settings_disconnect_call);
                    sectionViewHolder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    // Clearing the listener matters because holders are recycled; otherwise a
                    // disconnect header could keep a toggle listener from an earlier bind.
                    sectionViewHolder.rootView.setOnClickListener(null);
                } else {
                    sectionViewHolder.titleView.setText(schedName);
                    sectionViewHolder.titleView.setTextColor(ContextCompat.getColor(context, getTitleColor()));
                    sectionViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expansion is toggled under the value holder.getAdapterPosition() returns at click
                            // time, while binding reads expandedStates by bind position.
                            expandedStates.put(holder.getAdapterPosition(), !expandedStates.get(holder.getAdapterPosition()));
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });
                }

                sectionViewHolder.timeView.setText(sections.get(position).getEntry().getTime());
                sectionViewHolder.subtitleView.setText(sections.get(position).getEntry().getTimeslot().getName());
                sectionViewHolder.subtitleView.setTextColor(ContextCompat.getColor(context, getSubtitleColor()));
                sectionViewHolder.subtitleTimeView.setText(sections.get(position).getEntry().getTimeslotTime());

                int moreColorRes = getMoreIconColorRes() != 0 ? getMoreIconColorRes() : android.R.color.black;
                // The icon is tinted on every bind so a recycled holder never keeps a colour from
                // another subclass setting.
                sectionViewHolder.moreIcon.setColorFilter(ContextCompat.getColor(context, moreColorRes));

                // The first row has no divider above it. Other positions show the divider.
                if (position == 0 && sectionViewHolder.divider != null) {
                    sectionViewHolder.divider.setVisibility(View.GONE);
                } else if (sectionViewHolder.divider != null) {
                    sectionViewHolder.divider.setVisibility(View.VISIBLE);
                }

                // Active entries get a higher elevation
                if (sections.get(position).getEntry().isActive()) {
                    // Elevation is set in both branches so a recycled holder does not keep the
                    // raised value of an earlier active entry.
                    ViewUtils.setElevation(sectionViewHolder.rootView, 10);
                } else {
                    ViewUtils.setElevation(sectionViewHolder.rootView, 1);
                }

                if (expandedStates.get(position)) {
                    sectionViewHolder.subtitleLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionViewHolder.subtitleLayout.setVisibility(View.GONE);
                }

                // Add extra top margin when this or the previous entry is active
                TimelineEntry current = sections.get(position).getEntry();
                TimelineEntry previous = null;

                // The previous entry is the header just before this one in the SparseArray, not
                // the row above; e.g. with headers at 0 and 4, binding 4 looks at the header at 0,
                // ignoring wrapped rows 1–3.
                if (sections.indexOfKey(position) != 0 && sections.valueAt(sections.indexOfKey(position) - 1) != null) {
                    previous = sections.valueAt(sections.indexOfKey(position) - 1).getEntry();
                }

                // The cast relies on the root view's params having been set by the RecyclerView;
                // both branches reset the top margin so recycled holders do not keep an old one.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) sectionViewHolder.rootView.getLayoutParams();
                if (current != null && (current.isActive() || (previous != null && previous.isActive()))) {
                    lp.setMargins(0, (int) context.getResources().getDimension(R.dimen.activity_vertical_margin_addtnl), 0, 0);
                } else {
                    lp.setMargins(0, (int) context.getResources().getDimension(R.dimen.one_dp), 0, 0);
                }

                // Setting the params again makes the changed margin take effect on the next
                // layout.
                sectionViewHolder.rootView.setLayoutParams(lp);
            }
        } else {
            // Non-header rows are bound by the wrapped adapter at their position with all earlier
            // headers subtracted.
            wrappedAdapter.onBindViewHolder(holder, getWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // View type 0 is reserved for headers. Wrapped types arrive shifted by +1 (see getItemViewType()), so 1
        // is subtracted here.
        if (viewType == 0) {
            // attachToRoot is false because the RecyclerView attaches the holder's view itself.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.section_adapter_today_schedule, parent, false);
            holder = new SectionViewHolder(view);
        } else
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType - 1);

        return holder;

    }

    /**
     * Looks up the header's child views once; the divider is found by tag and may be null, which
     * binding checks before using it.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;
        public TextView timeView;
        public TextView subtitleView;
        public TextView subtitleTimeView;
        public RelativeLayout titleLayout;
        public RelativeLayout subtitleLayout;
        public ImageView moreIcon;
        public View divider;

        public SectionViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.titleView = ((TextView) view.findViewById(R.id.tvSectionTitle));
            this.timeView = ((TextView) view.findViewById(R.id.tvSectionTitleTime));
            this.subtitleView = ((TextView) view.findViewById(R.id.tvSectionSubTitle));
            this.subtitleTimeView = ((TextView) view.findViewById(R.id.tvSectionSubTitleTime));
            this.titleLayout = view.findViewById(R.id.rlTitle);
            this.subtitleLayout = view.findViewById(R.id.rlSubtitle);
            this.moreIcon = (ImageView) view.findViewById(R.id.ivMore);
            this.divider = view.findViewWithTag("viewDivider");

            // Gives each new header a baseline elevation before its first bind.
            ViewUtils.setElevation(view, 1);
        }
    }

    /**
     * A position is a header exactly when a SectionItem is stored under that key.
     */
    public boolean isSectionPosition(int position) {
        return sections.get(position) != null;
    }

    /**
     * Returns -1 for a header. Otherwise each header whose key is at or before the position takes
     * one off; e.g. with keys 0 and 4, position 5 gives 5 - 2 = 3 and position 2 gives 2 - 1 = 1.
     */
    public int getWrappedPosition(int location) {
        if (isSectionPosition(location)) {
            return -1;
        }

        // Subtract the section headers placed at or before this position
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).key > location) {
                break;
            }
            offset--;
        }
        return location + offset;
    }

    /**
     * Sorts the caller's array in place by ascending sortIndex, then sets key = sortIndex +
     * headers already placed, so sortIndex is the wrapped position a header appears before. E.g.
     * sortIndex 0 and 3 give keys 0 and 4, leaving rows 1–3 for wrapped 0–2 and row 5 for wrapped
     * 3.
     */
    public void setSections(SectionItem[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator<SectionItem>() {
            @Override
            public int compare(SectionItem o, SectionItem o1) {
                // Equal sortIndex values compare as 0; the object sort is stable, so such items
                // keep their input order and become consecutive headers, e.g. 2 and 2 give keys 2
                // and 3.
                return (o.sortIndex == o1.sortIndex ? 0 : (o.sortIndex < o1.sortIndex ? -1 : 1));
            }
        });

        int offset = 0;
        for (SectionItem section : sections) {
            section.key = section.sortIndex + offset;
            this.sections.append(section.key, section);
            expandedStates.append(offset, false);
            ++offset;
        }

        // A full refresh is used because every position after a header may have shifted.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports 0 while hasContent is false, even when headers exist; hasContent starts true, so
        // before the first change callback headers are counted even for an empty wrapped list.
        return hasContent ? wrappedAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by index, e.g. 2147483647 for the first
        // header and 2147483646 for the second; wrapped rows keep the wrapped adapter's ids.
        return isSectionPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : wrappedAdapter.getItemId(getWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers get type 0; wrapped types are returned plus one and restored in
        // onCreateViewHolder.
        return isSectionPosition(position) ? 0 : wrappedAdapter.getItemViewType(getWrappedPosition(position)) + 1;
    }

    /**
     * Pairs a caller-chosen sortIndex with its entry; key is filled in only by setSections, and
     * the header title is the entry's call status name.
     */
    public static class SectionItem {
        public int sortIndex;
        public TimelineEntry item;
        public int key;

        public SectionItem(int sortIndex, TimelineEntry item) {
            this.sortIndex = sortIndex;
            this.item = item;
        }

        public CharSequence getTitle() {
            return item.getCallStatus().getName();
        }

        public TimelineEntry getEntry() {
            return item;
        }
    }
}
