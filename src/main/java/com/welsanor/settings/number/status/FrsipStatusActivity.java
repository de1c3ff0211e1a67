package com.welsanor.settings.number.status;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.R;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;

import unnamed.ScheduleRepository;
import unnamed.StatusListFragment;
import unnamed.StatusPresenter;

/**
 * Base of the number status screen: the list of statuses (fragment and presenter given by the
 * subclass) and a button that opens the status editor for a new status. The list is loaded again
 * each time the screen comes back, so a status saved in the editor shows at once.
 */
public abstract class FrsipStatusActivity extends FrsipBaseActivity {

    /** Extra naming the status the editor opens; absent for a new status. */
    public static final String EXTRA_STATUS_ID = "com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID";

    public ScheduleRepository repository;
    public StatusPresenter presenter;
    public FloatingActionButton fab;

    /**
     * @return class of the activity launched to create or edit a status.
     */
    public abstract Class<? extends FrsipStatusEditorActivity> getStatusEditorActivityClass();

    /**
     * @return the view listing the statuses.
     */
    public abstract Fragment createStatusListFragment();

    /**
     * @param enableOfflineSupport true when the statuses are kept on the device (not over HTTP).
     * @return the presenter of the status list.
     */
    public abstract StatusPresenter createStatusListPresenter(boolean enableOfflineSupport);

    /**
     * @return id of the source (the stored server time zone).
     */
    public abstract int getStatusSourceId();

    /**
     * @return true when the statuses come from the HTTP numbering plan.
     */
    public abstract boolean isStatusRemoteEnabled();

    public abstract int getFabBackgroundColorRes();

    public abstract int getFabRippleColorRes();

    public abstract int getFabIconColorRes();

    @Override
    public int getLayoutId() {
        return R.layout.activity_status;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        repository = ScheduleRepository.getInstance(this,
                ScheduleRemoteDataSource.Companion.getInstance(this, isStatusRemoteEnabled(), getStatusSourceId()));

        fab = findViewById(R.id.fabAddStatus);
        int fabBgColor = getFabBackgroundColorRes() == 0 ? android.R.color.black : getFabBackgroundColorRes();
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, fabBgColor)));
        if (getFabRippleColorRes() != 0) {
            fab.setRippleColor(ContextCompat.getColor(this, getFabRippleColorRes()));
        }
        if (getFabIconColorRes() != 0) {
            fab.setColorFilter(ContextCompat.getColor(this, getFabIconColorRes()));
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(null);
            }
        });

        Fragment listFragment = savedInstanceState == null ? createStatusListFragment()
                : getSupportFragmentManager().findFragmentById(R.id.container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, listFragment)
                    .commit();
        }
        presenter = createStatusListPresenter(!isStatusRemoteEnabled());
        presenter.bind(repository, (StatusListFragment) listFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.start();
        }
    }

    /**
     * Opens the editor on the given status, or on a new one when statusId is null or empty.
     */
    public final void openEditor(String statusId) {
        Intent intent = new Intent(this, getStatusEditorActivityClass());
        if (statusId != null && !statusId.isEmpty()) {
            intent.putExtra(EXTRA_STATUS_ID, statusId);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
