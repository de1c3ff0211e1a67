/*
 * Opens the push mode settings screen and flips the toolbar switch on. Turning it on must store
 * push mode in the app's settings and send exactly one local broadcast carrying true.
 */
package com.welsanor.settings.pushmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.settings.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;

/** Push mode setting: the switch in the toolbar stores the mode and tells the app. */
@RunWith(RobolectricTestRunner.class)
public class FrsipPushModeSettingActivityTest {

    @Test
    public void switchingPushModeOnStoresItAndBroadcastsTheChange() {
        ActivityController<FrsipPushModeSettingActivity> controller =
                Robolectric.buildActivity(FrsipPushModeSettingActivity.class).setup();
        FrsipPushModeSettingActivity activity = controller.get();
        List<Boolean> heard = new ArrayList<>();
        // The receiver is registered before the switch changes, so the broadcast sent on the
        // change is caught.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getBooleanExtra("FLAG_PUSH_MODE", false));
            }
        }, new IntentFilter("com.welsanor.frsiplibrary.setting.PUSH_MODE_CHANGE_BROADCAST"));
        // The switch lives in the options menu, so the menu is rebuilt and the main looper idled
        // before the switch is looked up.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();

        Switch pushSwitch = activity.findViewById(R.id.sc_push_mode);
        assertFalse(pushSwitch.isChecked());
        // setChecked(true) fires the switch's change listener; idling the looper then lets the
        // local broadcast be delivered.
        pushSwitch.setChecked(true);
        ShadowLooper.idleMainLooper();

        assertTrue(AppUtils.isPushMode(activity));
        // Exactly one broadcast arrived, and its FLAG_PUSH_MODE extra was true.
        assertEquals(List.of(true), heard);
    }
}
