/*
 * Keeps its own copy of the spot list and a map from spot id to parking state, and draws each row
 * from the two. Both setters redraw every row. Tapping a row or its call button dials the spot's
 * id through CallMaker.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.ParkingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welsanor.com.root.R;

/**
 * The call parking spots on the dialer, side by side: each shows whether a call is parked on it
 * (its dialog state from CallParkingManager; no state or TERMINATED is free). Calling a spot picks
 * up the call parked there.
 */
public class ParkingSpotAdapter extends RecyclerView.Adapter<ParkingSpotAdapter.SpotViewHolder> {

    private final Activity activity;
    private List<ParkingItem> spots;
    /**
     * Keyed by spot id; it starts empty, so every spot shows as free until the first map arrives.
     */
    private HashMap<String, ParkingState> statuses = new HashMap<>();

    public ParkingSpotAdapter(Activity activity, List<ParkingItem> spots) {
        this.activity = activity;
        // The list is copied, so changes to the caller's list do not alter rows without a setter
        // call.
        this.spots = new ArrayList<>(spots);
    }

    public void setSpots(List<ParkingItem> spots) {
        this.spots = new ArrayList<>(spots);
        notifyDataSetChanged();
    }

    /** A null map keeps the states shown so far. */
    public void setStatusMap(HashMap<String, ParkingState> statuses) {
        if (statuses != null) {
            // The map is kept by reference rather than copied; changes made to it later appear at
            // the next bind.
            this.statuses = statuses;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.call_parking_list_item, parent, false);
        return new SpotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpotViewHolder holder, int position) {
        ParkingItem spot = spots.get(position);
        holder.nameText.setText(spot.getName());
        holder.numberText.setText(spot.getId());
        ParkingState state = statuses.get(spot.getId());
        // For example, a spot with no entry or with TERMINATED shows the available icon, and any
        // other state shows busy.
        boolean occupied = state != null && state != ParkingState.TERMINATED;
        holder.statusIcon.setImageResource(occupied ? R.drawable.busy : R.drawable.available);
    }

    public class SpotViewHolder extends RecyclerView.ViewHolder {
        final ImageView statusIcon;
        final TextView nameText;
        final TextView numberText;

        SpotViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.status);
            nameText = itemView.findViewById(R.id.contact_name);
            numberText = itemView.findViewById(R.id.tv_contact_id);
            // The shared row layout's selection checkbox is hidden here.
            itemView.findViewById(R.id.cb_selected).setVisibility(View.GONE);
            View.OnClickListener call = v -> {
                // Reads the position at click time, so a holder rebound to another spot dials that
                // spot; NO_POSITION, seen while a row is being removed or rebound, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    CallMaker.dialNumber(activity, spots.get(position).getId());
                }
            };
            itemView.setOnClickListener(call);
            // The call button uses the same listener as the row itself.
            itemView.findViewById(R.id.audio_call).setOnClickListener(call);
        }
    }
}
