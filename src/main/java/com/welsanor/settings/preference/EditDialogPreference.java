package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * An {@link EditTextPreference} whose dialog can also be opened from code.
 */
public final class EditDialogPreference extends EditTextPreference {
    public EditDialogPreference(Context context) {
        super(context);
    }

    public EditDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditDialogPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public and final, so outside code can call onClick without subclassing.
     */
    @SuppressWarnings("unused")
    public final void showEditDialog() {
        onClick();
    }
}
