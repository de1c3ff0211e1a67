/*
 * Shows a list preference whose title is drawn in the status color from resources; everything else
 * is ListPreference behavior.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;

import welsanor.com.root.R;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceViewHolder;

public class CurrentStatusListPreference extends ListPreference {
    /**
     * Set by every constructor for the color lookup in onBindViewHolder.
     */
    public Context context;

    public CurrentStatusListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public CurrentStatusListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CurrentStatusListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CurrentStatusListPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);

        // Reapplied on every bind, so a rebound row always gets the status color.
        title.setTextColor(ContextCompat.getColor(this.context, R.color.status));
    }
}
