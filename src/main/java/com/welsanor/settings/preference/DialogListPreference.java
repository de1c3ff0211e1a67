/*
 * Shows the list choices in an alert dialog built by AppUtils and stores the chosen value as an
 * int rather than a string. Picking a row checks it with the change listener, sets it and closes
 * the dialog; getPersistedString and persistString convert between the entry-value strings and the
 * stored int, so every entry value and every default must parse as an integer.
 */
package com.welsanor.settings.preference;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import androidx.preference.ListPreference;

import welsanor.com.root.R;

import kotlin.collections.ArraysKt;

import unnamed.AppUtils;

/**
 * A {@link ListPreference} that opens its list in a dialog.
 */
public final class DialogListPreference extends ListPreference {
    public DialogListPreference(Context context) {
        super(context);
    }

    public DialogListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogListPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DialogListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick() {
        // The current value's position marks the checked row; -1, when the value is not among the
        // entry values, leaves no row checked.
        Dialog dialog = AppUtils.createAlertDialogBuilder(getContext())
                .setSingleChoiceItems(getEntries(), findValueIndex(), (dialogInterface, i) -> {
                    // A change listener returning false vetoes the choice, but the dialog still
                    // closes.
                    if (callChangeListener(getEntryValues()[i].toString())) {
                        setValueIndex(i);
                    }
                    dialogInterface.dismiss();
                })
                .setNegativeButton(getContext().getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                .setTitle(getTitle())
                .create();

        // The window and its decor view are each checked for null before the background is
        // replaced.
        Window window = dialog.getWindow();
        if (window != null) {
            View view = window.getDecorView();
            if (view != null) {
                view.setBackgroundResource(R.drawable.preference_dialog_background);
            }
        }

        dialog.show();
    }

    /**
     * Returns -1 when the current value equals no entry value.
     */
    public final int findValueIndex() {
        return ArraysKt.indexOf(getEntryValues(), getValue());
    }

    @Override
    public String getPersistedString(String defaultValue) {
        // Without a default, the two probes differ only when no value is stored
        if (defaultValue == null && getPersistedInt(0) != getPersistedInt(1)) {
            throw new IllegalArgumentException("Cannot get an int without a default return value");
        }
        // With a default of "5" and a stored 2 this returns "2"; with nothing stored it returns
        // "5"; a default that is not an integer throws NumberFormatException.
        int defaultIntValue = defaultValue != null ? getPersistedInt(Integer.parseInt(defaultValue)) : getPersistedInt(0);
        return String.valueOf(defaultIntValue);
    }

    @Override
    public boolean persistString(String value) {
        // A value that is not an integer throws NumberFormatException before anything is stored.
        return persistInt(Integer.parseInt(value));
    }
}
