/*
 * Shows the alarm history in a ListView whose adapter wraps the fragment's own alarms list, so
 * showAlarms replaces that list's contents and notifies the adapter. The spinner's choice and the
 * swipe-to-refresh gesture call the presenter, which the fragment creates itself when none was
 * set. A tapped alarm with a page URL opens the host activity's web screen on it.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.linphone.RootMainActivity;

import java.util.ArrayList;

import welsanor.com.root.R;

/**
 * The alarm history tab: all alarms or only the missed ones (the spinner), pull to reload, and a
 * tap opens the alarm's page.
 */
public class AlarmHistoryFragment extends Fragment implements AlarmHistoryView {

    public AlarmHistoryPresenter presenter;
    public Spinner typeSpinner;
    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    public TextView emptyView;
    public final ArrayList<AlarmHistory> alarms = new ArrayList<>();
    public AlarmHistoryAdapter adapter;

    @Override
    public void setPresenter(AlarmHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_history, container, false);
        typeSpinner = view.findViewById(R.id.spinHistoryTypes);
        refreshLayout = view.findViewById(R.id.srlAlarmHistory);
        listView = view.findViewById(R.id.alarmHistoryList);
        emptyView = view.findViewById(R.id.noAlarmHistory);
        emptyView.setText(R.string.no_alarm_history);

        typeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.alarm_history_types)));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (presenter != null) {
                    // Position 1 of the types array loads only missed alarms, and any other
                    // position loads all. The spinner also reports its first selection after
                    // layout, by which time the presenter exists.
                    presenter.load(position == 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter holds the same alarms list that showAlarms refills, so no new adapter is
        // needed per load.
        adapter = new AlarmHistoryAdapter(requireContext(), R.layout.alarm_history_item, alarms);
        listView.setAdapter(adapter);
        // The list has no header rows, so position indexes alarms directly.
        listView.setOnItemClickListener((parent, v, position, id) -> openAlarm(alarms.get(position)));
        refreshLayout.setOnRefreshListener(() -> {
            if (presenter != null) {
                presenter.reload();
            }
        });
        // A presenter given through setPresenter before the view was created is kept.
        if (presenter == null) {
            presenter = new AlarmHistoryPresenter(requireContext(), this);
        }
        return view;
    }

    public void openAlarm(AlarmHistory alarm) {
        // Alarms without a page, or a host that is not RootMainActivity, are ignored without
        // feedback.
        if (alarm.url == null || alarm.url.isEmpty() || !(getActivity() instanceof RootMainActivity)) {
            return;
        }
        Intent intent = new Intent(getActivity(), ((RootMainActivity) getActivity()).getWebActivityClass());
        intent.putExtra("url", alarm.url);
        // The web screen is told this is not the home page.
        intent.putExtra("com.welsanor.key.is_showing_home_page", false);
        startActivity(intent);
    }

    @Override
    public void showLoading(boolean loading) {
        // The presenter may report before the view exists.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(loading);
        }
    }

    @Override
    public void showAlarms(ArrayList<AlarmHistory> list) {
        alarms.clear();
        alarms.addAll(list);
        // Before onCreateView the alarms are still stored, and they appear once the adapter is
        // built over the same list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showError(String message) {
        // A message arriving after the fragment has left its activity is dropped.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
