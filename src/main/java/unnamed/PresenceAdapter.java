package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsiplibrary.presence.State;

import java.util.ArrayList;
import java.util.List;

import welsanor.com.root.R;

/**
 * The built-in presences of the change-status screen, one row each with a radio button; the row
 * equal to the selected presence is checked; a tap checks its row and is reported with the row's
 * position.
 */
public class PresenceAdapter extends RecyclerView.Adapter<PresenceAdapter.PresenceHolder> {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public final Activity activity;
    public List<PresenceState> items;
    public final ItemClickListener listener;
    /** -1 while the selected presence matches no row. */
    public int selectedPosition = -1;

    public PresenceAdapter(Activity activity, List<PresenceState> items, ItemClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<PresenceState> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** Checks the row equal to the presence (state and text), none when no row is. */
    public void setSelectedPresence(PresenceState presence) {
        selectedPosition = presence == null ? -1 : items.indexOf(presence);
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public PresenceState getSelectedItem() {
        return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }

    /** The icon of the State whose name is the row's text, else of the first State with its code. */
    public int getIcon(PresenceState presence) {
        for (State state : State.values()) {
            if (activity.getString(state.getStatus()).equalsIgnoreCase(presence.getStatus())) {
                return state.getImageResource();
            }
        }
        for (State state : State.values()) {
            if (state.getState() == presence.getState()) {
                return state.getImageResource();
            }
        }
        return State.AVAILABLE.getImageResource();
    }

    @NonNull
    @Override
    public PresenceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PresenceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PresenceHolder holder, int position) {
        PresenceState presence = items.get(position);
        holder.text.setText(presence.getStatus());
        holder.icon.setImageResource(getIcon(presence));
        holder.radio.setChecked(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                // The tapped row is checked before the listener hears of it, so the listener's
                // save finds it as the selected item. The listener still sees the previous
                // selection through its own index.
                selectedPosition = clicked;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PresenceHolder extends RecyclerView.ViewHolder {
        public final RadioButton radio;
        public final ImageView icon;
        public final TextView text;

        public PresenceHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(R.id.presence_rb);
            icon = itemView.findViewById(R.id.presence_icon);
            text = itemView.findViewById(R.id.presence_text);
        }
    }
}
