package com.welsanor.settings.timeslot;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.R;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity;
import com.welsanor.settings.timeslot.priority.FrsipTimeSlotPriorityActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import unnamed.UpdateTimeslotCallback;
import unnamed.SlotDetail;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimePeriodEditorPresenter;
import androidx.core.content.ContextCompat;
import unnamed.TimeSlot2;
import unnamed.ScheduleRepository;

/**
 * It acts as a base class, need to be extended to build time slot module.
 */
public abstract class FrsipTimeslotActivity extends FrsipBaseActivity
        implements TimeslotPresenter.TimeslotListener, TimePeriodEditorPresenter.PeriodChangeListener {

    public TimeSlot2 currentSchedule;
    public ScheduleRepository scheduleManager;
    public FloatingActionButton fab;
    public TimeslotPresenter presenter;


    /**
     * @return class of the activity needs to be launched for status editor.
     * The returned activity used to edit message details of the slot.
     */
    public abstract Class<? extends FrsipStatusEditorActivity> getStatusEditorClass();

    /**
     * @return class of the activity needs to be launched for timeslot editor.
     */
    public abstract Class<? extends FrsipTimeslotEditorActivity> getTimeslotEditorClass();

    /**
     * @return class of the activity needs to be launched to adjust timeslot priority /
     * position.
     */
    public abstract Class<? extends FrsipTimeSlotPriorityActivity> getPriorityActivityClass();

    /**
     * Create editor dialog instance.
     *
     * @param isNew true when a new time period is to be added.
     * @return instance of {@link TimePeriodEditorFragment}.
     */
    public abstract TimePeriodEditorFragment createEditorDialog(boolean isNew);

    /**
     * Provide the theme color resource for the fab button.
     *
     * @return color resource.
     */
    public abstract int getFabBackgroundColorRes();

    /**
     * Provide the color resource for the fab ripple effect.
     *
     * @return color resource.
     */
    public abstract int getFabRippleColorRes();

    /**
     * @return color resource for the fab icon.
     */
    public abstract int getFabIconColorRes();

    /**
     * @return instance of the time slot fragment.
     */
    public abstract TimeslotFragment createTimeslotFragment();

    /**
     * @return id of the source.
     */
    public abstract int getRemoteSourceId();

    /**
     * @return true if the given source is fetched from remote, otherwise false.
     */
    public abstract boolean isRemoteSource();

    @Override
    public int getLayoutId() {
        return R.layout.activity_timeslot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The remote source flag and id from subclasses are read here, once. Changing them later
        // does not rebuild scheduleManager.
        setContentView(R.layout.activity_timeslot);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // scheduleManager must exist before showTimeslotFragment, because the presenter receives
        // it there.
        scheduleManager = ScheduleRepository.getInstance(this,
                ScheduleRemoteDataSource.Companion.getInstance(this, isRemoteSource(), getRemoteSourceId()));
        fab = findViewById(R.id.fabAddTimeSlot);
        // Only the background color has a fallback for resource 0. The ripple and icon colors are
        // used exactly as returned.
        int fabBgColor = getFabBackgroundColorRes() == 0 ? android.R.color.black :
                getFabBackgroundColorRes();
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, fabBgColor)));
        fab.setRippleColor(ContextCompat.getColor(this, getFabRippleColorRes()));
        fab.setColorFilter(ContextCompat.getColor(this, getFabIconColorRes()));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null id makes openEditor add no extra, which opens the editor for a new
                // timeslot.
                openEditor(null);
            }
        });
        //show fragment containing time periods
        showTimeslotFragment();
    }

    public final void openEditor(String timeslotId) {
        Intent intent = new Intent(FrsipTimeslotActivity.this, getTimeslotEditorClass());
        // A null or empty id adds no extra. Any other id is passed under this exact key.
        if (timeslotId != null && !timeslotId.isEmpty())
            intent.putExtra("com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity.TIMESLOT_ID",
                    timeslotId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timeslot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both checks are independent, and the item is always passed on to super afterwards.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        if (item.getItemId() == R.id.action_priority) openPriorityScreen();
        return super.onOptionsItemSelected(item);
    }

    //update schedule / time slot.
    private void saveSchedule(TimeSlot2 schedule) {
        // On success the presenter reloads its data. On failure only the no-permission toast is
        // shown, and the in-memory list keeps the edit that was already made to it.
        scheduleManager.updateTimeslot(schedule, true, new UpdateTimeslotCallback() {
            @Override
            public void onUpdated(boolean result) {
                presenter.start();
            }

            @Override
            public void onUpdateFailed(boolean noPermission, String msg) {
                //show no permission message
                Toast.makeText(FrsipTimeslotActivity.this, R.string
                        .numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void openPriorityScreen() {
        startActivity(new Intent(FrsipTimeslotActivity.this, getPriorityActivityClass()));
    }

    @Override
    public void onPeriodCreated(SlotDetail slotDetail) {
        // Every slot callback changes currentSchedule's list in place before saving. That list
        // must be mutable, and nothing happens if no schedule has been chosen through editSlot or
        // onPeriodClicked.
        if (currentSchedule != null) {
            List<SlotDetail> timeslots = currentSchedule.getPeriods();
            // An empty list takes the slot directly, because get(size - 1) would throw.
            if (timeslots.size() == 0) timeslots.add(slotDetail);
            else {
                // For [A, B, C] the last slot is copied to index 2, giving [A, B, C, C]. Index 3
                // is then overwritten, leaving [A, B, C, new].
                timeslots.add(timeslots.size() - 1, timeslots.get(timeslots.size() - 1));
                timeslots.set(timeslots.size() - 1, slotDetail);
            }
            saveSchedule(currentSchedule);
        }
    }

    @Override
    public void onPeriodUpdated(int position, SlotDetail slotDetail) {
        if (currentSchedule != null) {
            List<SlotDetail> timeslots = currentSchedule.getPeriods();
            // The position must be within the list, or set throws IndexOutOfBoundsException before
            // anything is saved.
            timeslots.set(position, slotDetail);
            saveSchedule(currentSchedule);
        }
    }

    @Override
    public void onPeriodRemoved(int position) {
        if (currentSchedule != null) {
            List<SlotDetail> timeslots = currentSchedule.getPeriods();
            // This is remove(int), so the element at that index is removed. An out-of-range
            // position throws before the save.
            timeslots.remove(position);
            saveSchedule(currentSchedule);
        }
    }

    @Override
    public void showMessage(String schedule) {
        Intent intent = new Intent(FrsipTimeslotActivity.this, getStatusEditorClass());
        // Null or empty opens the status editor with no id. The key string is used exactly as
        // written, and the editor must read that same string.
        if (schedule != null && !schedule.isEmpty())
            intent.putExtra("com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID",
                    schedule);
        startActivity(intent);
    }

    @Override
    public void openSlot(String slotId) {
        openEditor(slotId);
    }

    @Override
    public void editSlot(TimeSlot2 schedule) {
        currentSchedule = schedule;
        // true marks a new period. The presenter gets no slot or id, unlike onPeriodClicked.
        TimePeriodEditorFragment editor = createEditorDialog(true);
        new TimePeriodEditorPresenter(FrsipTimeslotActivity.this, editor,
                this);
        editor.show(getSupportFragmentManager(),
                TimePeriodEditorFragment.TAG);
    }

    @Override
    public void onPeriodClicked(TimeSlot2 schedule, SlotDetail slot, int id) {
        // The schedule is remembered so that the add, update and remove callbacks from this editor
        // change it.
        currentSchedule = schedule;
        TimePeriodEditorFragment editor = createEditorDialog(false);
        new TimePeriodEditorPresenter(FrsipTimeslotActivity.this, editor,
                this,
                id, slot, schedule.isGlobal());
        editor.show(getSupportFragmentManager(),
                TimePeriodEditorFragment.TAG);
    }

    //instantiate presenter to control the timeslot fragment view.
    public final void showTimeslotFragment() {
        TimeslotFragment fragment = createTimeslotFragment();
        // presenter is assigned here, and saveSchedule's success callback depends on it, so this
        // must run before any slot change is saved.
        presenter = new TimeslotPresenter(this, fragment, scheduleManager,
                this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container,
                fragment);
        transaction.commit();
    }
}
