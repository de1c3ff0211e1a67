/*
 * Shows time slots as a tappable list and keeps the chosen slot in two static fields, so every
 * instance, and any other code reading those fields, sees the same selection. getView highlights
 * the selected row and records a tap. moveItem reorders the backing list, keeps the selected index
 * on the same slot and rewrites the priorities held in SettingsActivityNew.priorityItems.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.linphone.SettingsActivityNew;

import java.util.ArrayList;

import welsanor.com.root.R;

/**
 * The time slots in priority order, the first the highest. A tapped slot becomes the selection
 * and opens the editor; moving a slot renumbers the priorities of the slots.
 */
public class PriorityAdapter extends BaseAdapter {

    public interface PriorityAdapterListener {
        void onOpenEditor();
    }

    public static TimeSlot selection;
    /**
     * The value -1 matches no row, so nothing is highlighted until a row is tapped.
     */
    public static int selectedPosition = -1;

    public Context context;
    public ArrayList<TimeSlot> timeSlots;
    public PriorityAdapterListener listener;

    public PriorityAdapter(Context context, ArrayList<TimeSlot> timeSlots, PriorityAdapterListener listener) {
        this.context = context;
        this.timeSlots = timeSlots;
        this.listener = listener;
    }

    /** Moves the slot at from to to and gives every slot the priority of its new position. */
    public void moveItem(int from, int to) {
        if (from == to) return;
        TimeSlot moved = timeSlots.remove(from);
        timeSlots.add(to, moved);
        // This keeps the index on the same slot. Moving [a,b,c,d] from 1 to 3 gives [a,c,d,b], so
        // a selection at 2 (c) becomes 1.
        if (selectedPosition == from) selectedPosition = to;
        else if (selectedPosition > from && selectedPosition <= to) selectedPosition--;
        else if (selectedPosition < from && selectedPosition >= to) selectedPosition++;
        // Without priority items, only the order changes. Otherwise each item whose slot id
        // matches the slot at index i gets priority i + 1, and items with no matching slot keep
        // their old value.
        if (SettingsActivityNew.priorityItems == null) return;
        for (int i = 0; i < timeSlots.size(); i++) {
            for (PriorityItem item : SettingsActivityNew.priorityItems) {
                if (timeSlots.get(i).id.equals(item.timeSlotId)) item.priority = i + 1;
            }
        }
    }

    @Override
    public int getCount() {
        return timeSlots == null ? 0 : timeSlots.size();
    }

    @Override
    public TimeSlot getItem(int position) {
        return timeSlots.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // slot, after a move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.steps_list_item, parent, false);
        }
        TimeSlot slot = getItem(position);
        ((TextView) v.findViewById(R.id.statusname)).setText(slot.name);
        ((TextView) v.findViewById(R.id.description)).setText(slot.description);
        v.setActivated(position == selectedPosition);
        // The listener is set again on every bind, so a recycled view reports its current position
        // and not an old one.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                selection = timeSlots.get(position);
                // Rebinding all rows moves the highlight to the new selection before the editor
                // opens.
                notifyDataSetChanged();
                if (listener != null) listener.onOpenEditor();
            }
        });
        return v;
    }
}
