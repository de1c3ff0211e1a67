/*
 * Base list screen for time periods. The subclass supplies the sectioned adapter through
 * createListAdapter. Views are looked up in onActivityCreated. The presenter must be given through
 * setPresenter before onResume, because onResume asks it to start loading. The presenter answers
 * through the TimeslotView methods, mainly showTimeslots. That method builds a row adapter, wraps
 * it in the sectioned adapter and hands it to the list. Taps on period rows and on section rows
 * both go back to the presenter.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import unnamed.TimeSlot2;
import unnamed.TimeslotActions;

/**
 * @see TimeslotView - for description
 */
public abstract class TimeslotFragment extends Fragment implements
        TimeslotView {

    public RecyclerView recyclerView;
    public TimeslotAdapter adapter;
    public SectionedTimeslotAdapter listAdapter;
    /**
     * Set only through setPresenter. Each click handler and onResume call it without a null check.
     */
    public TimeslotActions presenter;

    //layout containing timezone error message
    public RelativeLayout timeZoneErrorLayout;

    //textview to display timezone error text
    public TextView timeZoneErrorText;

    //listener to listen item click event
    public TimeslotFragmentListener listener = new TimeslotFragmentListener() {
        @Override
        public void onEditRequested(String scheduleId) {
            // The listener methods forward under different names: an edit request opens the
            // status through showMessage, and a priority request becomes onEditRequested.
            presenter.showMessage(scheduleId);
        }

        @Override
        public void onPriorityRequested(TimeSlot2 schedule) {
            presenter.onEditRequested(schedule);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager attaches the view itself, so attachToRoot is false.
        return inflater.inflate(R.layout.fragment_timeslots, container,
                false);
    }

    /**
     * Views are looked up here, after onCreateView, because getView() is null before then.
     * showTimeslots and the time zone error methods rely on these fields being set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.rvTimeslot);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        timeZoneErrorLayout = getView().findViewById(R.id.rlTimeZoneError);
        timeZoneErrorText = getView().findViewById(R.id.tvTimeZoneError);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter reloads on every resume, not just the first one. This lets the list catch
        // up after returning from an editor screen.
        presenter.start();
    }

    @Override
    public void showTimeslots(List<TimeslotAdapter.TimeslotItem> items,
                              List<SectionedTimeslotAdapter.SectionItem> sections) {
        // A fresh row adapter is built on every call. The click handler converts the RecyclerView
        // position with listAdapter.toWrappedPosition before indexing adapter. It then sends the
        // item's schedule, period and position to the presenter.
        adapter = new TimeslotAdapter(getActivity(),
                R.layout.adapter_timeperiod, items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimeslotAdapter.TimeslotItem timeslot = adapter.getItem(listAdapter
                        .toWrappedPosition
                                (recyclerView.getChildAdapterPosition(view)));
                presenter.onPeriodSelected(timeslot.getSchedule(),
                        timeslot.getTimeslot(),
                        timeslot.getPosition());
            }
        });
        // The array is sized to the list, so toArray fills it in place rather than allocating
        // another.
        SectionedTimeslotAdapter.SectionItem[] sectionItems = new SectionedTimeslotAdapter.SectionItem[sections
                .size()];
        // This second listener handles taps on rows the sectioned adapter owns. It resolves the
        // slot with getSlotAt using the unconverted position. The shared listener field is passed
        // in for edit and priority requests.
        listAdapter = createListAdapter(getActivity(), adapter, new
                View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimeSlot2 timeSlot = listAdapter.getSlotAt(recyclerView.getChildAdapterPosition
                                (view));
                        presenter
                                .onTimeslotSelected(timeSlot);
                    }
                }, listener);
        // Sections are set before the adapter is attached, so the list's first layout already
        // includes them.
        listAdapter.setSections(sections.toArray(sectionItems));
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    public void setPresenter(TimeslotActions presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isActive() {
        // Lets the presenter skip view calls once the fragment is detached or has no view.
        return isAdded() && getView() != null;
    }

    @Override
    public void showSnackbar(String msg) {
        // Needs the fragment's view. It is meant for calls made while isActive is true.
        Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTimeZoneError(String timeZoneLocation) {
        // The location string is shown as given, and the layout stays visible until
        // hideTimeZoneError is called.
        timeZoneErrorLayout.setVisibility(View.VISIBLE);
        timeZoneErrorText.setText(timeZoneLocation);
    }

    @Override
    public void hideTimeZoneError() {
        timeZoneErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Create an adapter to bind the timeslot items to the fragment.
     *
     * @param context          context
     * @param dataAdapter      normal recycler view adapter
     * @param clickListener    click listener to listen the adapter click
     * @param timeslotListener listener to notify click event on list item
     * @return instance of {@link SectionedTimeslotAdapter}
     */
    public abstract SectionedTimeslotAdapter createListAdapter(Context context,
                                                       RecyclerView.Adapter dataAdapter,
                                                       View.OnClickListener clickListener,
                                                       TimeslotFragmentListener timeslotListener);

    /**
     * Used to notify click events on list items.
     */
    public interface TimeslotFragmentListener {

        void onEditRequested(String scheduleId);

        void onPriorityRequested(TimeSlot2 schedule);
    }
}
