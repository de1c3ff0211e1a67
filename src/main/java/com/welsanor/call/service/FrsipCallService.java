package com.welsanor.call.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.welsanor.call.CallManager;
import com.welsanor.call.CoreListeners;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.List;

import unnamed.AppUtils;
import unnamed.CallUtils;
import unnamed.Logger2;

/**
 * Foreground service that lives while there are calls. It places the outgoing calls the call
 * maker hands it (OUTGOING_CALL), brings up the call screen for incoming calls (INCOMING_CALL,
 * AUTO_ANSWER_INCOMING_CALL), keeps the ongoing-call notification up to date, and shows a small
 * overlay that leads back to the call screen while the app is in the background. It stops itself
 * on STOP_SELF or when the last call ends. Call screens bind to it through {@link LocalBinder}.
 * Flavors name their call screen through {@link #getCallScreenActivity()}.
 */
public abstract class FrsipCallService extends Service {

    private static final String PREFIX = "com.welsanor.call.service.FrsipCallService.";
    public static final String ACTION_OUTGOING_CALL = PREFIX + "OUTGOING_CALL";
    public static final String ACTION_INCOMING_CALL = PREFIX + "INCOMING_CALL";
    public static final String ACTION_AUTO_ANSWER_INCOMING_CALL = PREFIX + "AUTO_ANSWER_INCOMING_CALL";
    public static final String ACTION_STOP_SELF = PREFIX + "STOP_SELF";
    public static final String EXTRA_OUTGOING_CALL_NUMBER = PREFIX + "OUTGOING_CALL_NUMBER";
    public static final String EXTRA_INCOMING_CALL_NUMBER = PREFIX + "INCOMING_CALL_NUMBER";
    public static final String EXTRA_IS_VIDEO_CALL = PREFIX + "IS_VIDEO_CALL";
    public static final String EXTRA_DISPLAY_NAME = PREFIX + "DISPLAY_NAME";
    public static final String EXTRA_SERVER = PREFIX + "SERVER";
    public static final String EXTRA_AUTO_ANSWER = PREFIX + "AUTO_ANSWER";

    private static final String CHANNEL_ID = FrsipCallService.class.getName() + ":CALL_CHANNEL_ID";
    private static final int NOTIFICATION_ID = 2;

    private final LocalBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private WindowManager windowManager;
    private View overlayView;
    /** Whether a call screen is in front; the overlay is only shown while none is. */
    private boolean callScreenShown = false;

    private final CoreListeners.CallStateListener callStateListener = new CoreListeners.CallStateListener() {
        @Override
        public void onCallStateChanged2(Call call, Call.State state, String message) {
            refreshCalls();
        }
    };

    public final class LocalBinder extends Binder {
        public FrsipCallService getService() {
            return FrsipCallService.this;
        }
    }

    /**
     * The call screen this service opens; by default the one the application registered with
     * {@link CallManager#init}.
     */
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivity() {
        return CallManager.getInstance().getCallScreenClass();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.call),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        LinphoneManager.addListener(callStateListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the notification goes up before anything else.
        startForeground(NOTIFICATION_ID, buildNotification());
        String action = intent != null ? intent.getAction() : null;
        Logger2.debug("FrsipCallService action %s", action);
        if (ACTION_STOP_SELF.equals(action)) {
            stopService();
        } else if (ACTION_OUTGOING_CALL.equals(action)) {
            placeOutgoingCall(intent);
        } else if (ACTION_INCOMING_CALL.equals(action) || ACTION_AUTO_ANSWER_INCOMING_CALL.equals(action)) {
            boolean autoAnswer = ACTION_AUTO_ANSWER_INCOMING_CALL.equals(action)
                    || intent.getBooleanExtra(EXTRA_AUTO_ANSWER, false);
            Intent screen = callScreenIntent();
            screen.putExtra("com.welsanor.call.FrsipCallScreenActivity.INCOMING", true);
            screen.putExtra(EXTRA_AUTO_ANSWER, autoAnswer);
            startActivity(screen);
        } else if (!hasCalls()) {
            // Started for a call state (ACTION_MAIN) that is already over.
            stopService();
        }
        return START_NOT_STICKY;
    }

    private void placeOutgoingCall(Intent intent) {
        final String number = intent.getStringExtra(EXTRA_OUTGOING_CALL_NUMBER);
        boolean isVideoCall = intent.getBooleanExtra(EXTRA_IS_VIDEO_CALL, false);
        final String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        // No SERVER extra means the profile's own server.
        final String server = intent.getStringExtra(EXTRA_SERVER) != null ? intent.getStringExtra(EXTRA_SERVER) : "";
        LinphoneManager.SipTarget address = new LinphoneManager.SipTarget() {
            @Override
            public String getDisplayedName() {
                return displayName;
            }

            @Override
            public String getServer() {
                return server;
            }

            @Override
            public CharSequence getText() {
                return number;
            }
        };
        if (!LinphoneManager.isInstanceCreated() || !LinphoneManager.getInstance().makeCall(address, isVideoCall)) {
            Logger2.warn("Outgoing call to %s could not be placed", number);
            if (!hasCalls()) {
                stopService();
            }
            return;
        }
        // BACKGROUND only asks for the foreground start, which every start of this service does.
        Intent screen = callScreenIntent();
        screen.putExtra("com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED", isVideoCall);
        startActivity(screen);
        refreshCalls();
    }

    private Intent callScreenIntent() {
        Intent intent = new Intent(this, getCallScreenActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private boolean hasCalls() {
        Core core = LinphoneManager.getCoreSafely();
        return core != null && core.getCallsNb() > 0;
    }

    /** The call in progress: the core's current call, else the latest of its calls; null without calls. */
    public Call getActiveCall() {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return null;
        }
        if (core.getCurrentCall() != null) {
            return core.getCurrentCall();
        }
        List<Call> calls = CallUtils.getCalls(core);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    private Notification buildNotification() {
        Call call = getActiveCall();
        String text = call != null && call.getRemoteAddress() != null
                ? call.getRemoteAddress().getUsername() : getString(R.string.call);
        Intent screen = callScreenIntent();
        screen.putExtra("com.welsanor.call.FrsipCallScreenActivity.CURRENT", true);
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                piFlags | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(AppUtils.getAppName(this))
                .setContentText(text)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Shows the current call (its remote party) in the ongoing notification. */
    public void updateNotification() {
        if (hasCalls()) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The calls changed: updates the notification and the overlay, and stops once none is left. */
    public void refreshCalls() {
        if (!hasCalls()) {
            stopService();
            return;
        }
        updateNotification();
        refreshOverlay();
    }

    public void onCallScreenShown() {
        callScreenShown = true;
        hideOverlay();
    }

    /** A call screen (such as the call list) came to the front. */
    public void onActivityResumed() {
        onCallScreenShown();
    }

    /** Shows the overlay if there are calls and no call screen is in front, else removes it. */
    public void refreshOverlay() {
        if (!callScreenShown && hasCalls()) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * The call screen has left the foreground: the overlay leading back to it goes up.
     * isShowWidget tells whether the call shows video; the overlay names the remote party in
     * either case.
     */
    public void showCallOverlay(boolean isShowWidget) {
        callScreenShown = false;
        Logger2.debug("Call screen in background, video shown: %s", isShowWidget);
        refreshOverlay();
    }

    /** Needs the permission to draw over other apps; without it nothing is shown. */
    private void showOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        Call call = getActiveCall();
        String label = call != null && call.getRemoteAddress() != null
                ? call.getRemoteAddress().getUsername() : getString(R.string.call);
        if (overlayView == null) {
            TextView view = new TextView(this);
            view.setPadding(24, 16, 24, 16);
            view.setBackgroundColor(0xCC000000);
            view.setTextColor(0xFFFFFFFF);
            view.setOnClickListener(v -> {
                Intent screen = callScreenIntent();
                screen.putExtra("com.welsanor.call.FrsipCallScreenActivity.CURRENT", true);
                startActivity(screen);
            });
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            windowManager.addView(view, params);
            overlayView = view;
        }
        ((TextView) overlayView).setText(label);
    }

    public void hideOverlay() {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    private void stopService() {
        hideOverlay();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        LinphoneManager.removeListener(callStateListener);
        hideOverlay();
        super.onDestroy();
    }
}
