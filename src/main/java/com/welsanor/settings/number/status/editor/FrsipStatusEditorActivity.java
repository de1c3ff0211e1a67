/*
 * Drives a screen that creates, edits or deletes a call status made of a name, a description and
 * two lists of schedule entries, one list per tab. onCreate builds the repository, then
 * loadInitialStatus picks add or edit mode from the intent, then setupTabs builds the pager, whose
 * getItem wires a StatusListEditor to each tab's fragment. The list editors call onAddItem and
 * onEditItem to open an entry dialog, and the dialog's results come back through appendItem,
 * replaceItem and delete. On save, buildStatusFromForm packs the form and both lists into
 * formStatus, which the repository creates or updates before the screen finishes. Subclasses
 * supply the dialog, the fragments, the data source settings and the tab colors.
 */
package com.welsanor.settings.number.status.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.welsanor.settings.R;
import com.welsanor.settings.activity.FrsipBaseEditorActivity;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.CallStatus;
import androidx.core.content.ContextCompat;
import unnamed.CreateStatusCallback;
import unnamed.DeleteStatusCallback;
import unnamed.EditorDialogFragment;
import unnamed.ScheduleEntry;
import unnamed.ScheduleRepository;
import unnamed.StatusEditorDialog;
import unnamed.StatusFragment;
import unnamed.UpdateStatusCallback;

/**
 * Acts both as the StatusListCallback of both lists and as the entry dialog's callback, so add and
 * edit requests and the edited entries all pass through this activity.
 */
public abstract class FrsipStatusEditorActivity extends FrsipBaseEditorActivity implements StatusListEditor.StatusListCallback, StatusEditorDialog.Callback {
    /**
     * Starts true, and only loadInitialStatus clears it, when the intent names a status the
     * repository can find; it picks the title, the menu, and whether save creates or updates.
     */
    public boolean addMode = true;
    /**
     * Read from the intent and kept even when no stored status matches, but sent to the repository
     * only in edit mode.
     */
    public String statusId = "";
    public EditText nameEdit, descriptionEdit;
    /**
     * existingStatus is the stored record in edit mode and null otherwise; formStatus is rebuilt
     * from the form just before each create or update.
     */
    public CallStatus existingStatus, formStatus;
    public ViewPager viewPager;
    public StatusPagerAdapter pagerAdapter;
    public ScheduleRepository presenter;

    /**
     * Cleared for one second by debounceSubmit, so a quick double tap opens only one entry dialog.
     */
    public boolean canSubmit = true;

    /**
     * Set by the pager's getItem for positions 0 and 1; the append, replace, delete and save paths
     * all dereference them.
     */
    public StatusListEditor firstListEditor;
    public StatusListEditor secondListEditor;

    @Override
    public int getLayoutId() {
        return R.layout.activity_status_editor_v2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_editor_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before loadInitialStatus, which looks the status up through presenter.
        presenter = ScheduleRepository.getInstance(this, ScheduleRemoteDataSource.Companion.getInstance(this, isRemoteEnabled(), getDataSourceType()));

        // Settles addMode and existingStatus, so it has to come before the title choice below and
        // before setupTabs, whose pages read existingStatus.
        loadInitialStatus();

        if (addMode)
            getSupportActionBar().setTitle(R.string.add_new_status);
        else
            getSupportActionBar().setTitle(R.string.edit_status);

        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads addMode, which onCreate has already settled, to choose between the add menu and
        // the edit menu.
        if (addMode) {
            getMenuInflater().inflate(R.menu.menu_status_add, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_status_editor, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With unsaved changes, Home asks before leaving, and choosing save saves as the save
            // action does.
            if (getChangesPending()) {
                showSaveChangesDialog(new SaveCallback() {
                    @Override
                    public void onSave() {
                        // validateName returns true when the name is empty, so the negation means
                        // a name is present; an empty name only shows the field error and the
                        // screen stays open.
                        if (!validateName()) {
                            if (addMode)
                                createStatus();
                            else
                                updateStatus();
                        }
                    }
                });
            }
            else {
                onBackPressed();
            }
        }
        else if (item.getItemId() == R.id.action_save) {
            // Same check as the Home path: saving goes ahead only with a non-empty name, creating
            // in add mode and updating otherwise.
            if (!validateName()) {
                if (addMode)
                    createStatus();
                else
                    updateStatus();
            }
        }
        else if (item.getItemId() == R.id.action_delete) {
            // Deletes existingStatus, the record loaded in edit mode.
            deleteStatus();
        }

        // Every branch, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The adapter is detached while paused; onResume puts the same adapter object back.
        viewPager.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreate, setupTabs has already set the adapter, so this only
        // reattaches after onPause has cleared it.
        if (viewPager.getAdapter() == null)
            viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onAddItem(final int type, int size) {
        // While canSubmit is false after an earlier tap, the request is dropped, not queued.
        if (canSubmit) {
            // true marks an add dialog; size is the current entry count of the tab that asked.
            final EditorDialogFragment dialog = createEditorDialog(true);
            // The helper gets the dialog, the tab type and this activity as callback; no reference
            // to it is kept here.
            new StatusEditorDialog(this, dialog, type, this, size, presenter);
            dialog.show(getSupportFragmentManager(), EditorDialogFragment.DIALOG_TAG);

            debounceSubmit();
        }
    }

    @Override
    public void onEditItem(final int type, final int index, ScheduleEntry item) {
        if (canSubmit) {
            final EditorDialogFragment dialog = createEditorDialog(false);
            new StatusEditorDialog(this, dialog, type, index, item, this, presenter);
            dialog.show(getSupportFragmentManager(), EditorDialogFragment.DIALOG_TAG);

            debounceSubmit();
        }
    }

    /**
     * Receives true from onAddItem and false from onEditItem.
     */
    public abstract EditorDialogFragment createEditorDialog(boolean isAddScheduleMode);

    /**
     * This and getDataSourceType feed the remote data source built in onCreate.
     */
    public abstract boolean isRemoteEnabled();

    public abstract int getDataSourceType();

    /**
     * The no-argument Handler uses the calling thread's looper, here the UI thread, so canSubmit
     * is reset on that thread after 1000 ms; each call posts its own reset.
     */
    public final void debounceSubmit() {
        canSubmit = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canSubmit = true;
            }
        }, 1000);
    }

    public final void setupTabs() {
        viewPager = (ViewPager) findViewById(R.id.vpAddUpdateStatus);
        pagerAdapter = new StatusPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tlAddUpdateStatus);
        // All four color getters return color resource ids for ContextCompat.getColor; a
        // background id of 0 falls back to the platform black.
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, getBackgroundColor() == 0 ? android.R.color.black : getBackgroundColor()));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, getNormalTabColor()), ContextCompat.getColor(this, getSelectedTabColor()));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getIndicatorColor()));
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    public abstract int getBackgroundColor();

    public abstract int getSelectedTabColor();

    public abstract int getNormalTabColor();

    public abstract int getIndicatorColor();

    /**
     * Always two pages: position 0 feeds the default entries and position 1 the alternative ones,
     * the order buildStatusFromForm relies on.
     */
    public class StatusPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public StatusPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The all_status_type array needs at least two items, indexed by page position.
            return getResources().getStringArray(R.array.all_status_type)[position];
        }

        @Override
        public Fragment getItem(final int position) {
            // The subclass's fragment must be a StatusFragment, since it is cast to one and
            // becomes the list editor's view.
            Fragment fragment = createFragment(position);
            // Edit mode seeds the list with the stored entries for this position; add mode starts
            // empty.
            StatusListEditor listEditor = new StatusListEditor(FrsipStatusEditorActivity.this, (StatusFragment) fragment, FrsipStatusEditorActivity.this, existingStatus == null ? new ArrayList<>() : existingStatus.getEntries(position), position);
            // Any position other than 0 goes to secondListEditor, matching the type checks below.
            if (position == 0)
                firstListEditor = listEditor;
            else
                secondListEditor = listEditor;

            return fragment;
        }
    }

    /**
     * Must return a StatusFragment for positions 0 and 1.
     */
    public abstract Fragment createFragment(int position);

    /**
     * Receives the dialog's result; type 0 goes to the first tab's editor and any other value to
     * the second, as in replaceItem and delete.
     */
    @Override
    public void appendItem(int type, ScheduleEntry scheduleEntry) {
        (type == 0 ? firstListEditor : secondListEditor).appendItem(scheduleEntry);
    }

    @Override
    public void replaceItem(int type, int index, ScheduleEntry scheduleEntry) {
        if (type == 0)
            firstListEditor.replaceAt(index, scheduleEntry);
        else
            secondListEditor.replaceAt(index, scheduleEntry);
    }

    @Override
    public void delete(int type, int index) {
        if (type == 0)
            firstListEditor.removeAt(index);
        else
            secondListEditor.removeAt(index);
    }

    /**
     * Success closes the screen; a failure shows a toast only when it is a permission failure, and
     * any other failure leaves the screen open with no message.
     */
    public final void createStatus() {
        buildStatusFromForm();
        presenter.createStatus(formStatus, new CreateStatusCallback() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(boolean noPermission, String errorMessage) {
                if (noPermission)
                    Toast.makeText(FrsipStatusEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void deleteStatus() {
        // Sends existingStatus, so it relies on edit mode; the callbacks behave as in
        // createStatus.
        presenter.deleteStatus(existingStatus, new DeleteStatusCallback() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(boolean noPermission, String errorMessage) {
                if (noPermission)
                    Toast.makeText(FrsipStatusEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void updateStatus() {
        buildStatusFromForm();
        // formStatus carries statusId here, since buildStatusFromForm sees addMode false on this
        // path.
        presenter.updateStatus(formStatus, new UpdateStatusCallback() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(boolean noPermission, String errorMessage) {
                if (noPermission)
                    Toast.makeText(FrsipStatusEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void loadInitialStatus() {
        nameEdit = (EditText) findViewById(R.id.edtName);
        descriptionEdit = (EditText) findViewById(R.id.edtDescription);

        // Revalidates after every edit, so the name error appears and clears as the user types.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateName();
            }
        });

        Intent intent = getIntent();
        // The extra's key is fixed text that the launching code must match exactly.
        statusId = intent.getStringExtra("com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID");
        // A missing or empty id leaves addMode at its default true and the fields blank.
        if (statusId != null && !statusId.isEmpty()) {
            existingStatus = presenter.getStatus(statusId);
            // An id with no stored match also falls back to add mode, with blank fields.
            if (existingStatus == null)
                addMode = true;
            else {
                addMode = false;

                nameEdit.setText(existingStatus.getName());
                descriptionEdit.setText(existingStatus.getDescription());
            }
        }
    }

    /**
     * Returns true when the name is empty, after setting the error text; a non-empty name clears
     * any error by passing null.
     */
    public boolean validateName() {
        boolean empty = nameEdit.getText().toString().isEmpty();
        if (empty)
            nameEdit.setError(getString(R.string.please_input_name));
        else
            nameEdit.setError(null);

        return empty;
    }

    public final void buildStatusFromForm() {

        // getItems returns each editor's own backing list, not a copy.
        List<ScheduleEntry> defaultEntries = firstListEditor.getItems();
        List<ScheduleEntry> alternativeEntries = secondListEditor.getItems();

        // Edit mode keeps statusId so the repository updates the same record; add mode uses the
        // constructor without an id.
        if (!addMode) {
            formStatus = new CallStatus(statusId, nameEdit.getText().toString(), descriptionEdit.getText().toString(), defaultEntries, alternativeEntries);
        }
        else {
            formStatus = new CallStatus(nameEdit.getText().toString(), descriptionEdit.getText().toString(), defaultEntries, alternativeEntries);
        }
    }
}
