/*
 * Runs the long-lived Android service behind a SIP calling app built on the Linphone core: it
 * creates the LinphoneManager, starts the core, keeps a status notification and, depending on
 * push-mode and device settings, holds foreground state. Static helpers start it as a foreground
 * service, a plain service or, when a background start is refused, a scheduled job that onCreate
 * later cancels. Receivers for connectivity, device registration, voicemail, push mode, idle and
 * availability changes act on shared fields such as foregroundService, lastNetworkType and the
 * notification builder. Core callbacks hand incoming calls to the separate call service, turn
 * registration state into notification text and count missed calls. A 45-second check and the
 * app's background callback stop the service once shouldStopSelf holds.
 */
package org.linphone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.call.CallManager;
import com.welsanor.call.CoreListeners;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.network.AppTokenRefresher;
import com.welsanor.frsiplibrary.network.DeviceRegistration;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.pushtotalk.services.PushToTalkJobService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import welsanor.com.root.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Event;
import org.linphone.core.GlobalState;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.mediastream.Version;
import org.linphone.setup.RootLoginActivity;

import unnamed.AppInitializer;
import unnamed.AppUtils;
import unnamed.ApplicationHolder;
import unnamed.CallAnswerer;
import unnamed.CallEventListener;
import unnamed.CallHistoryReporter;
import unnamed.CallUtils;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.MissedCallCounter;
import unnamed.PushRegistrar;
import unnamed.RingtoneUtils;
import unnamed.VoicemailNotifier;

/**
 * Subclasses supply the icons, the activity opened from the notification, their own service class
 * and the call-event config that onCreate passes into LinphoneManager.createInstance.
 */
public abstract class RootService extends Service implements CoreListeners.CompositeListener, SensorEventListener, FrsipApplication.AppStateListener {

    /**
     * Channel id for the ongoing status notification; startLegacyForeground creates a channel with
     * this id on Android O and later before posting to it.
     */
    public static final String CALL_NOTIF_CHANNEL_ID = RootService.class.getName() + ":CALL_NOTIF_CHANNEL_ID";
    /**
     * Action that makes onStartCommand drop foreground state and stop the service before any
     * connectivity or registration work runs.
     */
    public static final String STOP_SELF_ACTION = RootService.class.getPackage().toString() + ".RootService.STOP_SELF";
    public static final String PUSH_RECEIVED_ACTION = RootService.class.getPackage().toString() + ".RootService.PUSH_RECEIVED";
    /**
     * Key under which startServiceCompat and startServiceWithForegroundFlag store the caller
     * intent's whole extras bundle; onStartCommand looks for EXTRA_SIP_ACCOUNT inside that bundle,
     * not among the top-level extras.
     */
    public static final String EXTRA_KEY_BUNDLE = RootService.class.getPackage().toString()+".RootService.EXTRA_KEY_BUNDLE";
    public static final String EXTRA_SIP_ACCOUNT = RootService.class.getPackage().toString()+".RootService.EXTRA_SIP_ACCOUNT";
    /**
     * When true in the start intent, onStartCommand on Android O and later immediately calls
     * startForeground with a minimal notification on the channel from createServiceChannel.
     */
    public static final String IS_UMENG_EXTRA = RootService.class.getPackage().toString()+".RootService.IS_UMENG";

    /**
     * Returned from onBind so in-process clients reach this instance through
     * LocalBinder.getService.
     */
    public final IBinder binder = new LocalBinder();
    public ApplicationHolder application;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Built with the no-argument Handler constructor while the service object is constructed, so
     * it binds to the constructing thread's looper, the main thread for a service.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Starts at -1, which matches no ConnectivityManager network type, so the first connected
     * check in checkNetworkConnectivity always counts as a network change.
     */
    public int lastNetworkType = -1;
    /**
     * Starts true, so onCreate posts its delayed setServiceReady runnable only if something set
     * this false before onCreate ran.
     */
    public boolean serviceReady = true;
    public PendingIntent pendingIntent;
    /**
     * notificationType and notificationMessageId keep the arguments of the last showNotification
     * call, recorded even while not foreground, so PushModeReceiver can repost the latest status
     * when foreground mode is switched on.
     */
    public int notificationType;
    public int notificationMessageId;

    /**
     * Periodic stop check created in onCreate; onStartCommand removes and reposts it, so each
     * start restarts the 45-second wait.
     */
    public Runnable stopCheckRunnable;

    /**
     * True while the service keeps an ongoing foreground notification; shouldStopSelf never allows
     * stopping while it is set.
     */
    public boolean foregroundService = false;

    /**
     * Parameter types used to look up startForeground(int, Notification) by reflection in
     * onCreate.
     */
    public static final Class<?> [] startForegroundParamTypes = new Class[] {int.class, Notification.class};

    public Method startForegroundMethod;

    public static final Class<?>[] stopForegroundParamTypes = new Class[] {
            boolean.class
    };

    /**
     * Looked up in onCreate on versions not below ECLAIR; when non-null, stopForegroundCompat
     * calls it instead of cancelling the notification directly.
     */
    public Method stopForegroundMethod;

    public static final Class<?>[] booleanParamTypes = new Class[] {
        boolean.class
    };

    /**
     * Looked up only on versions below ECLAIR; stopForegroundCompat calls it with false after
     * cancelling the notification.
     */
    public Method setForegroundMethod;
    /**
     * Partial wake lock held for the service's whole life on one device manufacturer when in
     * foreground mode; onDestroy releases it.
     */
    public PowerManager.WakeLock wakeLock;

    public NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    public BroadcastReceiver dozeReceiver;
    /**
     * While false, onRegistrationDetail subscribes call DND after a successful registration even
     * outside foreground mode.
     */
    public boolean eventsSubscribed = false;
    public RegisterDeviceReceiver registerDeviceReceiver  = new RegisterDeviceReceiver();
    public VoicemailReceiver voicemailReceiver  = new VoicemailReceiver();
    public PushModeReceiver pushModeReceiver  = new PushModeReceiver();

    public Event lastEvent = null;
    public Event currentEvent = null;
    /**
     * Runs only stopCheckRunnable, so removeCallbacks on it clears the stop check without touching
     * work posted on mainHandler.
     */
    public Handler callbackHandler = new Handler();
    public Class<? extends Activity> activityClass;

    /**
     * Invokes the reflected method on this service; an exception thrown inside the method or an
     * access failure is logged as a warning and swallowed, so callers never see an error.
     */
    public void invokeMethod(Method method, Object[] methodArgs) {
        try {
            method.invoke(this, methodArgs);
        } catch (InvocationTargetException e) {
            Logger2.warn(e, "Unable to invoke method");
        } catch (IllegalAccessException e) {
            Logger2.warn(e, "Unable to invoke method");
        }
    }

    /**
     * Always returns null; noop hands back this value.
     */
    public static final ServiceHandle emptyHandle() {
        return null;
    }

    /**
     * Binder for same-process binding that hands back the live service instance itself.
     */
    public class LocalBinder extends Binder {
        public RootService getService() {
            return RootService.this;
        }
    }

    /**
     * Marker type with no members; the only value produced for it in this class is the null from
     * emptyHandle.
     */
    public interface ServiceHandle {

    }

    /**
     * getMainActivityClass is called here, before any subclass field initializers have run, so an
     * override must return a constant and must not read subclass instance fields.
     */
    public RootService() {
        super();
        activityClass = getMainActivityClass();
    }

    public abstract CallEventListener getLinphoneConfig();
    public abstract int getIdleIcon();
    public abstract int getActiveIcon();
    public abstract int getDefaultIcon();
    public abstract Class<? extends RootService> getServiceClass();
    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    /**
     * Registered in onCreate for CONNECTIVITY_ACTION; every connectivity broadcast reruns the
     * whole reachability update.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkConnectivity();
        }
    }

    /**
     * On the local device-registration status broadcast, unless the device forces a foreground
     * service, it leaves foreground mode; the notification is removed only when there is no core
     * or the core holds no calls, so an ongoing call keeps it.
     */
    public class RegisterDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {
                if (!DeviceFeatures.isForegroundServiceForced(context)) {
                    foregroundService = false;
                    Core lc = LinphoneManager.getCoreSafely();
                    if (lc == null || CallUtils.getCalls(lc).size() == 0) {
                        stopForegroundNotif();
                    }
                }
            }
        }
    }

    /**
     * The new voicemail count arrives as a string extra; a missing or non-numeric value makes
     * parseInt throw. The parsed count feeds both the unread badge and the voicemail notification,
     * which uses the idle icon.
     */
    public class VoicemailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.call.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST")) {
                String action = intent.getStringExtra("com.welsanor.call.LinphoneManager.NEW_VOICEMAIL_COUNT");
                int newMessages = Integer.parseInt(action);
                getApplicationHolder(RootService.this).showUnreadBadge(newMessages);
                VoicemailNotifier.update(RootService.this, (RootApplication) getApplication(), getIdleIcon(), newMessages);
            }
        }
    }

    /**
     * FLAG_PUSH_MODE false turns foreground mode on and reposts the last recorded status through
     * showNotification; true leaves foreground mode. A missing flag reads as false, so it selects
     * foreground.
     */
    public class PushModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.frsiplibrary.setting.PUSH_MODE_CHANGE_BROADCAST")) {
                boolean pushMode = intent.getBooleanExtra("FLAG_PUSH_MODE", false);
                if (!pushMode) {
                    foregroundService = true;
                    startLegacyForeground();
                    updateNotification(RootService.this, getNotificationType(RootService.this),getNotificationMessageId(RootService.this));
                } else {
                    foregroundService = false;
                    stopForegroundNotif();
                }
            }
        }
    }

    /**
     * Foreground is chosen only when not disabled for the device, and then outside push mode or
     * when forced. Example: push mode on and not forced gives false; push mode off and not
     * disabled gives true; disabled gives false in every case.
     */
    public static boolean shouldBeForeground(Context context) {
        boolean res = !DeviceFeatures.isForegroundServiceDisabled(context)
                && (!AppUtils.isPushMode(context) || DeviceFeatures.isForegroundServiceForced(context));
        Logger2.debug("shouldBeForegroundService: " + res);
        return res;
    }

    /**
     *
     * @param context - ApplicationContext is enough
     * @param serviceClass - class of the service that is to be run
     */
    public static void startServiceOrJob(Context context, Class<? extends RootService> serviceClass, Class<? extends RootJobService> jobServiceClass) {
        // Passes a null intent, so the service starts with plain ACTION_MAIN and no extras bundle.
        startServiceCompat(context, null, serviceClass, jobServiceClass);
    }

    /**
     * Before Android O this is a plain start; on O and later it is a foreground start when
     * shouldBeForeground holds, otherwise a plain start. The caller intent's action is copied and
     * its extras are wrapped under EXTRA_KEY_BUNDLE.
     */
    public static void startServiceCompat(Context context, Intent intentExtra, Class<? extends RootService> serviceClass, Class<? extends RootJobService> jobServiceClass) {
        boolean shouldBeForegroundService = shouldBeForeground(context);
        boolean isNewOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, serviceClass);
        if (intentExtra != null) {
            Bundle extras = intentExtra.getExtras();
            intent.setAction(intentExtra.getAction());
            intent.putExtra(EXTRA_KEY_BUNDLE,extras);
        }
        if (shouldBeForegroundService && isNewOreo) {
            Logger2.debug("startForegroundService --- 1");
            // A foreground-started service must call startForeground soon after starting; onCreate
            // does this through startLegacyForeground when shouldBeForeground still holds there.
            ContextCompat.startForegroundService(context, intent);
        } else if (isNewOreo){
            Logger2.debug("trying to run service on Oreo devices - 2");
            try {
                Logger2.debug("trying to run service");
                context.startService(intent);
            } catch (IllegalStateException e) {
                Logger2.debug("in background. schedule a job"+e.toString());
                ComponentName componentName = new ComponentName(context, jobServiceClass);
                final JobInfo.Builder jobBuilder = new JobInfo.Builder(999, componentName);
                jobBuilder.setOverrideDeadline(300 * 1000);
                jobBuilder.setPersisted(true);
                jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(jobBuilder.build());
            }
        } else {
            Logger2.debug("trying to run service not oreo");
            context.startService(intent);
        }
    }

    /**
     * Uses the caller's foreground choice rather than shouldBeForeground and checks no version;
     * ContextCompat falls back to a plain start before Android O. IS_UMENG_EXTRA is always set, so
     * onStartCommand on O and later promotes the service with its own minimal notification.
     */
    public static void startServiceWithForegroundFlag(Context context, Intent intentExtra,
                                                      Class<? extends RootService> serviceClass,
                                                      Boolean shouldBeForegroundService) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, serviceClass);
        intent.putExtra(IS_UMENG_EXTRA, true);
        if (intentExtra != null) {
            Bundle extras = intentExtra.getExtras();
            intent.setAction(intentExtra.getAction());
            intent.putExtra(EXTRA_KEY_BUNDLE,extras);
        }
        if (shouldBeForegroundService) {
            Logger2.debug("trying to run service on Oreo devices - 3");
            ContextCompat.startForegroundService(context, intent);
        } else {
            Logger2.debug("trying to run service not oreo - 3");
            context.startService(intent);
        }
    }


    /**
     * Stopping is allowed only outside foreground mode with no calls; because hasActiveCalls
     * reports true without a core, a missing core also keeps the service running.
     */
    public boolean shouldStopSelf() {
        return !foregroundService && !hasActiveCalls();
    }

    /**
     * A null core counts as having calls, keeping the service alive while the core is not yet
     * created or already destroyed.
     */
    public final boolean hasActiveCalls() {
        Core lc = LinphoneManager.getCoreSafely();
        if (lc == null) return true;
        return CallUtils.getCalls(lc).size() > 0;
    }

    @Override
    public void onBackground() {
        // Called by the application when it goes to the background; in foreground mode or with
        // calls the service stays.
        if (shouldStopSelf()) {
            Logger2.debug("Stopping call service. " + "App in background, no calls and not foreground service");
            stopSelf();
        }
    }

    @Override
    public void onForeground() {

    }

    /**
     * Reads the active network, pushes reachability into the core, then notifies messaging, the
     * application and the push-to-talk service. Only CONNECTED takes the connected path; states
     * that are neither DISCONNECTED nor CONNECTED, such as CONNECTING, do nothing at all.
     */
    public void checkNetworkConnectivity() {
        Core lc = LinphoneManager.getCoreSafely();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        Intent intent = new Intent(this, PushToTalkService.class);
        if (netInfo != null && netInfo.getState() != NetworkInfo.State.DISCONNECTED) {
            if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                if (LinphoneManager.isInstanceCreated()) {
                    LinphoneManager.getInstance().updateTunnel(netInfo);
                }
                int newNetworkType = netInfo.getType();

                // On a type change the core is first told the network is unreachable and then,
                // below, reachable. Example: Wi-Fi (type 1) to mobile (type 0) gives false then
                // true; reconnecting on Wi-Fi after Wi-Fi gives only true.
                if (newNetworkType != lastNetworkType) {
                    Logger2.info("Connectivity has changed.");
                    if (lc != null) {
                        LinphoneManager.onCoreStateChanged(lc, false);
                    }
                }

                if (lc != null) {
                    Logger2.debug("Setting network reachable to true");
                    LinphoneManager.onCoreStateChanged(lc, true);
                }

                // Updated only on the connected path, so a disconnect keeps the previous type and
                // reconnecting on that same type skips the false step.
                lastNetworkType = newNetworkType;
                // The messaging service is started again only when messaging is enabled, requests
                // are queued and no model is loaded; all three must hold.
                if (AppUtils.isMessagingEnabled(this) && !Messaging.getInstance().getRequestQueue().getPendingRequests().isEmpty() && Messaging.getInstance().getModel() == null) {
                    ((RootApplication) getApplication()).startMessagingService2();
                }
                ((RootApplication) getApplication()).onNetworkConnected();
                // The push-to-talk service receives the change as an action plus the current
                // active-call flag from CallManager.
                if (DeviceFeatures.isPushToTalkEnabled(this)) {
                    intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCallOrGsm(this));
                    intent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_CONNECTED");
                    startService(intent);
                }
            }
        } else {
            // A null netInfo or a DISCONNECTED state lands here; the core is marked unreachable
            // but lastNetworkType is left as it was.
            Logger2.info("No connectivity: setting network unreachable");
            if (lc != null) {
                LinphoneManager.onCoreStateChanged(lc, false);
            }
            if (DeviceFeatures.isPushToTalkEnabled(this)) {
                intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCallOrGsm(this));
                intent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_DISCONNECTED");
                startService(intent);
            }
        }

    }

    /**
     * These static helpers, through updateNotification, forward straight to instance members for
     * callers holding a RootService reference.
     */
    public static void callStopForegroundNotif(RootService rootService){
        rootService.stopForegroundNotif();
    }

    public static void callStartLegacyForeground(RootService rootService) {
        rootService.startLegacyForeground();
    }

    public static int getNotificationType(RootService rootService) {
        return rootService.notificationType;
    }

    public static int getNotificationMessageId(RootService rootService) {
        return rootService.notificationMessageId;
    }

    public static void updateNotification(RootService rootService, int notificationType, int notificationMessageId) {
        rootService.showNotification(notificationType, notificationMessageId);
    }


    /**
     * Switches the SIP domain on availability broadcasts: true, which is also the default when the
     * extra is missing, picks the primary host and false the backup host. Registered only when a
     * backup host is configured.
     */
    public final BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_AVAILABILITY_UPDATE")) {
                boolean availability = intent.getBooleanExtra("EXTRA_AVAILABILITY", true);
                switchDomain(availability ? Profile.getHost(RootService.this) : Profile.getBackupHost(RootService.this));
            }
        }
    };

    /**
     * Hands an incoming call to the separate call service with the caller's username, answering it
     * here first when auto-answer is set in preferences or requested by the remote side. Missing
     * microphone permission on Android R and later is only logged; the call still goes to the call
     * service.
     */
    public void onIncomingCall(final Call call) {
        Logger2.debug("Incoming call received. Starting call activity..");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Logger2.error("Root Service WARNING: Incoming call cannot be handled, microphone permission not granted");
            }
        }

        Intent serviceIntent = new Intent(this, CallManager.getInstance().getCallServiceClass());
        serviceIntent.setAction("com.welsanor.call.service.FrsipCallService.INCOMING_CALL");
        // The device-level auto-answer feature only changes the action sent to the call service;
        // it is independent of the preference and header checks below.
        if (DeviceFeatures.isAutoAnswerEnabled(this)) {
            serviceIntent.setAction("com.welsanor.call.service.FrsipCallService.AUTO_ANSWER_INCOMING_CALL");
        }
        serviceIntent.putExtra(
                "com.welsanor.call.service.FrsipCallService.INCOMING_CALL_NUMBER",call.getRemoteAddress().getUsername());

        // The remote side counts as requesting auto-answer only when its Call-Info header is
        // exactly "<answer-after=0>"; any other value, a missing header or missing remote params
        // leave this false.
        boolean askedToAutoAnswer = false;
        if (call.getRemoteParams() != null && call.getRemoteParams().getCustomHeader("Call-Info") != null)
            askedToAutoAnswer = call.getRemoteParams().getCustomHeader("Call-Info").equals("<answer-after=0>");

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The auto answer preference reads as false when it has never been set.
        boolean autoAnswer = defaultPreferences.getBoolean(getString(R.string.pref_auto_answer), false);

        Logger2.debug("shouldAutoAnswer: %s", autoAnswer);
        Logger2.debug("askedToAutoanswer: %s", askedToAutoAnswer);

        if (autoAnswer || askedToAutoAnswer) {
            // For a conference ghost the call's video setting is made to match the remote offer
            // before answering.
            boolean conferenceGhost = CallManager.isConferenceGhost(this);
            boolean isVideoCall = call.getRemoteParams() != null && call.getRemoteParams().isVideoEnabled();

            if (conferenceGhost) {
                CallUtils.setCallVideo(call, isVideoCall);
            }

            // Audio calls are answered here directly (after the GSM call check), their sound going
            // to the first route available: wired headset, Bluetooth, earpiece. Video calls are flagged for the call service and accepted later on the
            // main thread.
            if (!isVideoCall) {
                CallManager.callAfterGsmCheck(this, call, null);
                CallAnswerer.Companion answerer = CallAnswerer.Companion;
                if (answerer.isWiredHeadsetOn()) {
                    answerer.routeToHeadset(call, true);
                } else if (answerer.isBluetoothOn()) {
                    answerer.routeToBluetooth(call,true);
                } else {
                    answerer.routeToEarpiece(call,true);
                }
            } else {
                // Tells the call service this call is being auto-answered; acceptance itself is
                // posted to the main thread through mainHandler.
                serviceIntent.putExtra("com.welsanor.call.service.FrsipCallService.AUTO_ANSWER", true);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinphoneManager.getInstance().acceptVideoCall();
                    }
                });
            }
        }

        // On Android O and later the call service is started as a foreground service, so it must
        // call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger2.debug("startForegroundService --- 2");
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Asks the core to re-register only when registration is neither Ok nor in progress, so
     * repeated starts leave a working or pending registration alone; nothing happens without a
     * core.
     */
    public final void refreshRegistration() {
        if (LinphoneManager.getInstance().getRegistrationState() != RegistrationState.Ok
                && LinphoneManager.getInstance().getRegistrationState() != RegistrationState.Progress) {
            Core lc = LinphoneManager.getCoreSafely();
            if (lc != null) {
                lc.refreshRegisters();
            }
        }
    }

    /**
     * Loads the last login server version into static fields of the login activity and derives the
     * "at least 3.0" and "at least 3.2" flags from it.
     */
    public void initVersions() {
        // get server-version
        RootLoginActivity.lastLoginServerVersion = AppUtils.getLastLoginServerVersion(this);
        RootLoginActivity.isServerVersionAtLeast30 = AppUtils.isVersionAtLeast(RootLoginActivity.lastLoginServerVersion, "3.0");
        RootLoginActivity.isServerVersionAtLeast32 = AppUtils.isVersionAtLeast(RootLoginActivity.lastLoginServerVersion, "3.2");
    }

    @Override
    public void onCallMediaChanged(final Call call, boolean encrypted, String authenticationToken) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Records both arguments, then, only in foreground mode, posts notification 1. id picks the
     * icon through getIconForState; resourceType is a string resource whose optional %s is filled
     * from the default account's identity. Example: "mobile-12@d" contains "mobile", "-" is at 6
     * and "@" at 9, so "-12" is removed and %s becomes "mobile@d".
     */
    public final synchronized void showNotification(int id, int resourceType) {
        notificationType = id;
        notificationMessageId = resourceType;
        if (!foregroundService)
            return;

        String message = getString(resourceType);
        Core lc = LinphoneManager.getCore();
        // Formatting is skipped without a core; with no default proxy config the identity is the
        // empty string, so the placeholder is filled with nothing.
        if (message.contains("%s") && lc != null) {
            ProxyConfig proxyConfig = lc.getDefaultProxyConfig();
            String proxyConfigHost = proxyConfig != null ? proxyConfig.getIdentityAddress().asString() : "";
            if(proxyConfigHost.contains("mobile")) {
                int start = proxyConfigHost.indexOf("-");
                int end = proxyConfigHost.indexOf("@");

                // Trims only when a "-" comes before the first "@"; otherwise the identity is kept
                // as it is.
                if (start >= 0 && end > start) {
                    String intermediateString = proxyConfigHost.substring(start, end);
                    proxyConfigHost = proxyConfigHost.replaceFirst(intermediateString, "");
                }
            } else {
                proxyConfigHost = proxyConfigHost.replaceFirst(proxyConfigHost, "");
            }
            message = String.format(message, proxyConfigHost);
        }
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setSmallIcon(getIconForState(id));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentText(message);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notifyNotification(1, notificationBuilder.build());
    }

    /**
     * Maps the ids used by showNotification: 0 gives the idle icon (registered), 1 the active icon
     * (registration in progress), 2 and any other value the default icon.
     */
    public int getIconForState(int state) {
        switch (state) {
            case 0:
                return getIdleIcon();
            case 1:
                return getActiveIcon();
            case 2:
            default:
                return getDefaultIcon();
        }
    }

    /**
     * Synchronized on the same monitor as showNotification and createServiceChannel, so posts from
     * different threads run one at a time.
     */
    public final synchronized void notifyNotification(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }

    /**
     * Posts notification 1 with the idle icon and the app name, then promotes the service to
     * foreground with it. notificationBuilder and pendingIntent must already exist; onCreate sets
     * them before its first call here.
     */
    public final void startLegacyForeground() {
        Logger2.debug("startOldForegroundService");
        notificationBuilder.setContentTitle(AppUtils.getAppName(this));
        notificationBuilder.setSmallIcon(getIconForState(0));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // The builder targets CALL_NOTIF_CHANNEL_ID, so on O and later that channel must exist
        // before posting; creating an existing channel again with the same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CALL_NOTIF_CHANNEL_ID,
                    "RootService.CALL_NOTIF_CHANNEL_ID",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notifyNotification(1, notificationBuilder.build());

        // On Android Q and later the three-argument startForeground with
        // FOREGROUND_SERVICE_TYPE_MANIFEST uses every type declared in the manifest; if it throws,
        // the two-argument form is tried, and a second failure is only logged, leaving the service
        // out of foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                Logger2.debug("ForegroundService Started");
            } catch (Exception e) {
                try {
                    startForeground(1, notificationBuilder.build());
                    Logger2.debug("ForegroundService Failed");
                    Logger2.error(e);
                } catch (Exception e2) {
                    Logger2.error(String.valueOf(e2.getMessage()));
                    e2.printStackTrace();
                }
            }
        } else {
            try {
                startForeground(1, notificationBuilder.build());
            } catch (Exception e2) {
                Logger2.error(String.valueOf(e2.getMessage()));
                e2.printStackTrace();
            }
        }
    }

    /**
     * With the reflected stopForeground it calls stopForeground(true), which also removes the
     * notification; otherwise it cancels notification id directly and, if found, calls
     * setForeground(false).
     */
    public void stopForegroundCompat(int id) {
        if (stopForegroundMethod != null) {
            trueArgs[0] = true;
            invokeMethod(stopForegroundMethod, trueArgs);
        } else {
            notificationManager.cancel(id);

            if (setForegroundMethod != null) {
                falseArgs[0] = false;
                invokeMethod(setForegroundMethod, falseArgs);
            }
        }
    }

    /**
     * One-element argument arrays shared by stopForegroundCompat calls; their contents are
     * overwritten before each use.
     */
    public final Object[] falseArgs = new Object[1];
    public final Object[] foregroundArgs = new Object[2];
    public final Object[] trueArgs = new Object[1];

    /**
     * Targets notification id 1, the id every status post in this class uses.
     */
    public final void stopForegroundNotif() {
        Logger2.debug("stopForegroundNotif");
        stopForegroundCompat(1);
    }

    @Override
    public Ringtone getRingtone() {
        return RingtoneUtils.getRingtone(this, LinphoneManager.getInstance().getRingType());
    }

    /**
     * When the core reaches On, shows the "started" text with the default icon (state 2).
     */
    @Override
    public void onGlobalStateChanged2(final GlobalState state, String message) {
        if (state == GlobalState.On) {
            showNotification(2, R.string.notification_started);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noop();
                }
            }, 50);
        }
    }

    /**
     * Maps registration to notification status, only with a core and auto-start enabled. Success
     * needs both this event and the default proxy config to be Ok; Failed or Cleared shows the
     * failure text only when the default proxy config is missing or not Ok, so an event from
     * another account cannot hide a working default.
     */
    @Override
    public void onRegistrationDetail(ProxyConfig cfg, RegistrationState cstate, String message) {
        Core lc = LinphoneManager.getCore();
        if (lc != null && AppUtils.isAutoStartEnabled(getApplicationContext())) {
            if (cstate == RegistrationState.Ok && lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().getState() == RegistrationState.Ok) {
                showNotification(0, R.string.notification_registered);
                // In foreground mode call DND is subscribed on every successful registration;
                // otherwise only while eventsSubscribed is false.
                if (foregroundService || !eventsSubscribed) {
                    // Subscribing to received new notifications
                    Logger2.debug("Subscribing events via onRegistrationStateChanged");
                    ((RootApplication)getApplication()).subscribeCallDnd();
                }

                // Call parking subscriptions are renewed after each successful registration when
                // the feature is enabled.
                if (AppUtils.isCallParkingEnabled(getApplication())) {
                    Logger2.debug("CallParking subscribing after Sip onRegistrationStateChanged");
                    CallParkingManager.getInstance((RootApplication)getApplication()).subscribeToAllCallParking(true);
                }
            }
            if ((cstate == RegistrationState.Failed || cstate == RegistrationState.Cleared) && (LinphoneManager.getCore().getDefaultProxyConfig() == null
                    || LinphoneManager.getCore().getDefaultProxyConfig().getState() != RegistrationState.Ok)) {
                showNotification(2, R.string.notification_register_failure);
            }
            // None uses the default icon (2) like Failed, while Progress uses the active icon (1).
            if (cstate == RegistrationState.None) {
                showNotification(2, R.string.notification_register_none);
            }
            if (cstate == RegistrationState.Progress) {
                showNotification(1, R.string.notification_register_progress);
            }
        }
    }

    /**
     * Incoming calls go to onIncomingCall, call starts and ends clear the unread badge, the
     * notification is refreshed in foreground mode, the service may stop after the last call, and
     * ended incoming calls logged as missed are counted and reported. Nothing runs without a core.
     */
    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        final Call callf = call;
        Logger2.debug("call state = " + state);
        Core lc;
        lc = LinphoneManager.getCoreSafely();
        if (lc == null) return;

        if (state == Call.State.IncomingReceived) {
            onIncomingCall(call);
        }

        // An outgoing start, an active call or an ended call clears the unread badge held by the
        // application.
        if (CallManager.isOutgoingStarting(call) || CallManager.isCallActive(call)
                || CallManager.isCallEnded(call)) {
            application.clearUnreadBadge();
        }

        // After End, Error or StreamsRunning with calls still in the core, the registration status
        // is reposted in foreground mode.
        if (state == Call.State.End || state == Call.State.Error || state == Call.State.StreamsRunning) {
            if (getActiveCalls(lc).size() > 0 && foregroundService) {
                onRegistrationDetail(lc.getDefaultProxyConfig(), LinphoneManager.getInstance().getRegistrationState(), "");
            }
        }

        if (foregroundService) {
            onRegistrationDetail(lc.getDefaultProxyConfig(), LinphoneManager.getInstance().getRegistrationState(), "");
        }
        // Stops only when not foreground, the ended call leaves no core calls and AppUtils reports
        // the activity created.
        if (!foregroundService && CallManager.isCallEnded(call) && !CallManager.hasCoreCalls() && AppUtils.isActivityCreated()) {
            // Stop the service if the app is in background, the call has ended and this is not a foreground service.
            Logger2.debug("Stopping call service after call since app is in background and we don't use foreground service");
            stopSelf();
        }

        boolean tempStatus = false;
        // End and Error are handled alike as terminal states for missed-call reporting and
        // stopping the call service.
        if (state == Call.State.Error || state == Call.State.End) {
            tempStatus = true;
        }
        int activeCallCount = CallUtils.getCalls(lc).size();

        if (tempStatus == true && callf != null) {
            // Only incoming calls whose call log status is Missed are counted and reported, with
            // the call id and the display name derived from the From address; any other ended call
            // only stops the call service.
            if ((callf.getCallLog().getDir() == Call.Dir.Incoming) && (callf.getCallLog().getStatus() == Call.Status.Missed)) {
                MissedCallCounter.INSTANCE.incrementMissedCallCount(this);
                CallHistoryReporter.reportMissedCall(this, ((FrsipApplication) getApplication()).getCurrentUser(),
                        ((FrsipApplication) getApplication()).getServerAddress(), callf.getCallLog().getCallId(),
                        CallManager.getDisplayName((FrsipApplication) getApplication(), callf.getCallLog().getFromAddress()));
            }
            stopCallService();
        }
    }

    /**
     * Sends STOP_SELF only when the call service is running, because startService on a stopped
     * service would create a new instance just to stop it.
     */
    private void stopCallService() {
        if (isCallServiceRunning()) {
            Intent intent = new Intent(this, CallManager.getInstance().getCallServiceClass());
            intent.setAction("com.welsanor.call.service.FrsipCallService.STOP_SELF");
            startService(intent);
        }
    }

    /**
     * Scans the running services for the call service's class name and returns true on the first
     * match.
     */
    public final boolean isCallServiceRunning() {
        // TODO: use other method because this method depends on deprecated functions
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CallManager.getInstance().getCallServiceClass().getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to CallUtils.getCalls, the same list hasActiveCalls and shouldStopSelf count.
     */
    public final List<Call> getActiveCalls(Core lc) {
        return CallUtils.getCalls(lc);
    }

    @Override
    public void onStreamReady() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                noop();
            }
        });
    }

    /**
     * Fills the prepared player with the ringtone source for the current ring type, passing
     * whether the manager has active calls.
     */
    @Override
    public void onMediaPlayerPrepared(MediaPlayer mMediaPlayer) {
        RingtoneUtils.setRingtoneDataSource(this, mMediaPlayer, LinphoneManager.getInstance().getRingType(),
                LinphoneManager.getInstance().hasActiveCalls());
    }

    public static ServiceHandle noop() {
        return RootService.emptyHandle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters: the notification objects are built before anything can post, foreground mode
     * is decided, the core manager is created and started, then receivers, the stop check and
     * optional services follow. startLegacyForeground needs the builder and pendingIntent, and
     * every LinphoneManager.getInstance call needs createInstance first.
     */
    @Override
    public void onCreate() {
        Logger2.debug("in onCreate()");

        // If the device supports FCM, retrieve the token irrespective of whether we will use
        // foreground service or not
        if (AppUtils.isAutoStartEnabled(this) && AppUtils.isFourPointZeroServer(this)
                && FirebaseHelper.isFcmSupported(this)
                && DeviceRegistration.getRegistrationStatus(this) != 1) {
            Logger2.debug("App has FCM support. Fetching FCM token and sending it to backend.");
            FirebaseHelper.fetchPushToken(this, true, null);
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, CALL_NOTIF_CHANNEL_ID);
        Intent notifIntent = new Intent(this, activityClass);
        // Request code 99 keeps this PendingIntent apart from ones for the same intent with other
        // codes; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        pendingIntent = PendingIntent.getActivity(this, 99, notifIntent,
                AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Decided once here; afterwards it changes only through the push-mode and
        // device-registration receivers and setForegroundService.
        foregroundService = shouldBeForeground(this);
        if (foregroundService) {
            Logger2.debug("WILL START FOREGROUND");
            startLegacyForeground();
        } else {
            Logger2.debug(!AppUtils.isFourPointZeroServer(this) + " || " + !((RootApplication) getApplication()).isFcmEnabled() + " || " +
                    DeviceFeatures.isPushToTalkEnabled(this) + " || " + DeviceFeatures.requiresForegroundService(this));
        }
        AppInitializer.initialize(this);

        Logger2.info(" ==== Phone information dump ====");
        logDeviceInfo();
        logVersion();

        Logger2.debug("in onCreate()2");

        // Set before the core is created and started, since onCallStateChanged2 calls
        // application.clearUnreadBadge.
        application = (RootApplication) getApplication();

        LinphoneManager.createInstance((FrsipApplication) getApplication(),
                this, getLinphoneConfig());
        LinphoneManager.getInstance().setPushToTalkEnabled(DeviceFeatures.isPushToTalkEnabled(RootService.this));
        LinphoneManager.getInstance().setHealthCareFeature(DeviceFeatures.isHealthCareSupported());
        initVersions();

        // Below ECLAIR only setForeground is looked up; otherwise startForeground and
        // stopForeground are looked up with the parameter arrays declared above. getMethod finds
        // public methods only, which both are on Service.
        if (Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)) {
            try {
                setForegroundMethod = getClass().getMethod("setForeground", booleanParamTypes);
            } catch (NoSuchMethodException e) {
                Logger2.error(e,"Couldn't find foreground method");
            }
        } else {
            try {
                startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
                stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
            } catch (NoSuchMethodException e) {
                Logger2.error(e,"Couldn't find startGoreground or stopForeground");
            }
        }


        Logger2.debug("in onCreate()4");

        if (!serviceReady) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    RootService.setServiceReady(RootService.this, true);
                }
            };
            mainHandler.postDelayed(r, 5000);
        }
        Logger2.debug("in onCreate()5");

        Logger2.debug("in onCreate()6");

        Logger2.debug("In service ready");
        // onServiceReady is signalled before startCore; a startCore failure of any kind only shows
        // an error toast and onCreate carries on.
        LinphoneManager.getInstance().onServiceReady();
        try {
            LinphoneManager.getInstance().startCore();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        AppTokenRefresher.refreshAppToken(this, null, null);
        // LocalBroadcastManager receivers see only broadcasts sent in-process through the same
        // manager; onDestroy unregisters all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(registerDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(voicemailReceiver,
                new IntentFilter("com.welsanor.call.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST"));

        LocalBroadcastManager.getInstance(this).registerReceiver(pushModeReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.setting.PUSH_MODE_CHANGE_BROADCAST"));

        // Both deep and light idle changes go to DozeReceiver; the light idle action is given as a
        // raw string.
        dozeReceiver = new DozeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
        this.registerReceiver(dozeReceiver, filter);

        registerReceiver(networkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        registerAvailabilityReceiver();

        if (DeviceFeatures.isPushRegistrarSupported()) {
            PushRegistrar.instance.register(this, null);
        }

        // If starting the push-to-talk service throws, a job with id 997 and a 300-second deadline
        // on any network is scheduled on Android M and later; below M nothing replaces the failed
        // start.
        if (DeviceFeatures.isPushToTalkEnabled(this)) {
            Intent i = new Intent(this, PushToTalkService.class);
            i.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCallOrGsm(this));
            try {
                startService(i);
            } catch (Exception e) {
                Logger2.error("Starting PushToTalk Service Failed. Using Job Scheduler.");
                ComponentName componentName = new ComponentName(this, PushToTalkJobService.class);
                final JobInfo.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = new JobInfo.Builder(997, componentName);
                    builder.setOverrideDeadline(300 * 1000);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    JobScheduler jobScheduler = getSystemService(JobScheduler.class);
                    jobScheduler.schedule(builder.build());
                }
            }
        }

        // Every 45 seconds: stop when shouldStopSelf holds and AppUtils reports the activity
        // created, otherwise re-post itself for another 45 seconds. It keeps running until
        // onDestroy removes it.
        stopCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (shouldStopSelf() && AppUtils.isActivityCreated()) {
                    Logger2.debug("App in background. Will stop service");
                    stopSelf();
                } else {
                    Logger2.debug("App in foreground. Will reschedule checking in 45000ms");
                    getCallbackHandler(RootService.this).postDelayed(this, 45000L);
                }
            }
        };

        callbackHandler.postDelayed(stopCheckRunnable, 45000L);
        ((FrsipApplication) getApplication()).addAppStateListener(this);

        // Cancels job 999, the fallback scheduled by startServiceCompat, since the service is now
        // running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                jobScheduler.cancel(999);
                Logger2.debug("Root job service cancelled.");
            }
        }

        // Acquired once without a timeout; setReferenceCounted(false) makes the single release in
        // onDestroy drop it however many acquires ran.
        if (foregroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "LocationManagerService");
            wakeLock.acquire();
            wakeLock.setReferenceCounted(false);
            Logger2.debug("Successfully acquire wakelock for Huawei");
        }

        // With auto-start on, the stored domain (the primary host when none is stored) is passed
        // to switchDomain, which restarts the core only when it differs from the domain it reads.
        if (AppUtils.isAutoStartEnabled(this)) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String host = defaultPreferences.getString(
                    getString(com.welsanor.call.R.string.pref_domain_key), Profile.getHost(this));
            this.switchDomain(host);
        }
    }

    /**
     * Destroys the core manager first, then leaves foreground and releases the wake lock, then
     * removes the stop check and the receivers. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, and one failure skips the unregistrations after it in the
     * block.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Logger2.debug("onDestroy()");
        Core lc = LinphoneManager.getCore();
        LinphoneManager.destroyInstance();
        Logger2.debug("stopForegroundNotif - 2");
        stopForegroundNotif();
        if (wakeLock != null) {
            wakeLock.release();
            Logger2.debug("Successfully released wakelock for Huawei");
        }
        super.onDestroy();

        callbackHandler.removeCallbacks(stopCheckRunnable);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registerDeviceReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voicemailReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushModeReceiver);
            unregisterReceiver(networkReceiver);
            unregisterReceiver(dozeReceiver);
        } catch (IllegalArgumentException e) {
            Logger2.error("Failed to unregister receiver.");
        }
        unregisterAvailabilityReceiver();
        ((FrsipApplication) getApplication()).removeAppStateListener(this);
    }

    /**
     * Registers only when a backup host exists; unregisterAvailabilityReceiver applies the same
     * check, so the pair stays balanced while that setting is unchanged.
     */
    public final void registerAvailabilityReceiver() {
        if (Profile.getBackupHost(this).isEmpty()) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(availabilityReceiver,
                new IntentFilter("BROADCAST_AVAILABILITY_UPDATE"));
    }

    public final void unregisterAvailabilityReceiver() {
        if (Profile.getBackupHost(this).isEmpty()) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(availabilityReceiver);
    }

    /**
     * Restarts the 45-second stop check, handles STOP_SELF_ACTION, refreshes connectivity, then
     * adds an account from EXTRA_SIP_ACCOUNT, ensures registration after a push, or refreshes
     * registration. START_STICKY is returned only while the service should keep running, so the
     * system recreates it after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug("onStartCommand() triggered");
        // A service started with startForegroundService on Android O and later must call
        // startForeground promptly; this uses id 1, so later startLegacyForeground or
        // showNotification posts replace the minimal notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null &&
                intent.getBooleanExtra(IS_UMENG_EXTRA, false)) {
            String channelId = createServiceChannel();
            Logger2.debug("Send notification when start foreground service, Channel = " + channelId);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(((MessagingApplication)getApplication()).getDefaultNotificationId())
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory("service")
                    .build();
            startForeground(1, notification);
        }
        callbackHandler.removeCallbacks(stopCheckRunnable);
        callbackHandler.postDelayed(stopCheckRunnable, 45000L);

        // Checked after the stop timer is re-posted; onDestroy removes that timer once stopSelf
        // takes effect.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(STOP_SELF_ACTION)) {
            Logger2.debug("Received stop foreground and stop self");
            stopForegroundNotif();
            stopSelf();
            return START_NOT_STICKY;
        }

        checkNetworkConnectivity();

        // The account JSON supplies "u" as the username and "s" as the password and is added on
        // the primary host; a missing key or bad JSON only prints the stack trace, and
        // registration is then not refreshed in this call.
        if (intent!= null && intent.getBundleExtra(EXTRA_KEY_BUNDLE)!= null &&
                intent.getBundleExtra(EXTRA_KEY_BUNDLE).containsKey(EXTRA_SIP_ACCOUNT)) {
            String accountJson = intent.getBundleExtra(EXTRA_KEY_BUNDLE).getString(
                    EXTRA_SIP_ACCOUNT);
            try {
                JSONObject account = new JSONObject(accountJson);
                String username = account.getString("u");
                String password = account.getString("s");
                LinphoneManager.getInstance().addAccount(username, password, Profile.getHost(this), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(PUSH_RECEIVED_ACTION)) {
            ensureRegistered();
        } else {
            refreshRegistration();
        }

        // Sent on every start that is not a stop request, whichever branch ran above.
        AppUtils.sendLocalBroadcast(this, "org.linphone.RootJobService.ROOT_JOB_SERVICE_FINISHED", null);
        // Example: not foreground and no core calls gives START_NOT_STICKY; foreground mode, a
        // call or a missing core gives START_STICKY.
        return shouldStopSelf() ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Channel for the minimal foreground notification from onStartCommand; IMPORTANCE_NONE keeps
     * its notifications from being shown to the user.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final synchronized String createServiceChannel() {
        String channelId = "welsanor_service";
        String channelName = "Phone Background Service";
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_NONE);
        notificationChannel.enableLights(true);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Outside push mode, removing the task schedules a one-shot restart of the subclass service
     * 2000 ms later through AlarmManager, waking the device if needed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!AppUtils.isPushMode(this)) {
            Intent intent = new Intent(getApplicationContext(), getServiceClass());
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent,
                    AppUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT));
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000,
                    pendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    public final void logDeviceInfo() {
        StringBuilder s = new StringBuilder();
        s.append("DEVICE").append("=").append(Build.DEVICE).append("\n");
        s.append("MODEL").append("=").append(Build.MODEL).append("\n");
        s.append("SDK").append("=").append(Build.VERSION.SDK_INT);
        Logger2.info(s.toString());
    }

    public final void logVersion() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Keep info null
        }
        // A missing package leaves info null and logs an unknown version instead of throwing.
        if (info != null) {
            Logger2.info(
                    "Linphone version is " + info.versionName + " (" + info.versionCode + ")");
        } else {
            Logger2.info("Linphone version is unknown");
        }
    }

    /**
     * Above LOLLIPOP (API 21), so from API 22, the core's own ensureRegistered is used; on 21 and
     * below it falls back to refreshRegistration.
     */
    public final void ensureRegistered() {
        Core lc;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            lc = LinphoneManager.getCoreSafely();
            if (lc != null) {
                lc.ensureRegistered();
            }
        } else {
            refreshRegistration();
        }
    }

    /**
     * Works out whether the device is in deep or light idle; any other action counts as idle. When
     * idle outside foreground mode it logs the voicemail unsubscription message.
     */
    public class DozeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("--------------------Doze receive mainly for voice mail subscription--------------------");
            if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
                Logger2.debug("*****THIS IS A LIGHT DOZE MODE*****");
            }
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isIdleMode = intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) ?
                    powerManager.isDeviceIdleMode() :
                    intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED") ?
                            AppUtils.isDeviceLightIdle(RootService.this) : true;

            if (isIdleMode && !isForegroundService(RootService.this)) {
                Logger2.debug("unsubscribing voicemail notif from doze");
            }
        }
    }

    /**
     * Static accessors for other code holding a RootService; setForegroundService changes only the
     * flag and posts or removes no notification.
     */
    public static boolean isForegroundService(RootService service) {
        return service.foregroundService;
    }

    public static boolean setForegroundService(RootService service, boolean isForeground) {
        return service.foregroundService = isForeground;
    }

    /**
     * The runnable posted in onCreate uses this to mark the service ready after 5000 ms.
     */
    public static boolean setServiceReady(RootService service, boolean isReady) {
        return service.serviceReady = isReady;
    }

    public static ApplicationHolder getApplicationHolder(RootService service) {
        return service.application;
    }

    public static void switchDomainFor(RootService service, String host) {
        service.switchDomain(host);
    }

    /**
     * Returns callbackHandler, which stopCheckRunnable uses to re-post itself.
     */
    public static Handler getCallbackHandler (RootService service) {
        return service.callbackHandler;
    }

    /**
     * Switches the call domain and reinitializes the core when the domain changed.
     * @param domain the domain to switch to
     */
    private void switchDomain(String domain) {
        // Compares against the stored domain, the primary host when none is stored; the same
        // domain or no LinphoneManager ends here without a restart. Example: with the primary host
        // stored and availability false, the backup host is saved and the core restarted; a
        // restart failure is only logged and the new domain stays stored.
        Logger2.debug("Call-CasServicesManager: Call trying to switch to %s", domain);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentAddress = pref.getString(getString(R.string.pref_domain_key), Profile.getHost(this));
        Logger2.debug("Call-CasServicesManager: current call address = %s", currentAddress);
        if (currentAddress.equals(domain) || LinphoneManager.getInstance() == null) {
            Logger2.debug("Call-CasServicesManager: currentAddress = address to switch: %s. Ignore.", domain);
            return;
        }

        // Put new domain in shared preferences
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getString(R.string.pref_domain_key), domain);
        // apply writes to disk in the background but updates the in-memory preferences at once,
        // before restartCore is called.
        editor.apply();

        // Reinitialize the core, when the domain was changed
        try {
            LinphoneManager.getInstance().restartCore();
        } catch (CoreException e) {
            e.printStackTrace();
            Logger2.error("error switching host for call service");
        }
        Logger2.debug("Call-CasServicesManager: Call switched to " + domain + " successfully");
    }
}
