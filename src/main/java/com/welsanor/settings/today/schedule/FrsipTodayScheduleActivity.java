/*
 * Hosts two schedule pages in a tabbed ViewPager. Each page is a ScheduleFragment driven by a
 * SchedulePresenter, which the pager adapter creates and stores in firstPresenter or
 * secondPresenter when it builds that page. onCreate builds one ScheduleRepository from the
 * subclass's flag and type, and every presenter and the override dialog share it. After each load
 * a presenter calls onScheduleChanged, which invalidates the menu so it is rebuilt. The rebuilt
 * menu switches to the override variant while either presenter reports an active override. Menu
 * actions open the subclass's timeslot or status screen, show the override dialog, or remove the
 * current override and reload both pages.
 */
package com.welsanor.settings.today.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.R;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import unnamed.OverrideCallback;
import unnamed.OverrideDialogFragment;
import unnamed.OverrideDialogPresenter;
import unnamed.ScheduleRepository;
import unnamed.TimelineEntry;

public abstract class FrsipTodayScheduleActivity extends FrsipBaseActivity implements OverrideDialogPresenter.OverrideDialogListener, SchedulePresenter.OverrideListener {

  public ViewPager pager;
  public SchedulePagerAdapter pagerAdapter;
  public ScheduleRepository presenter;
  public SchedulePresenter firstPresenter;
  public SchedulePresenter secondPresenter;

  @Override
  public int getLayoutId() {
    return R.layout.activity_today_schedule;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_today_schedule);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.presenter = ScheduleRepository.getInstance(this,
        ScheduleRemoteDataSource.Companion.getInstance(this, isScheduleEnabled(), getSlotType()));
    pager = findViewById(R.id.vpTodaySchedule);
    pagerAdapter = new SchedulePagerAdapter(getSupportFragmentManager());
    pager.setAdapter(pagerAdapter);
    TabLayout tabs = findViewById(R.id.tlTodaySchedule);
    // A background hook returning 0 falls back to black. The tab text and indicator hooks have no
    // such fallback and must return real color resources.
    tabs.setBackgroundColor(ContextCompat.getColor(this, getBackgroundColorRes() == 0 ? android.R.color.black : getBackgroundColorRes()));
    tabs.setTabTextColors(ContextCompat.getColor(this, getActiveTabColorRes()),
        ContextCompat.getColor(this, getInactiveTabColorRes()));
    tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getIndicatorColorRes()));
    tabs.setupWithViewPager(pager);
  }

  /**
   * @return flag for the remote schedule data source
   */
  public abstract boolean isScheduleEnabled();

  /**
   * Type value handed to the remote schedule data source.
   *
   * @return type value for the remote schedule data source
   */
  public abstract int getSlotType();

  /**
   * @return background color resource
   */
  public abstract int getBackgroundColorRes();

  /**
   * @return color resource for the normal tab text
   */
  public abstract int getActiveTabColorRes();

  /**
   * @return color resource for the selected tab text
   */
  public abstract int getInactiveTabColorRes();

  /**
   * @return tab indicator color resource
   */
  public abstract int getIndicatorColorRes();

  /**
   * @return status activity class
   */
  public abstract Class<? extends FrsipStatusActivity> getStatusActivityClass();

  /**
   * @return timeslot activity class
   */
  public abstract Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass();

  /**
   * @return schedule fragment
   */
  public abstract ScheduleFragment createScheduleFragment();

  /**
   * @return override dialog fragment
   */
  public abstract OverrideDialogFragment createOverrideDialog();

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A presenter stays null until the adapter has built its page, and a null presenter counts as
    // having no override.
    if ((firstPresenter != null && firstPresenter.hasActiveOverride())
        || (secondPresenter != null && secondPresenter.hasActiveOverride())) {
      getMenuInflater().inflate(R.menu.menu_today_schedule_override, menu);
    } else {
      getMenuInflater().inflate(R.menu.menu_today_schedule, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.action_edit_timeslot) {
      startActivity(new Intent(this, getTimeslotActivityClass()));
    } else if (item.getItemId() == R.id.action_edit_status) {
      startActivity(new Intent(this, getStatusActivityClass()));
    } else if (item.getItemId() == R.id.action_override) {
      showOverrideDialog();
    } else if (item.getItemId() == R.id.action_deactivate_override) {
      deactivateOverride();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Deactivates the current override
   */
  public final void deactivateOverride() {
    // At least one page must have been built. The first page's current schedule is used whenever
    // its presenter exists, and the second page's only when the first presenter is null.
    TimelineEntry scheduleEntry = firstPresenter != null ? firstPresenter.getCurrentSchedule() :
        secondPresenter.getCurrentSchedule();
    presenter.removeOverride(scheduleEntry, new OverrideCallback() {
      @Override
      public void onSuccess() {
        // Reloading both pages also triggers onScheduleChanged, so the menu drops back to the
        // non-override variant once the presenters report no active override.
        refreshSchedules();
      }

      @Override
      public void onError(boolean isPermissions, String message) {
        // The same no-permission text is shown for every error, whatever isPermissions says.
        Toast.makeText(FrsipTodayScheduleActivity.this, R.string.numbering_plan_no_permission_message,
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Reloads the schedule entries from the repository
   */
  public final void refreshSchedules() {
    // Both presenters must exist here. Each start() reloads from the shared repository and shows
    // the refresh indicator while it runs.
    firstPresenter.start();
    secondPresenter.start();
  }

  /**
   * Shows the override dialog
   */
  public final void showOverrideDialog() {
    OverrideDialogFragment overrideDialog = createOverrideDialog();
    // The presenter is not kept in a field. It gets this activity as its listener, so results come
    // back through onOverrideApplied and onPermissionDenied below.
    new OverrideDialogPresenter(this, overrideDialog, presenter, this);
    overrideDialog.show(getSupportFragmentManager(), OverrideDialogFragment.TAG);
  }

  @Override
  public void onScheduleChanged() {
    // Makes the system call onCreateOptionsMenu again, which picks the override or normal menu
    // from the presenters' current state.
    invalidateOptionsMenu();
  }

  @Override
  public void onPermissionDenied() {
    Toast.makeText(this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onOverrideApplied() {
    refreshSchedules();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The pages are detached from the pager while the activity is paused.
    pager.setAdapter(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The null check means the first resume after onCreate keeps the adapter that onCreate set,
    // and later resumes restore the one removed in onPause.
    if (pager.getAdapter() == null) {
      pager.setAdapter(pagerAdapter);
    }
  }

  /**
   * Adapter for paging two schedules in two fragments
   */
  public class SchedulePagerAdapter extends FragmentPagerAdapter {

    public SchedulePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // The page count is fixed at two, so the all_status_type array needs at least two titles,
      // read by page position.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String[] allStatuses = getResources().getStringArray(R.array.all_status_type);
      return allStatuses[position];
    }

    @Override
    public Fragment getItem(int i) {
      // FragmentPagerAdapter calls this only when no fragment for the position exists yet. Each
      // call makes a new fragment and presenter, passes the position as the presenter's mode, and
      // overwrites the stored presenter: position 0 goes to firstPresenter, and every other
      // position goes to secondPresenter.
      ScheduleFragment fragment = createScheduleFragment();
      SchedulePresenter classSchedulePresenter = new SchedulePresenter(
          FrsipTodayScheduleActivity.this, fragment, presenter, i,
          FrsipTodayScheduleActivity.this);
      if (i == 0) {
        firstPresenter = classSchedulePresenter;
      } else {
        secondPresenter = classSchedulePresenter;
      }
      return fragment;
    }
  }
}
