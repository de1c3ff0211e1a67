/*
 * Row data lives in RowAdapter and can arrive in two ways: from a presenter's schedule entries
 * through showItems, or directly through setRows. onCreateView wires the RecyclerView to that
 * adapter and switches pull-to-refresh off. onViewCreated then asks the bound presenter to start,
 * so bind must come before the view is created for the first load to happen. Row clicks go from
 * each holder's listener to onRowClicked. It hands the position back to the presenter, either as
 * an edit or, for the last row, as an add.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import welsanor.com.root.R;

/**
 * A list of title/subtitle rows for the status screens. As a {@link ListEditorView} it shows the
 * routing steps of one status tab, the last row adding a new step; {@link StatusListFragment}
 * shows the statuses themselves. The rows live in the adapter, so they survive the view being
 * rebuilt (the editor's pager drops its views while paused).
 */
public class StatusFragment extends Fragment implements ListEditorView {

    public ListPresenter presenter;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public final RowAdapter adapter = new RowAdapter();

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        refreshLayout = view.findViewById(R.id.srlTodaySchedule);
        recyclerView = view.findViewById(R.id.rvStatus);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh stays off here; StatusListFragment turns it back on in its own
        // onCreateView.
        refreshLayout.setEnabled(false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists; if bind has not been called yet, nothing
        // loads.
        if (presenter != null) presenter.start();
    }

    @Override
    public void bind(ListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showItems(List<ScheduleEntry> items, int position) {
        List<String[]> rows = new ArrayList<>();
        // The loop stops one short of the end, so the last entry of items is never described and
        // its slot becomes the Add row. For example, three entries give two step rows plus Add,
        // and an empty list gives only the Add row.
        for (int i = 0; i < items.size() - 1; i++) {
            rows.add(describe(items.get(i)));
        }
        rows.add(new String[]{getString(R.string.add), ""});
        setRows(rows, position);
    }

    /**
     * Title and subtitle of a step row, worded as on today's schedule.
     */
    public String[] describe(ScheduleEntry entry) {
        if (entry instanceof DialStep) {
            DialStep step = (DialStep) entry;
            return new String[]{step.getRingText(requireContext()), step.describeContacts(requireContext())};
        } else if (entry instanceof GreetingStatus) {
            String[] greetings = getResources().getStringArray(R.array.greetings);
            // The greetings array is indexed by the step's greeting index, so an index outside the
            // array throws.
            return new String[]{getString(R.string.voice_mail), greetings[((GreetingStatus) entry).getGreetingIndex()]};
        } else if (entry instanceof DisconnectStatus) {
            return new String[]{getString(R.string.settings_disconnect_call), ""};
        }
        // Any other entry type falls back to its raw step type and parameter.
        return new String[]{entry.getStepType(), entry.getParameter()};
    }

    public void setRows(List<String[]> rows, int position) {
        // The adapter keeps the caller's list itself, not a copy.
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
        // Scrolls only when the view exists and position names an existing row; -1 leaves the
        // scroll where it is.
        if (recyclerView != null && position >= 0 && position < rows.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * A step row edits that step; the last row adds one.
     */
    public void onRowClicked(int index) {
        // Clicks do nothing until a presenter is bound.
        if (presenter == null) return;
        // Every row but the last has the same index as its entry in the presenter's list, because
        // showItems builds the rows in order. With three rows, 0 and 1 edit a step and 2 asks for
        // a new one.
        if (index < adapter.rows.size() - 1) {
            presenter.onItemClicked(index);
        } else {
            presenter.onCountChanged();
        }
    }

    public class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        public List<String[]> rows = new ArrayList<>();

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_status, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final RowHolder holder, int position) {
            String[] row = rows.get(position);
            holder.title.setText(row[0]);
            holder.subtitle.setText(row[1]);
            // A null or empty subtitle is hidden, so the title stands alone.
            holder.subtitle.setVisibility(row[1] == null || row[1].isEmpty() ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not at bind time, because rows may have
                    // shifted since; a row no longer in the adapter is ignored.
                    int index = holder.getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) onRowClicked(index);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;

        public RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvTitle);
            subtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}
