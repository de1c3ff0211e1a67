package com.welsanor.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.call.CallService;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.linphone.core.SipPeer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.RestBackend;
import testsupport.SignIn;

/**
 * The device's part in call tests: the system runs the services the app starts (the root service,
 * whose engine registers the SIP account, and the call service), lists the app's task and hands back
 * the call service's binder; the far end is the engine stand-in's SipPeer. Call {@link #tearDown()} after.
 */
public final class CallHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FrsipAcuteService> rootService;
    private ServiceController<CallService> callService;
    private ActivityController<CallScreenActivity> screen;
    private int startId;

    /** Signs alice in through the login screen on a device on Wi-Fi; the root service the app starts runs, and the account registers. */
    public MainActivity signIn(RestBackend backend) {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        // The app's task, as the system lists it: the main screen at its base.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        SignIn.idleUntil(() -> {
            runStartedServices();
            return LinphoneManager.getCoreSafely() != null && LinphoneManager.getCore().getDefaultProxyConfig() != null
                    && LinphoneManager.getCore().getDefaultProxyConfig().getState() == RegistrationState.Ok;
        });
        return main;
    }

    /** Runs the root and call services the app asked to start, one instance each, as the system does. */
    public void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FrsipAcuteService.class.getName())) {
                if (rootService == null) {
                    rootService = Robolectric.buildService(FrsipAcuteService.class, intent).create();
                }
                rootService.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(CallService.class.getName())) {
                if (callService == null) {
                    callService = Robolectric.buildService(CallService.class, intent).create();
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                            callService.get().onBind(intent));
                }
                callService.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** The far end: the phone system and the other phones, as the engine hears them. */
    public SipPeer peer() {
        return new SipPeer(LinphoneManager.getCore());
    }

    /** An INVITE from the extension, on the profile's host. */
    public Call incoming(String extension) {
        return peer().invite("sip:" + extension + "@" + Profile.getHost(app), false);
    }

    /**
     * Waits (10 s at most) for the call screen that the call service opens, runs the services the app starts
     * meanwhile, and sets the screen up as soon as it is opened, before the engine's next step.
     */
    public CallScreenActivity awaitCallScreen() {
        Intent[] opened = new Intent[1];
        SignIn.idleUntil(() -> {
            runStartedServices();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && CallScreenActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    opened[0] = intent;
                }
            }
            return opened[0] != null;
        });
        if (opened[0] == null) {
            throw new AssertionError("no call screen opened");
        }
        // The call screen is singleTop: one already on top gets the new intent.
        if (screen != null && !screen.get().isFinishing()) {
            return screen.newIntent(opened[0]).get();
        }
        screen = Robolectric.buildActivity(CallScreenActivity.class, opened[0]).setup();
        return screen.get();
    }

    /** A drag of a swipe button from its place to x, as a finger does. */
    public static void swipe(View button, float x) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.getX() + 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tearDown() {
        LinphoneManager.destroyInstance();
        LinphoneManager.instance = null;
        LinphoneManager.destroyed = false;
        LinphoneManager.listeners.clear();
        SignIn.tearDown();
    }
}
