/*
 * Preference row that draws its title in the timeslot colour. Construction is passed unchanged to
 * NormalPreference; only binding differs, where the title is recoloured after the parent's bind.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import welsanor.com.root.R;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceViewHolder;

/**
 * Provides custom {@link com.welsanor.settings.preference} to display
 * custom timeslot preference on preference screen.
 */
public class TimeSlotPreference extends NormalPreference {

    public TimeSlotPreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TimeSlotPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeSlotPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSlotPreference(Context context) {
        super(context);
    }

    /**
     * The parent's bind runs first so the title view is in place before it is recoloured. The
     * colour is applied on every bind. The layout must hold a TextView with android.R.id.title for
     * the cast to hold.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // get reference to title
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        //change text color
        title.setTextColor(ContextCompat.getColor(getContext(),
                R.color.timeslot));
    }
}
