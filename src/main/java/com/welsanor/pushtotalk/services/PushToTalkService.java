package com.welsanor.pushtotalk.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import welsanor.com.root.R;

import unnamed.AppUtils;
import unnamed.Logger2;

/**
 * The push-to-talk service. It keeps the state the app tells it (whether the network is up,
 * whether a call is active, so talk does not cut into a call) and raises alarms: the alarm screen
 * (AlarmDummyActivity) binds to it for the alarm dialog and the looping alarm sound. When it is
 * destroyed it tells PushToTalkJobService that the job is done.
 */
public class PushToTalkService extends Service {

    public static final String HAS_ACTIVE_CALL = "com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL";
    public static final String NETWORK_CONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_CONNECTED";
    public static final String NETWORK_DISCONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_DISCONNECTED";
    public static final String PTT_JOB_SERVICE_FINISHED = "com.welsanor.pushtotalk.services.PushToTalkJobService.PTT_JOB_SERVICE_FINISHED";

    public class LocalBinder extends Binder {
        public PushToTalkService getService() {
            return PushToTalkService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    public boolean hasActiveCall = false;
    public boolean networkConnected = true;
    public MediaPlayer alertPlayer;
    public AlertDialog alarmDialog;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            hasActiveCall = intent.getBooleanExtra(HAS_ACTIVE_CALL, hasActiveCall);
            if (NETWORK_CONNECTED.equals(intent.getAction())) {
                networkConnected = true;
            } else if (NETWORK_DISCONNECTED.equals(intent.getAction())) {
                networkConnected = false;
            }
        }
        Logger2.debug("PushToTalkService: network %s, active call %s", networkConnected, hasActiveCall);
        return START_STICKY;
    }

    /**
     * Shows the alarm that is waiting (its title and text are stored by the alert handling) over
     * the alarm screen; acknowledging it stops the sound and closes the screen.
     */
    public void showAlarmDialog(final Activity activity) {
        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(AppUtils.getAlertDialogTitle(this));
        builder.setMessage(AppUtils.getAlertDialogMsg(this));
        builder.setPositiveButton(R.string.acknowledge, (dialog, which) -> {
            stopAlertSound();
            AppUtils.saveAlertDialogId(this, "");
            AppUtils.saveAlertDialogMsg(this, "");
            AppUtils.saveAlertDialogTitle(this, "");
            dialog.dismiss();
            activity.finish();
        });
        alarmDialog = builder.create();
        alarmDialog.show();
    }

    /** Plays the device's alarm sound in a loop until the alarm is acknowledged. */
    public void startAlertSound() {
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            return;
        }
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarm == null) {
            alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            alertPlayer = new MediaPlayer();
            alertPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alertPlayer.setDataSource(this, alarm);
            alertPlayer.setLooping(true);
            alertPlayer.prepare();
            alertPlayer.start();
        } catch (Exception e) {
            Logger2.error(e, "Alarm sound could not be played");
            stopAlertSound();
        }
    }

    public void stopAlertSound() {
        if (alertPlayer != null) {
            try {
                alertPlayer.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopAlertSound();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PTT_JOB_SERVICE_FINISHED));
        super.onDestroy();
    }
}
