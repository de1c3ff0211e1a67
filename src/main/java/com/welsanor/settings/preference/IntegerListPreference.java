/*
 * Keeps a list preference's value as an int in storage while ListPreference keeps working with
 * strings, converting on each read and write.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import unnamed.NumberUtils;

public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerListPreference(Context context) {
        super(context);
    }

    @Override
    public String getPersistedString(String defaultValue) {
        // Any default that fails NumberUtils.isNumeric falls back to 0; with "7" as default and
        // nothing stored the result is "7".
        int defaultInt = 0;
        if (NumberUtils.isNumeric(defaultValue)) {
            defaultInt = Integer.parseInt(defaultValue);
        }
        int v = getPersistedInt(defaultInt);
        return String.valueOf(v);
    }

    @Override
    public boolean persistString(String value) {
        // The value must parse as an int, or Integer.valueOf throws NumberFormatException.
        return persistInt(Integer.valueOf(value));
    }
}
