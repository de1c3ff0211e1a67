/*
 * Base preference that gives its row the settings list selector background each time it is bound;
 * AvatarPreference and PushModePreference build on it.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.welsanor.settings.R;

import androidx.preference.PreferenceViewHolder;

public class NormalPreference extends Preference {
    /**
     * Set by every constructor and open to subclasses.
     */
    public Context context;

    public NormalPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public NormalPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public NormalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NormalPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        // Applied after the superclass bind on every bind, so any row bound here always ends up
        // with this background.
        view.itemView.setBackgroundResource(R.drawable.settings_list_selector);
    }
}
