/*
 * Screen that turns push mode on or off. The toolbar's up arrow closes the screen. The options
 * menu holds a switch whose starting state is read from AppUtils.isPushMode. Each toggle goes
 * through setPushMode, which stores the new value through AppUtils and then announces it with a
 * local broadcast. Other parts of the app can react to that broadcast without holding a reference
 * to this activity.
 */
package com.welsanor.settings.pushmode;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.settings.R;

import unnamed.AppUtils;
import unnamed.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class FrsipPushModeSettingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frsip_push_mode_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(toolbar.getResources().getString(R.string.push_mode));
        final FrsipPushModeSettingActivity activity = this;
        // The toolbar is made the action bar before its navigation listener is set. Tapping the
        // arrow finishes the activity.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> activity.finish());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_push_mode, menu);
        MenuItem action_switch = menu != null ? menu.findItem(R.id.action_switch) : null;
        if (action_switch != null) action_switch.setActionView(R.layout.layout_switch_menu);
        View actionView = action_switch != null ? action_switch.getActionView() : null;
        if (actionView != null) {
            Switch sc_push_mode = actionView.findViewById(R.id.sc_push_mode);
            if (sc_push_mode != null) {
                // The switch is checked from the stored value before the listener is attached. As
                // a result, setting the starting state neither logs nor sends a broadcast. Only
                // user toggles do.
                sc_push_mode.setChecked(AppUtils.isPushMode(this));
                sc_push_mode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    Logger2.log("isChecked: " + isChecked);
                    setPushMode(isChecked);
                });
            }
        }
        return true;
    }

    /**
     * The value is stored before the broadcast goes out, so a receiver that reads AppUtils sees
     * the new setting. The broadcast is local to the app. It carries the flag under the
     * FLAG_PUSH_MODE extra.
     */
    public final void setPushMode(boolean pushMode) {
        AppUtils.setPushMode(this, pushMode);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.welsanor.frsiplibrary.setting.PUSH_MODE_CHANGE_BROADCAST")
                        .putExtra("FLAG_PUSH_MODE", pushMode));
    }
}
