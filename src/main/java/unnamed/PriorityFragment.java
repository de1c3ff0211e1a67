/*
 * Lists time slots that the user reorders by dragging, and serves as the view its presenter
 * drives. The presenter is set from outside and started on each resume. It pushes slots in through
 * showNumberingPlans, which replaces the fragment's own list, and reads the current order back
 * through getNumberingPlans. Drags swap entries in that same list, so the list follows the order
 * shown on screen.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welsanor.com.root.R;

/**
 * The time slots in priority order, highest first; a slot is dragged up or down to change its
 * priority.
 */
public class PriorityFragment extends Fragment implements NumberingPlanView {

    public PriorityController presenter;
    public final List<TimeSlot2> plans = new ArrayList<>();
    public RecyclerView recyclerView;
    public final PlanAdapter adapter = new PlanAdapter();

    @Override
    public void setPresenter(PriorityController presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // The layout is shared with the status screen, so its srlTodaySchedule view is switched
        // off here.
        view.findViewById(R.id.srlTodaySchedule).setEnabled(false);
        recyclerView = view.findViewById(R.id.rvStatus);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Rows can be dragged only up or down. The swipe directions are 0, so rows cannot be
        // swiped away and onSwiped is never reached.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                // Each call swaps only the dragged row and the row it passes. Dragging the first
                // of [a,b,c] down two rows gives swap(0,1) and then swap(1,2), ending as [b,c,a].
                Collections.swap(plans, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // start runs on every resume, not only the first one, so the slots are loaded again each
        // time the screen comes back.
        if (presenter != null) presenter.start();
    }

    @Override
    public boolean isActive() {
        // This is true only while the fragment is attached and has a view, so a result that
        // arrives after the view is destroyed can be told apart.
        return isAdded() && getView() != null;
    }

    @Override
    public void showNumberingPlans(List<TimeSlot2> plans) {
        this.plans.clear();
        // The given list is copied in, so later changes to it do not reach the rows.
        this.plans.addAll(plans);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<TimeSlot2> getNumberingPlans() {
        // A copy is returned, so the caller cannot change the list behind the adapter.
        return new ArrayList<>(plans);
    }

    public class PlanAdapter extends RecyclerView.Adapter<StatusFragment.RowHolder> {

        @NonNull
        @Override
        public StatusFragment.RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StatusFragment.RowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_status, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull StatusFragment.RowHolder holder, int position) {
            TimeSlot2 plan = plans.get(position);
            holder.title.setText(plan.getName());
            holder.subtitle.setText(plan.getDescription());
            // The subtitle is hidden when the description is null or empty, so a row with no
            // description shows only its title.
            holder.subtitle.setVisibility(plan.getDescription() == null || plan.getDescription().isEmpty()
                    ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return plans.size();
        }
    }
}
