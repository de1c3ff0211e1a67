/*
 * Base for editor screens that track unsaved changes and ask whether to save them before the user
 * leaves. A subclass sets changesPending through setChangesPending, which also serves as the
 * PasswordField change listener. The subclass calls showSaveChangesDialog with a SaveCallback. The
 * dialog offers save, which runs the callback; discard, which calls onBackPressed; and cancel,
 * which only closes the dialog. getButtonColor supplies one color resource for all three buttons.
 */
package com.welsanor.settings.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.R;

import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import unnamed.PasswordField;

public abstract class FrsipBaseEditorActivity extends FrsipBaseActivity
        implements PasswordField.ChangeListener {

    /**
     * Starts false. This class only stores the flag; subclasses decide when to read it.
     */
    public boolean changesPending = false;

    public boolean getChangesPending() {
        return changesPending;
    }

    @Override
    public void setChangesPending(boolean pending) {
        changesPending = pending;
    }

    /**
     * Color resource id for the dialog buttons. 0 means none was given, and black is used.
     */
    public abstract int getButtonColor();

    public interface SaveCallback {

        void onSave();

    }

    /**
     * Each button dismisses the dialog before it acts. On discard, changesPending is not cleared
     * here, so the subclass's onBackPressed still sees the flag as it was.
     */
    public void showSaveChangesDialog(final SaveCallback callback) {
        final AlertDialog alertDialog = AppUtils
                .createAlertDialogBuilder(this)
                .setMessage(R.string.do_you_want_to_save_changes)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onSave();
                    }

                })
                .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }

                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create();

        // Colors are applied in the show listener because AlertDialog.getButton returns null until
        // the dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                int color;
                // Both branches yield a resource id, since android.R.color.black is itself a
                // resource id, so ContextCompat.getColor can resolve either one.
                if (getButtonColor() == 0) {
                    color = android.R.color.black;
                } else {
                    color = getButtonColor();
                }

                // The framework button constants have the same values as the androidx ones, so
                // they select the right buttons on the androidx dialog.
                alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
            }
        });

        alertDialog.show();
    }

}
