/*
 * Abstract login screen that subclasses specialize by supplying the login and sign-in fragments,
 * the activities opened afterwards, status bar flags and the sign-out decision. onCreate attaches
 * a headless permissions fragment and reads files shared into the app. It then either shows the
 * sign-in fragment or starts the login flow with a LoginController, whose listener callbacks come
 * back here. After sign-in, navigateNext opens the share target with the files or the main
 * activity, then finishes this one. Permissions are requested after onCreate returns, and
 * remote-wipe intents clear the login and show a short-lived dialog. The live instance is
 * published in a static field until onDestroy.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeImageTransform;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.linphone.RootMainActivity;

import unnamed.AppUtils;
import unnamed.DeviceFeatures;
import unnamed.PermissionChecker;
import unnamed.PermissionRequester;
import unnamed.PermissionsFragment;
import unnamed.QrLoginFragment;
import unnamed.RemoteWipeDialog;
import androidx.transition.TransitionInflater;

public abstract class RootLoginActivity extends FrsipBaseActivity implements LoginController.Listener {
    /**
     * Starts true and is cleared once the first fragment is shown or the login flow starts;
     * onCreate reads it to choose between those two paths.
     */
    public boolean initialLoginPending = true;
    /**
     * Set from outside through setPermissionPending. onActivityResult reads it to tell a cancelled
     * QR request during a permission step apart from an ordinary result.
     */
    public boolean permissionPending = false;
    /**
     * Replaced whenever startLoginFlow or startScanTransition creates a login fragment; stays null
     * when only the first fragment was shown.
     */
    public LoginController loginController;
    public FloatingActionButton scanButton;
    public PermissionsFragment scanFragment;
    /**
     * Paths from the filesToBeShared extra; a non-empty list makes navigateNext go to the share
     * target instead of the main screen.
     */
    public ArrayList<String> sharedFiles;
    public RemoteWipeDialog wipeDialog;
    public Handler wipeHandler;
    public static boolean wipeAllowed = false;
    public static boolean scanInProgress = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no login screen
     * is alive.
     */
    public static RootLoginActivity instance;
    
    public static String version = "2.9.3";
    /** The server version of the last login and flags derived from it (RootService.initVersions). */
    public static String lastLoginServerVersion;
    public static boolean isServerVersionAtLeast30;
    public static boolean isServerVersionAtLeast32;
    public SharedPreferences preferences;

    public abstract AbstractLoginFragment createLoginFragment();

    public abstract int getDisplayFlags();

    @Override
    public int getLayoutId() {
        return R.layout.setup;
    }

    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    public abstract Class<? extends Activity> getProfileActivityClass();

    public Class<? extends RootQrcodeScannerActivity> getScannerActivity() {
        return RootQrcodeScannerActivity.class;
    }

    public abstract QrLoginFragment getSignInFragment();

    public abstract Class<? extends Activity> getShareToActivityClass();

    public abstract boolean shouldSignOut();

    public void setPermissionPending(boolean permissionPending) {
        this.permissionPending = permissionPending;
    }

    /**
     * The intent must be non-null because getExtras is called on it directly. The extra is removed
     * after reading so the same intent cannot deliver the files twice; an intent without the extra
     * leaves the earlier list in place.
     */
    public final void collectSharedFiles(Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getStringArrayListExtra("filesToBeShared") != null) {
                sharedFiles = intent.getStringArrayListExtra("filesToBeShared");
                intent.removeExtra("filesToBeShared");
                String sharedFileNames = "";
                if (sharedFiles != null && sharedFiles.size() > 0) {
                    Iterator<String> it = sharedFiles.iterator();
                    while (it.hasNext()) {
                        sharedFileNames = sharedFileNames + it.next() + ", ";
                    }
                }
                
            }
        }
    }

    public final void ensureScanFragment() {
        // Looks up by tag first, so a fragment restored after recreation is reused instead of a
        // second copy being added.
        this.scanFragment = (PermissionsFragment) getSupportFragmentManager().findFragmentByTag(PermissionsFragment.getFragmentTag());
        if (this.scanFragment == null) {
            this.scanFragment = PermissionsFragment.newInstance();
            // Added without a container view; commit is asynchronous, so the fragment is not yet
            // attached when this returns.
            getSupportFragmentManager().beginTransaction().add(this.scanFragment, PermissionsFragment.getFragmentTag()).commit();
        }
    }

    public final void handleRemoteWipe(Intent intent) {
        // Acts only when the remote_wipe extra is true; a null intent or a missing extra does
        // nothing.
        if (intent != null && intent.getBooleanExtra("remote_wipe", false)) {
            if (this.loginController != null) {
                // The controller may not exist yet, in which case only the dialog is shown.
                this.loginController.setRemoteWipe(true);
                this.loginController.clearLogin();
            }
            this.wipeDialog = new RemoteWipeDialog(this);
            this.wipeDialog.show();
            // Created on the calling thread, the main thread for onCreate and onNewIntent, so
            // handleMessage and the dismiss run there rather than on the worker thread.
            this.wipeHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    RemoteWipeDialog remoteWipeDialog = RootLoginActivity.this.wipeDialog;
                    if (remoteWipeDialog != null) {
                        remoteWipeDialog.dismiss();
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Keeps the dialog up for about two seconds; an interrupt only shortens
                        // the wait, and the message is still sent.
                        Thread.sleep(2000L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // wipeHandler is read when the timer fires, and the handler dismisses whatever
                    // dialog wipeDialog holds at that moment.
                    Message message = RootLoginActivity.this.wipeHandler.obtainMessage();
                    RootLoginActivity.this.wipeHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * The credentials and URL are not used here; each successful sign-in goes straight to
     * navigateNext.
     */
    public void onSignedIn(String ID, String password, String url) {
        navigateNext();

    }

    @Override
    public void onSessionExpired() { shouldSignOut(); }

    @Override
    public void onSessionReset() { shouldSignOut(); }

    public void navigateNext() {
        Intent intent;
        // Shared files take priority over the normal sign-in target.
        if (sharedFiles != null && sharedFiles.size() > 0) {
            if (AppUtils.isMessagingEnabled(this)) {
                intent = new Intent(this, getShareToActivityClass());
                intent.putExtra("filesToBeShared", sharedFiles);
            } else {
                // With messaging disabled the files cannot be handled, so the user is told and
                // this screen closes without opening anything.
                Toast.makeText(this, getString(R.string.not_supported), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            // Forwards the data URI of the intent that opened this screen to the main activity.
            Uri data = getIntent().getData();
            intent = new Intent(this, getMainActivityClass());
            intent.setData(data);
            // setFlags replaces rather than adds, so FLAG_ACTIVITY_CLEAR_TASK is the only flag on
            // the new intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN", true);
        }
        startActivity(intent);
        // Zero resource ids suppress the transition animation before this screen finishes.
        overridePendingTransition(0, 0);
        finish();
    }

    public void showFirstFragment() {
        // Uses the subclass's sign-in fragment when it supplies one, otherwise a default QR login
        // fragment; getSignInFragment is called a second time to get the fragment to show.
        showFragment(getSignInFragment() == null ? new QrLoginFragment() : getSignInFragment());
        initialLoginPending = false;
    }

    public final void showFragment(Fragment fragment) {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.fragmentContainer, fragment);
        // Allows the commit even after the activity state was saved; the fragment change is then
        // lost if the activity is recreated from that state.
        beginTransaction.commitAllowingStateLoss();
    }

    public void startLoginFlow() {
        boolean signOutFlag = false;
        initialLoginPending = false;
        // signOutFlag is set only when the intent exists, carries USER_SIGN_OUT=true and was not
        // relaunched from recent apps. A relaunch from history replays the old extras, and this
        // test keeps that relaunch from counting as a new sign-out.
        if (!(getIntent() == null || !getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", false) || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            signOutFlag = true;
        }
        // Reads remote_wipe the same way handleRemoteWipe does and hands it to the controller.
        boolean remoteWipe = getIntent() != null && getIntent().getBooleanExtra("remote_wipe", false);
        AbstractLoginFragment createLoginFragment = createLoginFragment();
        // The controller is built around the fragment before the fragment is shown; this activity
        // is passed both as the first argument and as the listener.
        this.loginController = new LoginController(this, createLoginFragment, DeviceFeatures.getLoginMode(), DeviceFeatures.isRestrictedMode(this), signOutFlag, remoteWipe, this);
        showFragment(createLoginFragment);
    }

    public void startScanTransition(ImageView imageView, QrLoginFragment qrLoginFragment) {
        TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform);
        TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
        AbstractLoginFragment createLoginFragment = createLoginFragment();
        // Separate ScanTransitionSet instances animate the shared image on entry and on return.
        createLoginFragment.setSharedElementEnterTransition(new ScanTransitionSet());
        createLoginFragment.setSharedElementReturnTransition(new ScanTransitionSet());
        // A scan-started login never carries the sign-out or remote wipe flags.
        this.loginController = new LoginController(this, createLoginFragment, DeviceFeatures.getLoginMode(), DeviceFeatures.isRestrictedMode(this), false, false, this);
        // addToBackStack lets Back return to the previous fragment; addSharedElement pairs
        // imageView with the transition name "scan" in the new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, createLoginFragment).addToBackStack(null).addSharedElement(imageView, "scan").commit();
    }

    public final void initHook() {
    }

    public static RootLoginActivity getInstance() {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only login fragments currently added receive the result from this loop.
        Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
        while (it.hasNext()) {
            Fragment next = it.next();
            if (next instanceof AbstractLoginFragment) {
                // A cancelled QR request during a permission step shows the first fragment and
                // leaves permissionPending true; every other result clears the flag and is
                // forwarded to the fragment.
                if (requestCode == QrLoginFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && permissionPending) {
                    showFirstFragment();
                } else {
                    permissionPending = false;
                    next.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // force portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Done first because the runnable posted below and both scan methods call into
        // scanFragment.
        ensureScanFragment();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        setContentView(getLayoutId());
        scanButton = (FloatingActionButton) findViewById(R.id.fabScan);
        // The scan button starts hidden.
        scanButton.setVisibility(View.GONE);
        collectSharedFiles(getIntent());
        initHook();
        instance = this;
        int flags = getDisplayFlags();
        if (flags != 0) {
            AppUtils.setStatusBarColor(this, flags);
        }
        boolean autoSignOut = true;
        // Same test as in startLoginFlow: autoSignOut stays true only for a launch that is not
        // from history and carries USER_SIGN_OUT=true.
        if (getIntent() == null || !getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", false) || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            autoSignOut = false;
        }
        // On first creation, with shouldSignOut true and no explicit sign-out request, the sign-in
        // fragment is shown and no controller is made; every other case starts the login flow.
        if (initialLoginPending && shouldSignOut() && !autoSignOut) {
            showFirstFragment();
            initialLoginPending = false;
        } else {
            startLoginFlow();
        }
        // The update dialog appears only when the feature is enabled and the intent carries the
        // force-update sign-out extra.
        if (DeviceFeatures.isForceUpdateEnabled() && getIntent().getBooleanExtra("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", false)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Warning!");
            alertDialog.setMessage("Your TalkPoint version is no longer supported. Please update TalkPoint in Google Play.");
            alertDialog.setIcon(17301543);
            alertDialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setPositiveButton("Go to Google Play", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.talkpoint")));
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        // Posted to the main looper so the permission requests run after onCreate returns rather
        // than during it.
        new Handler().post(new Runnable() {
            public void run() {
                // Collects only the feature codes whose permission is still missing. Code 12 is
                // checked in every mode; restricted mode adds 3, other modes add 7 and, when the
                // device needs it, 4.
                ArrayList<Integer> featuresLeft = new ArrayList();
                if (!PermissionChecker.hasPermission(RootLoginActivity.this.getApplicationContext(), 12)) {
                    featuresLeft.add(Integer.valueOf(12));
                }
                // A zero-length typed array lets toArray allocate an Integer array of the right
                // size.
                Integer[] features = new Integer[0];
                if (DeviceFeatures.isRestrictedMode(RootLoginActivity.this)) {
                    if (!PermissionChecker.hasPermission(RootLoginActivity.this.getApplicationContext(), 3)) {
                        featuresLeft.add(Integer.valueOf(3));
                    }
                } else {
                    if (!PermissionChecker.hasPermission(RootLoginActivity.this.getApplicationContext(), 7)) {
                        featuresLeft.add(Integer.valueOf(7));
                    }
                    if (DeviceFeatures.needsExtraPermission(RootLoginActivity.this) && !PermissionChecker.hasPermission(RootLoginActivity.this.getApplicationContext(), 4)) {
                        featuresLeft.add(Integer.valueOf(4));
                    }
                }
                RootLoginActivity.this.scanFragment.requestFeaturePermissions(featuresLeft.toArray(features), null);
                // Codes 11 and 6 are requested on every start regardless of the checks above, with
                // no callbacks.
                RootLoginActivity.this.scanFragment.requestPermission(11, null);
                RootLoginActivity.this.scanFragment.requestPermission(6, null);
            }
        });
        // Runs after startLoginFlow, so a controller created there is cleared as part of a wipe;
        // on the first-fragment path no controller exists yet.
        handleRemoteWipe(getIntent());
    }

    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference so it does not outlive the activity.
        instance = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intents delivered to the running screen get the same shared-file and remote-wipe handling as
     * at creation but do not restart the login flow.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        collectSharedFiles(intent);
        handleRemoteWipe(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item closes the screen and is reported as handled.
        finish();
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Requests permission code 9. On grant it opens the scanner activity for a result with the
     * scanner's request code and then notifies the caller; on denial it shows a toast and then
     * notifies the caller. A null callback is allowed.
     */
    public void requestCameraPermission(final PermissionRequester.Callback callback) {
        this.scanFragment.requestPermission(9, new PermissionRequester.Callback() {
            @Override
            public void onPermissionGranted() {
                RootLoginActivity rootLoginActivity = RootLoginActivity.this;
                rootLoginActivity.startActivityForResult(new Intent(rootLoginActivity, rootLoginActivity.getScannerActivity()), RootQrcodeScannerActivity.getRequestCode());
                PermissionRequester.Callback outerCallback = callback;
                if (outerCallback != null) {
                    outerCallback.onPermissionGranted();
                }
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(RootLoginActivity.this, R.string.need_scan_camera_permission, Toast.LENGTH_LONG).show();
                PermissionRequester.Callback outerCallback = callback;
                if (outerCallback != null) {
                    outerCallback.onPermissionDenied();
                }
            }
        });
    }

    public void onScanClicked(View v) {
        this.scanFragment.requestPermission(9, new PermissionRequester.Callback() {
            @Override
            public void onPermissionGranted() {
                RootLoginActivity rootLoginActivity = RootLoginActivity.this;
                rootLoginActivity.startActivityForResult(new Intent(rootLoginActivity, rootLoginActivity.getScannerActivity()), RootQrcodeScannerActivity.getRequestCode());
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(RootLoginActivity.this, R.string.need_scan_camera_permission, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs transform, image-matrix and bounds changes together (ordering 0 is ORDERING_TOGETHER)
     * to animate the shared scan image between fragments.
     */
    public class ScanTransitionSet extends TransitionSet {
        public ScanTransitionSet() {
            setOrdering(0);
            addTransition(new ChangeTransform()).addTransition(new ChangeImageTransform()).addTransition(new ChangeBounds());
        }
    }
}
