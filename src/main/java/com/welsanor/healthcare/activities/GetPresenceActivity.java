package com.welsanor.healthcare.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import welsanor.com.root.R;
import unnamed.CallManager;
import unnamed.PresenceCheckListener;
import unnamed.CancelCallClickListener;
import unnamed.CallAnywayClickListener;
import unnamed.PresenceChecker;

/**
 * Checks presence for the number the call manager currently holds, then asks whether to call
 * anyway.
 */
public class GetPresenceActivity extends AppCompatActivity {
    /**
     * True only between onResume and onPause, so a late presence result cannot open a dialog on a
     * paused screen.
     */
    public boolean resumed = false;

    /**
     * Static entry point so other classes holding the activity can reach the confirm dialog.
     */
    public static void showCallConfirmDialogFor(
            GetPresenceActivity activity,
            Context context, String msg,
            CallManager.NumberField contactClicked) {
        activity.showCallConfirmDialog(context, msg, contactClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_presence);
        final CallManager.NumberField
                contactClicked = CallManager.getInstance().getNumberField();
        // The number field's current text is the value that gets checked.
        String wentCallNumberInfo = contactClicked.getText().toString();
        PresenceChecker.check(GetPresenceActivity.this, wentCallNumberInfo,
                new PresenceCheckListener(this, contactClicked)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    public final void showCallConfirmDialog(Context context,
                                       String msg,
                                       final CallManager.NumberField contactClicked) {
        // A result that arrives while paused is dropped; no dialog is queued for later.
        if (!resumed) return;
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.call_anyway)
                .setMessage(msg)
                .setPositiveButton(
                        getString(R.string.call),
                        new CallAnywayClickListener(this, contactClicked))
                .setNegativeButton(getString(R.string.cancel),
                        new CancelCallClickListener(this));
        AlertDialog dialog = dialogBuilder.create();
        // Neither back nor an outside touch closes it, so the user must choose call or cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
