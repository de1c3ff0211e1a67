/*
 * Checks the settings category screens reached from the Settings tab after user 201 signs in for
 * each test: preference changes saved to the default SharedPreferences, the presence and
 * custom-status dialogs, screens rebuilt after recreate, the push-mode row, and an avatar picked
 * through a gallery result and uploaded. Screens are opened by openController, which clicks a row
 * in main, takes the SettingsCategoryActivity intent that click started and builds it with
 * Robolectric; tests that recreate, pause or resume keep the controller. Dialogs, backend replies
 * and summaries come through posted work, so steps idle the main looper or wait with
 * SignIn.idleUntil. setUp registers a notification sound before sign-in.
 */
package com.welsanor.settings.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.material.textfield.TextInputLayout;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.settings.SettingsCategoryActivity;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.settings.pushmode.FrsipPushModeSettingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.AvatarFileStore;
import unnamed.AvatarLoader;
import unnamed.PermissionChecker;
import welsanor.com.root.R;

/**
 * The settings tab, signed in from the launcher: each category row opens its screen and a change there is
 * saved; the push mode row; the avatar picked from the gallery, uploaded and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SettingsCategoriesTest {

    /**
     * Fresh per test; its request log and events channel show what the app sent.
     */
    private RestBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = new RestBackend();
        // Done before sign-in so screens that read the notification tone find a sound the media
        // player knows.
        deviceHasANotificationSound();
        main = SignIn.throughLoginScreen(backend, "201", "4711");
        SignIn.tapTab(main, FragmentsAvailable.SETTINGS);
    }

    @After
    public void tearDown() {
        // The property set by the custom-status test is JVM-wide, so it is cleared here and later
        // tests get Robolectric's own spinner.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void eachCategoryOpensAndSavesAChangedSetting() {
        SettingsCategoryActivity call = open(R.id.llCall);
        TwoStatePreference vibrate = ((PreferenceFragmentCompat) call.fragment).findPreference(main.getString(R.string.pref_vibrate_for_call));
        vibrate.performClick();
        // The read falls back to true when the key is absent, so false here means the click stored
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(call).getBoolean(main.getString(R.string.pref_vibrate_for_call), true));
        SettingsCategoryActivity healthCare = open(R.id.llHealthCare);
        // Health care's default presence summary must be set as soon as the screen opens.
        assertNotNull(((PreferenceFragmentCompat) healthCare.fragment).findPreference(main.getString(R.string.pref_default_presence)).getSummary());
        // The other four rows are only checked to open with a built fragment view.
        for (int row : new int[]{R.id.rlNotification, R.id.llContacts, R.id.llChangedStatus, R.id.rlBroadcast}) {
            assertNotNull(open(row).fragment.getView());
        }
    }

    @Test
    public void thePresencePickedIsNamedWithItsReason() {
        SettingsCategoryActivity healthCare = open(R.id.llHealthCare);
        Preference presence = ((PreferenceFragmentCompat) healthCare.fragment).findPreference(main.getString(R.string.pref_default_presence));
        SignIn.idleUntil(() -> presence.getSummary() != null && presence.getSummary().length() > 0);

        presence.performClick();
        // Unavailable is followed by a platform dialog asking for a reason, so it is read as
        // android.app.AlertDialog, not the androidx one.
        pick("Unavailable");
        SignIn.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog reason = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) reason.findViewById(android.R.id.edit)).setText("In surgery");
        reason.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary joins name and reason with ": ", so "Unavailable" and "In surgery" give
        // "Unavailable: In surgery".
        assertEquals("Unavailable: In surgery", String.valueOf(presence.getSummary()));

        presence.performClick();
        // No reason dialog follows Available here, so its summary is just the name.
        pick("Available");
        assertEquals("Available", String.valueOf(presence.getSummary()));
    }

    @Test
    public void offWorkPickedForTheCustomStatusShowsItsNameAndIconAndIsSent() throws Exception {
        // The spinner tells its listener of a selection as a device's does: with the row laid out (the
        // device's part; Robolectric's own spinner hands the listener no row).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        SettingsCategoryActivity status = open(R.id.llChangedStatus);
        // Opens the custom status editor; the layout after it makes the spinner create its views.
        status.findViewById(R.id.ll_custom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(status);

        Spinner icons = status.findViewById(R.id.spinner_status);
        // Index 1 is expected to be Off Work; laying out again gives getSelectedView a row to
        // read.
        icons.setSelection(1);
        layOut(status);
        assertEquals("Off Work", ((TextView) icons.getSelectedView().findViewById(R.id.tv_name)).getText().toString());
        // The custom icon must be created from the off_work_temp resource, which with the name
        // tells Off Work apart from Appear Away.
        assertEquals(R.drawable.off_work_temp,
                shadowOf(((ImageView) status.findViewById(R.id.custom_icon)).getDrawable()).getCreatedFromResId());

        ((TextInputLayout) status.findViewById(R.id.til_custom_status)).getEditText().setText("Gone home");
        layOut(status);
        status.findViewById(R.id.menu_save).performClick();
        // Save goes out on the events channel; the test waits until a received message holds the
        // typed text.
        SignIn.idleUntil(() -> backend.events.received.toString().contains("Gone home"));
        JSONObject sent = null;
        // Loops over a copy of the received messages; when several contain the text, the last one
        // is kept.
        for (String message : backend.events.received.toArray(new String[0])) {
            if (message.contains("Gone home")) {
                sent = new JSONObject(message);
            }
        }
        // The received messages are the failure message, so a miss shows what was sent instead.
        assertNotNull(backend.events.received.toString(), sent);
        assertEquals("pcPresence", sent.getString("cmd"));
        // Off Work's code (2, which it shares with Appear Away); the name and icon above are what tell them apart.
        assertEquals(State.OFF_WORK.getState(), sent.getInt("state"));
    }

    /** The phone turned round on the call settings: they come back, and a change there is saved. */
    @Test
    public void callSettingsComeBackWhenThePhoneIsTurned() {
        ActivityController<SettingsCategoryActivity> call = openController(R.id.llCall);
        // recreate stands for a configuration change such as rotation: the activity is destroyed
        // and built again with its saved state.
        call.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TwoStatePreference vibrate = ((PreferenceFragmentCompat) call.get().fragment).findPreference(main.getString(R.string.pref_vibrate_for_call));
        vibrate.performClick();
        // main's default SharedPreferences are the same app-wide file the call screen writes to.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.pref_vibrate_for_call), true));
    }

    /** The phone turned round on the status list: it comes back with its five statuses. */
    @Test
    public void changeStatusComesBackWhenThePhoneIsTurned() {
        ActivityController<SettingsCategoryActivity> status = openController(R.id.llChangedStatus);
        status.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the status list must still hold five entries.
        assertEquals(5, ((androidx.recyclerview.widget.RecyclerView) status.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Lays the screen out at a phone's size and lets it settle. */
    private static void layOut(Activity screen) {
        // Exact 1080 by 1920 specs give every view a size; the idle afterwards runs work posted
        // during layout.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row with that text in the list dialog the screen opened. */
    private static void pick(String text) {
        // Idled first so the list dialog exists, and again at the end so the click's handlers run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Each item's text is compared and every matching position is clicked, with no item
            // view passed.
            if (text.contentEquals((CharSequence) choices.getItemAtPosition(i))) {
                choices.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushModeRowOpensTheSwitchAndShowsTheModeOnReturn() {
        ActivityController<SettingsCategoryActivity> notifications = openController(R.id.rlNotification);
        Preference row = ((PreferenceFragmentCompat) notifications.get().fragment).findPreference("preference_push_mode_setting");
        // Before anything is switched, the row reads disabled.
        assertEquals(main.getString(R.string.disabled), shownState(notifications.get()));

        row.performClick();
        // Robolectric only records the start, so the push mode screen is built from that intent by
        // hand.
        Intent started = shadowOf(notifications.get()).getNextStartedActivity();
        assertEquals(FrsipPushModeSettingActivity.class.getName(), started.getComponent().getClassName());
        FrsipPushModeSettingActivity pushMode = Robolectric.buildActivity(FrsipPushModeSettingActivity.class, started).setup().get();
        ((Switch) pushMode.findViewById(R.id.sc_push_mode)).setChecked(true);
        // Pausing and resuming the notifications screen stands for coming back to it, which is
        // when it shows the mode again.
        notifications.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppUtils.isPushMode(main));
        assertEquals(main.getString(R.string.enabled), shownState(notifications.get()));
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndAPickErrorIsReported() throws Exception {
        // Granting the permissions PermissionChecker.getPermissions(1) returns lets the avatar
        // pick go on without a permission prompt.
        shadowOf(main.getApplication()).grantPermissions(PermissionChecker.getPermissions(1));
        SettingsFragment settings = null;
        // Finds the SettingsFragment among main's fragments; if there were several, the last one
        // would be kept.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                settings = (SettingsFragment) fragment;
            }
        }

        // A gallery result with no data should set the view model's error message.
        pickAvatar(null);
        // An effectively final copy, so the lambda below can use it.
        SettingsFragment shown = settings;
        SignIn.idleUntil(() -> "No image was chosen".equals(shown.getSfViewModel().getErrorMessage().getValue()));
        assertEquals("No image was chosen", settings.getSfViewModel().getErrorMessage().getValue());

        File picture = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 bitmap written as JPEG at quality 90 is the picture the gallery hands
            // back.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickAvatar(Uri.fromFile(picture));
        // Taken by the server: the app fetches the user's new avatar after the upload.
        String upload = "POST /RESTful/index.php/put/im/user/201/avatar";
        String fetch = "GET /RESTful/index.php/get/im/user/201/avatar";
        // indexOf gives -1 when the upload is absent, so the contains check is needed: a fetch at
        // index 3 with no upload would still give 3 > -1.
        SignIn.idleUntil(() -> backend.received.lastIndexOf(fetch) > backend.received.indexOf(upload) && backend.received.contains(upload));
        assertTrue(backend.received.toString(), backend.received.contains(upload));
        assertTrue(backend.received.toString(), backend.received.lastIndexOf(fetch) > backend.received.indexOf(upload));
        // The picture the server serves back is what the app keeps as the user's avatar.
        String avatar = AvatarFileStore.getAvatarKey(main, AvatarLoader.buildAvatarUrl(main, "201", 200, false));
        SignIn.idleUntil(() -> Messaging.getInstance().getAvatar(main, avatar) != null);
        // The stored avatar is Base64 text; decoded, it must equal the file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Base64.decode(Messaging.getInstance().getAvatar(main, avatar), Base64.DEFAULT));
    }

    /** Taps the avatar, "Choose from gallery", and hands back what the gallery picked. */
    private void pickAvatar(Uri picked) {
        main.findViewById(android.R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the avatar options is Choose from gallery; its laid-out child view is passed
        // along.
        options.performItemClick(options.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery is asked for with ACTION_GET_CONTENT as an activity for result.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // RESULT_OK with no data intent when picked is null, so the no-image path is reached
        // through a successful result.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's default notification sound, which a phone has (Robolectric's media player knows no sounds). */
    private static void deviceHasANotificationSound() {
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = Uri.fromFile(new File(app.getFilesDir(), "chime.ogg"));
        // The file is named as the system notification sound, though it never has to exist on
        // disk.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        for (Uri uri : new Uri[]{sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)}) {
            // Both the file and the default notification URI get 1000 ms of duration and no
            // preparation delay, so either one the app loads can be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static String shownState(SettingsCategoryActivity screen) {
        screen.findViewById(android.R.id.content).measure(1080, 1920);
        screen.findViewById(android.R.id.content).layout(0, 0, 1080, 1920);
        // The content view is laid out first so the label is read from a measured screen.
        return ((TextView) screen.findViewById(R.id.tv_push_mode)).getText().toString();
    }

    private SettingsCategoryActivity open(int row) {
        return openController(row).get();
    }

    private ActivityController<SettingsCategoryActivity> openController(int row) {
        main.findViewById(row).performClick();
        // Robolectric records the start rather than launching, so the intent is taken and the
        // activity built and set up from it.
        Intent next = SignIn.nextStarted(main, SettingsCategoryActivity.class);
        ActivityController<SettingsCategoryActivity> controller = Robolectric.buildActivity(SettingsCategoryActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
