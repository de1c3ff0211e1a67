/*
 * Base screen for calls that shows over the lock screen, adds a headless permission fragment, and
 * binds to a call service chosen by the subclass while it is resumed. The bound service is stored
 * in a CallViewModel, and overlay requests are passed to it only when overlay drawing is allowed.
 * Binding starts in onResume and ends in onPause, and the service is set only once the connection
 * callback arrives, so callers check getCallService for null.
 */
package com.welsanor.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProvider;

import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import org.linphone.core.Call;

import unnamed.AppUtils;
import unnamed.CallViewModel;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.PermissionRequester;
import unnamed.PermissionsFragment;

public abstract class CallActivity extends FrsipBaseActivity {

    /**
     * Holds bindService's result so onPause unbinds only after a bind that succeeded.
     */
    public boolean serviceBound;
    public PermissionsFragment fragment;
    public CallViewModel viewModel;
    public final CallServiceConnection serviceConnection = new CallServiceConnection();

    /**
     * Together these flags show the window over the lock screen, dismiss the keyguard and turn the
     * screen on; addWindowFlags applies them in onCreate.
     */
    public final int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addWindowFlags();

        addCallFragment();

        //Setup the call view model
        viewModel = new ViewModelProvider(this).get(CallViewModel.class);
    }

    //Add a fragment to this activity to ask for permissions.
    private void addCallFragment() {
        PermissionsFragment fragment = PermissionsFragment.Companion.newInstance();
        // The fragment has no container view and is added under its tag; commit schedules the
        // transaction rather than running it at once.
        getSupportFragmentManager().beginTransaction().add(fragment, PermissionsFragment.Companion.getFragmentTag()).commit();
        this.fragment = fragment;
    }


    /**
     * Notifies the permission fragment that it is shown, posted to run after the current
     * message has been handled.
     */
    public void scheduleFragmentShown() {
        new Handler().post(() -> {
            notifyFragmentShown();
        });
    }

    public void scheduleFragmentHidden(){
        new Handler().post(() -> {
            notifyFragmentHidden();
        });
    }

    public FrsipCallService getCallService() {
        return viewModel.getCallService();
    }

    /**
     * Exposes the permission fragment through the PermissionRequester type; it stays null until
     * onCreate adds it.
     */
    public PermissionRequester getFragment() { return this.fragment; }

    private void notifyFragmentShown() {
        // Only notify the fragment when overlays can be drawn
        if (DeviceFeatures.isPreMarshmallow() || DeviceFeatures.canDrawOverlays(getApplicationContext())) {
            if (fragment != null) {
                fragment.requestPermission(8, null);
            }
        }
    }

    public final void startCallService() {
        // From Marshmallow on, nothing happens without overlay permission; below it the bound
        // service is always asked to refresh the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        FrsipCallService service = getCallService();
        if (service != null) {
            service.refreshOverlay();
        }
    }

    private void notifyFragmentHidden() {
        if (fragment != null) {
            fragment.requestPermission(6, null);
        }
    }

    public final void updateCallState(Call call, boolean isShowWidget) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        FrsipCallService service = getCallService();
        if (service != null) {
            service.showCallOverlay(isShowWidget);
        }
    }

    public void onServiceReady() {
    }

    public void addWindowFlags() {
        getWindow().addFlags(windowFlags);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key the call manager handles is consumed here and never reaches the default
        // handling.
        if (LinphoneManager.getInstance().onVolumeKey(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            Logger2.debug("service unbinded");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates the service if it is not running, and the result of the
        // connection arrives later through CallServiceConnection.
        serviceBound = bindService(new Intent(this, getCallServiceClass()), serviceConnection,
                Context.BIND_AUTO_CREATE);

        Logger2.debug("binding service " + serviceBound);
    }

    public abstract Class<? extends FrsipCallService> getCallServiceClass();

    public final class CallServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder to get the call service instance
            FrsipCallService.LocalBinder binder = (FrsipCallService.LocalBinder) service;
            viewModel.setService(binder.getService());

            // The overlay is hidden only while the app is in the foreground; subclasses then get
            // onServiceReady once the service is set.
            if (AppUtils.isAppInForeground()) {
                FrsipCallService callService = viewModel.getCallService();
                if (callService != null) {
                    callService.hideOverlay();
                }
            }

            CallActivity.this.onServiceReady();
            Logger2.info("* * * service connected * * *");
            Logger2.info("* * * service binded    * * *");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected fires when the connection to the service is lost, not on
            // unbindService, so serviceBound is left as it is.
            viewModel.clearService();
            Logger2.info("* * * service disconnected * * *");
            Logger2.info("* * * service unbinded    * * *");
        }
    }
}
