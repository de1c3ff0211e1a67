/*
 * Runs a presence check on a number received through the intent, then shows a confirm dialog with
 * call and cancel buttons. onCreate rebuilds an AddressText from the NUMBER and DISPLAY_NAME
 * extras and hands its text to PresenceChecker.check, with a PresenceCheckListener that keeps this
 * activity and that field. The dialog can only appear while the activity is resumed, which the
 * resumed flag tracks through onResume and onPause. The static showCallConfirmDialogFor lets
 * holders of the activity reach the same dialog.
 */
package com.welsanor.healthcare.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import welsanor.com.root.R;
import com.welsanor.call.custom.views.AddressText;
import unnamed.PresenceCheckListener;
import unnamed.CancelCallClickListener;
import unnamed.CallAnywayClickListener;
import unnamed.PresenceChecker;

/**
 * Checks presence for the number CallMaker passed in the NUMBER extra, then asks whether to call
 * anyway.
 */
public class GetPresenceActivity extends AppCompatActivity {
    /**
     * True only between onResume and onPause; showCallConfirmDialog reads it so no dialog is built
     * for a paused or hidden screen.
     */
    public boolean resumed = false;

    /**
     * Intent extra keys; the NUMBER and DISPLAY_NAME values fill the address field in numberField.
     */
    public static final String NUMBER = "com.welsanor.call.healthcare.activities.GetPresenceActivity.NUMBER";
    public static final String DISPLAY_NAME = "com.welsanor.call.healthcare.activities.GetPresenceActivity.DISPLAY_NAME";
    public static final String IS_VIDEO_CALL = "com.welsanor.call.healthcare.activities.GetPresenceActivity.IS_VIDEO_CALL";

    public static void showCallConfirmDialogFor(
            GetPresenceActivity activity,
            Context context, String msg,
            AddressText contactClicked) {
        activity.showCallConfirmDialog(context, msg, contactClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_presence);
        // The field is built in code and never added to the layout; it only carries the number and
        // name on to the listeners.
        final AddressText
                contactClicked = numberField();
        String wentCallNumberInfo = contactClicked.getText().toString();
        PresenceChecker.check(GetPresenceActivity.this, wentCallNumberInfo,
                new PresenceCheckListener(this, contactClicked)
        );
    }

    /** The address field CallMaker would have called: NUMBER and DISPLAY_NAME from the intent. */
    private AddressText numberField() {
        AddressText field = new AddressText(this, null);
        field.setText(getIntent().getStringExtra(NUMBER));
        field.setDisplayedName(getIntent().getStringExtra(DISPLAY_NAME));
        return field;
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
                                       final AddressText contactClicked) {
        // A check result that arrives after onPause is dropped here, not queued for a later
        // resume.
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
        // The dialog can't be closed with back or an outside touch, so it ends only through the
        // call or cancel listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
