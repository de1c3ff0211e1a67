/*
 * Shows on the preference row whether push mode is on, reading AppUtils.isPushMode each time the
 * row is bound.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import welsanor.com.root.R;

import unnamed.AppUtils;
import androidx.preference.PreferenceViewHolder;

public class PushModePreference extends NormalPreference {
    public PushModePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PushModePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PushModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushModePreference(Context context) {
        super(context);
    }

    /**
     * Triggers a rebind through notifyChanged, which rereads the setting; nothing is cached here.
     */
    public void refreshState() {
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView state = (TextView) holder.findViewById(R.id.tv_push_mode);
        // The row layout must contain tv_push_mode; it shows the enabled or the disabled string.
        state.setText(AppUtils.isPushMode(getContext()) ? getContext().getString(R.string.enabled) : getContext().getString(R.string.disabled));
    }
}
