/*
 * Full-screen activity that wakes the device and shows either a broadcast announcement or a
 * push-to-talk alarm. Intent extras choose the path in onCreate. An announcement is read from the
 * extras and shown in a non-cancelable dialog; its Acknowledge button stops playback and reports
 * to AnnouncementApi, and the activity finishes on success. An alarm binds to PushToTalkService,
 * which shows its own dialog and starts the alert sound once connected. onStop saves a
 * still-showing announcement through AppUtils or clears it, and onDestroy unbinds only on the
 * alarm path.
 */
package com.welsanor.pushtotalk.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.network.AnnouncementApi;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.services.PushToTalkService;

import welsanor.com.root.R;

import org.json.JSONObject;

import unnamed.BroadcastAnnouncementHelper;
import unnamed.AppUtils;
import unnamed.CallUtils;
import unnamed.Logger2;
import unnamed.PermissionChecker;
import unnamed.PermissionsFragment;

public class AlarmDummyActivity extends AppCompatActivity {

    /**
     * Set by the connection callback and set back to null on disconnect, so it stays null until
     * binding completes.
     */
    public PushToTalkService service;
    public BoundServiceConnection serviceConnection = new BoundServiceConnection();
    public Handler handler = new Handler();
    public PermissionsFragment fragment;
    public AlertDialog dialog;

    //Announcement
    public boolean isAnnouncement;
    public String title = "";
    public String announcementId = "";
    public String message = "";

    public class BoundServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast assumes the in-process LocalBinder; the alarm dialog is passed this
            // activity and is skipped on the announcement path, which has its own dialog.
            service = ((PushToTalkService.LocalBinder) binder).getService();
            if (!isAnnouncement){
                service.showAlarmDialog(AlarmDummyActivity.this);
            }
            service.startAlertSound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    }

    /**
     * Reuses a PermissionsFragment already attached under its tag, such as one restored after a
     * configuration change, so a second one is not added.
     */
    private void addFragment() {
        fragment = (PermissionsFragment)
                getSupportFragmentManager().findFragmentByTag(PermissionsFragment.getFragmentTag());
        if (fragment == null) {
            fragment = PermissionsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(fragment, PermissionsFragment.getFragmentTag()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while all required permissions are granted, so the alert can only be
        // left through its dialogs.
        if (!PermissionChecker.hasRequiredPermissions(this)){
            super.onBackPressed();
        }
    }

    /**
     * Asks user to grants necessary permissions if permissions are not yet granted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks Permissions and Asks user to grant them if permissions are not granted.
        if (!PermissionChecker.hasRequiredPermissions(this)) {
            addFragment();
        }

        // Lets the activity turn the screen on and show over the lock screen, and keeps the screen
        // on while it is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm_dummy);

        if (!PermissionChecker.hasRequiredPermissions(this) && fragment != null) {
            // commit() in addFragment runs asynchronously, so the request is posted to run after
            // the fragment is attached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.requestPermission(6, null);
                }
            });
        }

        // Without this extra the activity takes the alarm path.
        isAnnouncement = getIntent().getBooleanExtra("com.welsanor.broadcast.announcement", false);

        if (isAnnouncement) {
            Logger2.debug("isAnnouncement is true");
            announcementId = getIntent().getStringExtra("announcementId");
            message = getIntent().getStringExtra("message");
            title = getIntent().getStringExtra("title");

            showAnnouncementDialog(this);
        } else {
            // Binding is asynchronous; the dialog and sound start later in onServiceConnected.
            if (service == null) {
                bindService(new Intent(this, PushToTalkService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                if (!isAnnouncement) {
                    service.showAlarmDialog(this);
                }
                service.startAlertSound();
            }
        }
    }

    public void showAnnouncementDialog(final Activity activity) {
        Logger2.debug("addBroadcastView");
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        // The dialog is not cancelable and is not dismissed by outside touches, so only
        // Acknowledge closes it.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_broadcast_alert);
        builder.setMessage(message);

        //Set Acknowledge button
        builder.setPositiveButton(getString(R.string.acknowledge), (dialog, which) -> {
            // Blank values clear the saved announcement so it is not shown again after
            // acknowledging.
            AppUtils.saveAlertDialogId(activity, "");
            AppUtils.saveAlertDialogMsg(activity, "");
            AppUtils.saveAlertDialogTitle(activity, "");

            BroadcastAnnouncementHelper.Companion.stopPlayback();

            acknowledgeAnnouncement(activity);
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    public void acknowledgeAnnouncement(final Activity target) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the network request; each callback
        // releases it.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SubscriptionWakeLock");

        wakeLock.acquire();

        // The device's ANDROID_ID is sent along with the username and announcement id.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        AnnouncementApi.acknowledgeAnnouncement(this, Profile.getUsername(this), announcementId, androidId ,new AnnouncementApi.AnnouncementCallback() {
            @Override
            public void onError() {
                wakeLock.release();
                // Not acknowledged: the dialog comes back, so the user can acknowledge again and
                // onStop saves the announcement for the restore on the next start.
                if (!isDestroyed()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject object) {
                CallUtils.setCustomHeader(getApplicationContext(), "X-frSIP-Announcement", null);
                wakeLock.release();
                // Decrements the stored user counter by one for the acknowledged announcement.
                Profile.setUserCounter(getApplicationContext(), Profile.getUserCounter(getApplicationContext()) - 1);
                if (target != null) {
                    // Finishing triggers onStop while the dialog is dismissed, so the saved fields
                    // are cleared.
                    target.finish();
                }
            }
        });
    }

    @Override
    public void onStop() {

        // A dialog that is still showing means the announcement is unacknowledged, so its id,
        // message and title are saved; otherwise the saved fields are blanked.
        if (dialog != null && dialog.isShowing()) {
            Logger2.info("Saving Dialog");
            AppUtils.saveAlertDialogId(this, announcementId);
            AppUtils.saveAlertDialogMsg(this, message);
            AppUtils.saveAlertDialogTitle(this, title);

            super.onStop();

        } else {
            AppUtils.saveAlertDialogId(this, "");
            AppUtils.saveAlertDialogMsg(this, "");
            AppUtils.saveAlertDialogTitle(this, "");

            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // Only the alarm path bound to the service in onCreate.
        if (!isAnnouncement) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
