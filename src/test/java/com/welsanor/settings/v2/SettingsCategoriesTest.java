package com.welsanor.settings.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.material.tabs.TabLayout;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.settings.SettingsCategoryActivity;
import com.welsanor.settings.pushmode.FrsipPushModeSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import welsanor.com.root.R;

/** The settings tab's categories, signed in from the launcher: each row opens its screen, and a change there is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SettingsCategoriesTest {

    private RestBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = new RestBackend();
        main = SignIn.throughLoginScreen(backend, "201", "4711");
        for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = main.tabLayout.getTabAt(i);
            if (tab.getTag() == FragmentsAvailable.SETTINGS) {
                tab.select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void eachCategoryOpensAndSavesAChangedSetting() {
        String[][] rows = {
                {"rlNotification", "pref_sounds"},
                {"llHealthCare", "pref_mute_healthcare_alert"},
                {"llCall", "pref_vibrate_for_call"},
                {"llChat", "pref_mobile_data_for_attachments"},
        };
        for (String[] row : rows) {
            SettingsCategoryActivity category = open(main.getResources().getIdentifier(row[0], "id", main.getPackageName()));
            TwoStatePreference setting = ((PreferenceFragmentCompat) category.fragment).findPreference(row[1]);
            boolean before = setting.isChecked();
            setting.performClick();
            assertEquals(row[1], !before, PreferenceManager.getDefaultSharedPreferences(category).getBoolean(row[1], before));
        }
        for (int row : new int[]{R.id.llContacts, R.id.llChangedStatus, R.id.rlBroadcast}) {
            assertNotNull(open(row).fragment.getView());
        }
    }

    @Test
    public void pushModeRowOpensTheSwitchAndShowsTheModeOnReturn() {
        ActivityController<SettingsCategoryActivity> notifications = openController(R.id.rlNotification);
        Preference row = ((PreferenceFragmentCompat) notifications.get().fragment).findPreference("preference_push_mode_setting");
        assertEquals(main.getString(R.string.disabled), shownState(notifications.get()));

        row.performClick();
        Intent started = shadowOf(notifications.get()).getNextStartedActivity();
        assertEquals(FrsipPushModeSettingActivity.class.getName(), started.getComponent().getClassName());
        FrsipPushModeSettingActivity pushMode = Robolectric.buildActivity(FrsipPushModeSettingActivity.class, started).setup().get();
        ((android.widget.Switch) pushMode.findViewById(R.id.sc_push_mode)).setChecked(true);
        notifications.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppUtils.isPushMode(main));
        assertEquals(main.getString(R.string.enabled), shownState(notifications.get()));
    }

    private static String shownState(SettingsCategoryActivity screen) {
        screen.findViewById(android.R.id.content).measure(1080, 1920);
        screen.findViewById(android.R.id.content).layout(0, 0, 1080, 1920);
        return ((TextView) screen.findViewById(R.id.tv_push_mode)).getText().toString();
    }

    private SettingsCategoryActivity open(int row) {
        return openController(row).get();
    }

    private ActivityController<SettingsCategoryActivity> openController(int row) {
        main.findViewById(row).performClick();
        Intent next = SignIn.nextStarted(main, SettingsCategoryActivity.class);
        ActivityController<SettingsCategoryActivity> controller = Robolectric.buildActivity(SettingsCategoryActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
