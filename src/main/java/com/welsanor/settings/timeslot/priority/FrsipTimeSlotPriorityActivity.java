package com.welsanor.settings.timeslot.priority;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.R;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;

import unnamed.NumberingPlanPresenter;
import unnamed.PriorityCallback;
import unnamed.PriorityController;
import unnamed.PriorityFragment;
import unnamed.ScheduleRepository;

/**
 * Base screen for editing time slot priorities. Subclasses supply the data source flag, the type
 * value and the fragment.
 */
public abstract class FrsipTimeSlotPriorityActivity extends FrsipBaseActivity {

  public PriorityController controller;
  public ScheduleRepository presenter;

  @Override
  public int getLayoutId() {
    return R.layout.activity_timeslot_priority;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_timeslot_priority);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The repository must exist before setupFragment runs, because the controller built there
    // takes it. isSlotEnabled and getSlotType are called here, during super.onCreate, so
    // subclasses must answer them without relying on their own onCreate.
    this.presenter = ScheduleRepository.getInstance(this,
        ScheduleRemoteDataSource.Companion.getInstance(this, isSlotEnabled(), getSlotType()));
    setupFragment();
  }

  /**
   * Flag handed to the remote schedule data source.
   *
   * @return flag for the remote schedule data source
   */
  public abstract boolean isSlotEnabled();

  /**
   * Type value handed to the remote schedule data source.
   *
   * @return type value for the remote schedule data source
   */
  public abstract int getSlotType();

  /**
   * Creates the {@link PriorityFragment}
   *
   * @return a new instance of {@link PriorityFragment}
   */
  public abstract PriorityFragment createFragment();

  /**
   * Creates a {@link PriorityFragment} and controls it.
   */
  public final void setupFragment() {
    PriorityFragment fragment = createFragment();
    // Each call replaces the controller, and savePriorities reads priorities from the latest one.
    controller = new NumberingPlanPresenter(this, fragment, presenter);

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

    // Show fragment in container
    fragmentTransaction.replace(R.id.container, fragment);
    fragmentTransaction.commit();
  }

  /**
   * Saves the updated priorities
   */
  public final void savePriorities() {
    // On success the screen closes. Every error shows the same no-permission toast and leaves the
    // screen open.
    presenter.saveSlotPriorities(controller.getPlans(), new PriorityCallback() {
      @Override
      public void onSuccess() {
        onBackPressed();
      }

      @Override
      public void onError(boolean isPermissions, String message) {
        Toast.makeText(FrsipTimeSlotPriorityActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_timeslot_priority, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.action_save) {
      savePriorities();
    }
    // Home and save are handled here, and the item is still passed on to the superclass.
    return super.onOptionsItemSelected(item);
  }
}
