/*
 * Creates or edits one time slot: a name, a description, an optional call status and a list of
 * periods. The slot id arrives in an intent extra. When the repository knows that id the screen
 * opens in edit mode, and a global slot stays read-only except for its status. Periods are held by
 * a PeriodEditorPresenter shown in a PeriodListFragment. The add and edit dialogs report back
 * through the listener methods here, which pass the change on to that presenter. Saving builds a
 * TimeSlot2 from the fields and periods, sends it to the repository and closes the screen on
 * success.
 */
package com.welsanor.settings.timeslot.editor;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.settings.R;
import com.welsanor.settings.activity.FrsipBaseEditorActivity;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.CallStatus;
import androidx.core.content.ContextCompat;
import unnamed.CreateTimeslotCallback;
import unnamed.DeleteTimeslotCallback;
import unnamed.PasswordField;
import unnamed.PeriodListFragment;
import unnamed.ScheduleRepository;
import unnamed.SlotDetail;
import unnamed.StatusListener;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimePeriodEditorPresenter;
import unnamed.TimeSlot2;
import unnamed.UpdateTimeslotCallback;

public abstract class FrsipTimeslotEditorActivity extends FrsipBaseEditorActivity
        implements PeriodEditorPresenter.PeriodEditListener, TimePeriodEditorPresenter.PeriodChangeListener {

    /**
     * Stays true when no id is given, or when the repository does not know the id.
     */
    public boolean isNew = true;

    public String timeslotId = "";

    /**
     * False only for an existing global slot.
     */
    public boolean canDelete = true;

    public PasswordField nameField;
    public PasswordField descriptionField;
    public AppCompatEditText statusField;
    public FloatingActionButton addPeriodButton;

    public TimeSlot2 originalSlot;
    /**
     * null means no status. Set from the original slot and from the status dialog.
     */
    public CallStatus selectedStatus = null;
    /**
     * Rebuilt by buildPendingSlot before each create or update.
     */
    public TimeSlot2 pendingSlot;

    public ScheduleRepository repository;
    public PeriodEditorPresenter editorPresenter;

    public abstract TimePeriodEditorFragment createPeriodDialog(boolean isNew);
    public abstract int getAccentColorRes();
    public abstract int getRippleColorRes();
    public abstract int getIconColorRes();

    public abstract int getAccountId();
    public abstract boolean usesRemoteData();

    /**
     * Cleared for one second after a period dialog opens, so a second tap cannot open another.
     */
    public boolean canInteract = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_timeslot_editor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeslot_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The repository must exist before initViews, which reads the slot from it. initViews must
        // run before setupPeriodList, which takes its periods from originalSlot.
        repository = ScheduleRepository.getInstance(this, ScheduleRemoteDataSource.Companion.getInstance(this, usesRemoteData(), getAccountId()));

        initViews();
        setupPeriodList();
    }

    private void initViews() {

        nameField = new PasswordField((AppCompatEditText) findViewById(R.id.edtName),
                (TextInputLayout) findViewById(R.id.tilName), getString(R.string.please_input_name), true);
        descriptionField = new PasswordField((AppCompatEditText) findViewById(R.id.edtDescription),
                (TextInputLayout) findViewById(R.id.tilDescription));

        statusField = findViewById(R.id.edtStatus);

        timeslotId = getIntent().getStringExtra("com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity.TIMESLOT_ID");

        // An id the repository does not know falls back to creating a new slot.
        if (timeslotId != null && !timeslotId.isEmpty()) {
            originalSlot = repository.getTimeslot(timeslotId);
            if (originalSlot == null) {
                isNew = true;
                getSupportActionBar().setTitle(R.string.add_new_timeslot);
            } else {
                isNew = false;
                canDelete = !originalSlot.isGlobal();
                if (canDelete) {
                    getSupportActionBar().setTitle(R.string.edit_timeslot);
                } else {
                    getSupportActionBar().setTitle(R.string.global_timeslot);
                }
                selectedStatus = originalSlot.getStatus();
                nameField.setText(originalSlot.getName());
                descriptionField.setText(originalSlot.getDescription());
                if (originalSlot.getStatus() != null) {
                    statusField.setText(originalSlot.getStatus().getName());
                }

                // Change tracking is set up only when editing, against the stored name and
                // description.
                nameField.watchChanges(originalSlot.getName(), this);
                descriptionField.watchChanges(originalSlot.getDescription(), this);

                // A global slot keeps its name and description read-only.
                nameField.setEnabled(canDelete);
                descriptionField.setEnabled(canDelete);
            }

        }

        // The status field is hidden only when creating a slot and the repository asks for it to
        // be hidden.
        if (this.repository.isStatusHiddenOnCreate() && isNew) {
            this.statusField.setVisibility(View.GONE);
        } else {
            this.statusField.setVisibility(View.VISIBLE);
        }

        addPeriodButton = findViewById(R.id.fabAddTimePeriod);

        // 0 from the subclass means black.
        int iconColor = (getIconColorRes() == 0 ? android.R.color.black : getIconColorRes());
        addPeriodButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, getAccentColorRes())));
        addPeriodButton.setRippleColor(ContextCompat.getColor(this, getRippleColorRes()));
        addPeriodButton.setColorFilter(ContextCompat.getColor(this, iconColor));

        addPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPeriodDialog();
            }
        });

        statusField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusDialog();
            }
        });
    }

    public final void showAddPeriodDialog() {
        // Read as (original slot is global) or (interaction is blocked); either one stops the
        // dialog.
        if (originalSlot != null && originalSlot.isGlobal() || !canInteract) return;
        TimePeriodEditorFragment f = createPeriodDialog(true);

        // The presenter links the fragment to this activity as its change listener, and a new
        // period comes back through onPeriodCreated.
        new TimePeriodEditorPresenter(this, f, this);
        f.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
        blockInteractionBriefly();
    }

    public final void showStatusDialog() {
        this.repository.loadStatuses(new StatusListener() {
            @Override
            public void onStatusesLoaded(Map<String, CallStatus> statuses) {
                List<CallStatus> items = new ArrayList<>();
                List<String> itemNames = new ArrayList<>();
                // A null entry at position 0 stands for no status, so a dialog position indexes
                // items and itemNames directly. Example: choosing position 2 selects the second
                // loaded status.
                items.add(null);
                itemNames.add(getString(R.string.none));
                for (Map.Entry<String, CallStatus> item : statuses.entrySet()) {
                    items.add(item.getValue());
                    itemNames.add(item.getValue().getName());
                }
                final String[] names = itemNames.toArray(new String[itemNames.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(FrsipTimeslotEditorActivity.this);
                builder.setTitle(R.string.assign_status);
                builder.setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Clears the field instead of showing the "none" label.
                            statusField.setText("");
                        } else {
                            statusField.setText(itemNames.get(which));
                        }
                        selectedStatus = items.get(which);
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }

            @Override
            public void onLoadFailed(boolean permissionRequired, String error) {
                if (permissionRequired) {
                    Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void setupPeriodList() {
        PeriodListFragment view = PeriodListFragment.newInstance();

        editorPresenter = new PeriodEditorPresenter(this, view, this,
                originalSlot == null ? new ArrayList<SlotDetail>() : originalSlot.getPeriods());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, view);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isNew) {
            getMenuInflater().inflate(R.menu.menu_timeslot_add, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_timeslot_editor, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Saving from this prompt always goes through updateTimeslot, which reads
            // originalSlot, so this path expects edit mode.
            if (getChangesPending()) {
                showSaveChangesDialog(new SaveCallback() {
                    @Override
                    public void onSave() {
                        updateTimeslot();
                    }
                });
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == R.id.action_save) {
            // A global slot can change only its status. If the selected status is the same
            // reference as the original one there is nothing to save, so the screen just closes.
            if (originalSlot != null && originalSlot.isGlobal() && originalSlot.getStatus() == selectedStatus) {
                onBackPressed();
            } else if (!nameField.hasError()) {
                if (isNew) {
                    createTimeslot();
                } else {
                    updateTimeslot();
                }
            }
        } else if (item.getItemId() == R.id.action_delete) {
            deleteTimeslot();
        }

        return super.onOptionsItemSelected(item);
    }

    private void blockInteractionBriefly() {
        canInteract = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canInteract = true;
            }
        }, 1000);
    }

    @Override
    public void onPeriodCreated(SlotDetail period) {
        editorPresenter.addPeriod(period);
    }

    @Override
    public void onPeriodEdit(int position, SlotDetail period) {
        if (canInteract) {
            TimePeriodEditorFragment f = createPeriodDialog(false);

            // The last argument tells the period dialog whether the slot being edited is global.
            new TimePeriodEditorPresenter(this, f, this, position, period, originalSlot != null && originalSlot.isGlobal());
            f.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
            blockInteractionBriefly();
        }
    }

    @Override
    public void onPeriodUpdated(int position, SlotDetail updatedPeriod) {
        editorPresenter.replacePeriod(position, updatedPeriod);
    }

    @Override
    public void onPeriodRemoved(int position) {
        editorPresenter.removePeriod(position);
    }

    public final void createTimeslot() {
        buildPendingSlot();
        repository.createTimeslot(this.pendingSlot, new CreateTimeslotCallback() {
            @Override
            public void onCreated() {
                onBackPressed();
            }

            @Override
            public void onCreateFailed(boolean permissionRequired, String error) {
                if (permissionRequired) {
                    Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void updateTimeslot() {
        // Whether the slot had a status before editing is sent along with the update.
        boolean hasStatus = originalSlot.getStatus() != null;
        TimeSlot2 slot;
        // For a global slot, a copy of the original is sent with only its status changed; edits to
        // other fields or periods are not sent.
        if (originalSlot.isGlobal()) {
            slot = new TimeSlot2(originalSlot);
            slot.setStatus(selectedStatus);

        } else {
            buildPendingSlot();
            slot = pendingSlot;
        }
        this.repository.updateTimeslot(slot, hasStatus, new UpdateTimeslotCallback() {
            @Override
            public void onUpdated(boolean changesPending) {
                onBackPressed();
            }

            @Override
            public void onUpdateFailed(boolean permissionRequired, String error) {
                if (permissionRequired) {
                    Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void deleteTimeslot() {
        // A global slot cannot be deleted; a snackbar explains this instead.
        if (canDelete) {
            this.repository.deleteTimeslot(originalSlot, new DeleteTimeslotCallback() {
                @Override
                public void onDeleteFailed(boolean permissionRequired, String error) {
                    if (permissionRequired) {
                        Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDeleted() {
                    onBackPressed();
                }
            });
        } else {
            showDeleteBlockedMessage();
        }

    }

    public final void showDeleteBlockedMessage() {
        Snackbar.make(FrsipTimeslotEditorActivity.this.findViewById(R.id.clParent),
                R.string.global_time_slot_cannot_be_deleted, Snackbar.LENGTH_LONG)
                .show();
    }

    public final void buildPendingSlot() {
        // This is the presenter's own list, not a copy.
        List<SlotDetail> newPeriods = editorPresenter.getPeriods();

        // Edits keep timeslotId, so the update targets the existing slot; new slots use the
        // constructor without an id.
        if (!isNew) {
            pendingSlot = new TimeSlot2(timeslotId,
                    nameField.getText(),
                    descriptionField.getText(),
                    newPeriods, selectedStatus);
        } else {
            pendingSlot = new TimeSlot2(nameField.getText(),
                    descriptionField.getText(),
                    newPeriods, selectedStatus);
        }
    }
}
