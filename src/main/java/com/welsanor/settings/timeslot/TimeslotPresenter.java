/*
 * Loads time slots from a repository and gives the view a flat list of periods, plus one header
 * entry per slot placed by period counts. User actions from the list are passed to a listener.
 * Each action is dropped while the one-second lockout started by the previous accepted action is
 * still running. start() also shows or hides a time zone notice, depending on the repository's
 * time zone check.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;
import android.os.Handler;

import com.welsanor.settings.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.LoadTimeslotsCallback;
import unnamed.ScheduleRepository;
import unnamed.SlotDetail;
import unnamed.TimeSlot2;
import unnamed.TimeslotActions;

public class TimeslotPresenter implements TimeslotActions {
    public TimeslotListener listener;

    public Context context;
    public final TimeslotView view;

    public ScheduleRepository dataSource;

    /**
     * Makes the first start() load. Later starts load only when the repository reports that it
     * needs a refresh.
     */
    public boolean needsLoad = true;
    /**
     * Cleared by disableBriefly and restored one second later, so repeated taps are ignored.
     */
    public boolean interactive = true;

    public TimeslotPresenter(Context context, TimeslotView view,
                             ScheduleRepository dataSource, TimeslotListener listener) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
        this.dataSource = dataSource;
        this.listener = listener;
    }

    public interface TimeslotListener {
        void showMessage(String message);

        void openSlot(String getId);

        void editSlot(TimeSlot2 getID);

        void onPeriodClicked(TimeSlot2 slot, SlotDetail period, int periodPosition);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread.
     */
    private void disableBriefly() {
        interactive = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interactive = true;
            }
        }, 1000);
    }

    public final void showGlobalSlotWarning() {
        view.showSnackbar(context.getString(R.string.global_time_slot_cannot_be_edited));
    }

    @Override
    public void showMessage(String message) {
        if (listener != null && interactive) {
            listener.showMessage(message);
            disableBriefly();
        }
    }

    @Override
    public void onTimeslotSelected(TimeSlot2 slot) {
        if (listener != null && interactive) {
            listener.openSlot(slot.getId());
            disableBriefly();
        }
    }

    @Override
    public void onPeriodSelected(TimeSlot2 slot, SlotDetail period, int periodPosition) {
        if (listener != null && interactive) {
            listener.onPeriodClicked(slot, period, periodPosition);
            disableBriefly();
        }
    }

    @Override
    public void onEditRequested(TimeSlot2 slot) {
        // Unlike the other actions, this one still runs with no listener, because a global slot
        // gets only a warning. The lockout starts in both cases.
        if (interactive) {
            if (!slot.isGlobal()) {
                if (listener != null) {
                    listener.editSlot(slot);
                }
            } else {
                showGlobalSlotWarning();
            }
            disableBriefly();
        }
    }

    @Override
    public void start() {

        if (needsLoad || dataSource.needsRefresh()) {
            dataSource.loadTimeslots(new LoadTimeslotsCallback() {
                @Override
                public void onTimeslotsLoaded(Map<String, TimeSlot2> slots) {

                    List<TimeslotAdapter.TimeslotItem> periods = new ArrayList<>();
                    List<SectionedTimeslotAdapter.SectionItem> sections = new ArrayList<>();

                    // Each header's index is the number of periods in all earlier slots, so the
                    // header lands just before its slot's first period. Example: slots with 2, 3
                    // and 1 periods get indexes 0, 2 and 5. The order follows the map's iteration
                    // order.
                    int totalCount = 0;
                    String lastSlotId = "";
                    for (Map.Entry<String, TimeSlot2> item : slots.entrySet()) {
                        if (lastSlotId.length() == 0) {   // first entry
                            totalCount = 0;
                        } else {   // subsequent entries
                            // Looks up the previous slot by its id, so the map must be keyed by
                            // slot id.
                            totalCount += slots.get(lastSlotId).getPeriods().size();
                        }
                        sections.add(new SectionedTimeslotAdapter.SectionItem(totalCount, item.getValue()));

                        for (int i = 0; i < item.getValue().getPeriods().size(); i++) {
                            SlotDetail period = item.getValue().getPeriods().get(i);
                            // i is the period's position within its own slot.
                            periods.add(new TimeslotAdapter.TimeslotItem(item.getValue(), period, i));
                        }
                        lastSlotId = item.getValue().getId();
                    }
                    // The callback may arrive after the view has become inactive, and the results
                    // are then thrown away.
                    if (view.isActive()) {
                        view.showTimeslots(periods, sections);
                    }
                }

                @Override
                public void onLoadFailed(boolean permissionIssue, String error) {
                    // Only permission failures are reported; other errors are dropped without a
                    // message.
                    if (permissionIssue && view.isActive()) {
                        view.showMessage(context.getString(R.string.numbering_plan_no_permission_message));
                    }
                }
            });
            // Cleared as soon as the load is requested, not when it completes.
            needsLoad = false;
        }

        if (dataSource.isTimeZoneDifferent()) {
            // The pattern "z" renders a time zone name for the formatted server time, using the
            // default locale.
            String zoneString = new SimpleDateFormat("z", Locale.getDefault())
                    .format(dataSource.getServerTime());

            view.showTimeZoneError(context.getString(
                    R.string.server_time_zone_different, zoneString));
        } else {
            view.hideTimeZoneError();
        }
    }
}
