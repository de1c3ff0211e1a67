/*
 * Runs the in-call screen for calls on a Linphone core. It reads the launching intent to pick a
 * call, then shows either the incoming-call fragment with its presenter or the in-call fragment
 * with its presenter, and keeps the toolbar, name, timer and floating buttons in step with the
 * call's state. Core listeners added in onStart deliver state changes and INFO messages, and these
 * drive the video state, the timer text and the rotation sent to the core. Before the call list,
 * transfer and dialpad screens open, video is disallowed on the presenter; results from the list
 * and transfer screens return under request codes 0 and 1. Most methods read mCurrentCall,
 * mCallPresenter and mCallFragment, so a fragment-showing method has to run before any method that
 * depends on a presenter.
 */
package com.welsanor.call;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.more.FrsipMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.InfoMessage;
import org.linphone.core.PayloadType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.AppUtils;
import unnamed.AudioRouteHelper;
import unnamed.CallFragmentBase;
import unnamed.CallUtils;
import unnamed.DeviceFeatures;
import unnamed.IncomingCallFragment;
import unnamed.IncomingCallPresenter;
import com.welsanor.call.CoreListeners.InfoMessageListener;
import unnamed.Logger2;
import unnamed.PermissionChecker;
import unnamed.PermissionRequester;
import unnamed.VideoInfoListener;
import androidx.core.view.MenuItemCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Subclasses supply the colors, both presenter factories and the activity classes; a color of 0
 * from getBackgroundColor or getPrimaryColor falls back to the app's default resource. The
 * activity passes itself as the listener to both presenters, so their callbacks arrive in the
 * methods below.
 */
public abstract class FrsipCallScreenActivity extends CallActivity implements CallScreenListener.ControlsListener,
        CallScreenListener, FrsipCallPresenter.CallViewListener, IncomingCallPresenter.Listener,
        InfoMessageListener, CallScreenListener.IncomingOptionsListener, VideoInfoListener {

    /**
     * Created while the activity is built on the main thread, so runnables posted here run on the
     * main looper in posting order; displayCall and the case 7 finish in onActivityResult depend
     * on that order.
     */
    public Handler mainHandler = new Handler();
    public Handler delayHandler = new Handler();

    /**
     * Last display rotation constant seen by the orientation listener, a Surface value from 0 to 3
     * rather than degrees; saved and restored under the key mOrientationChecker.
     */
    public int orientation = 0;
    /**
     * Rotation in degrees last passed to the core; updateDeviceRotation compares against it so
     * that only changes are sent.
     */
    public int mDeviceRotation = 0;
    /**
     * Set once initDeviceRotation has sent a rotation, so later applyVideoState calls do not send
     * the initial rotation again.
     */
    public boolean mRotationApplied = false;

    /**
     * Set when the call screen finishes itself after a call was chosen from the call list.
     */
    public static boolean finishRequested;

    /**
     * The flag is static, so its value outlives this activity instance; it stays true until
     * resetFinishRequested clears it.
     */
    public static boolean isFinishRequested() {
        return finishRequested;
    }

    public static void resetFinishRequested() {
        finishRequested = false;
    }

    /**
     * Consultation details received from the transfer screen; an empty number means no
     * consultation is running. clearConsultationInfo empties all three once the consultation
     * target's call is shown.
     */
    public String mConsultateFromCallId = "";
    public String mConsultateToName = "";
    public String mConsultateToNumber = "";

    /**
     * True while controls are hidden by onCallPaused and false once onControlsShown runs;
     * onCallStarted reads it to keep a video call full screen.
     */
    public boolean mIsFullScreen = false;

    public Toolbar mToolbar;
    public FrameLayout mCallOptionsLayout;
    public RelativeLayout mRootLayout;
    /**
     * mVideoState is the last video state the screen applied. onPause takes a snapshot of it, and
     * onResume and the UpdatedByRemote case compare it with a freshly computed value to decide
     * whether the presenter needs a refresh.
     */
    public boolean mVideoState = false, mVideoPending = false;

    public Core mCore;
    public DisplayMetrics displayMetrics;
    public TextView mNameView;
    public ImageView mQualityIcon;
    public Chronometer mCallTimer;
    public FloatingActionButton mIncomingMuteButton, mSwitchCameraButton, mHideWebButton;
    public View mIncomingOptionsBackground;
    public RelativeLayout mPermissionLayout;
    public TextView mPermissionText;

    /**
     * After showIncomingFragment or showCallFragment2 runs, at most one of these is non-null: the
     * first clears the call presenter and the second clears the incoming presenter, so their null
     * checks also tell which screen is showing.
     */
    public FrsipCallPresenter mCallPresenter;
    public IncomingCallPresenter mCallFragment;

    // swipe for answering
    public TextView rightArrowView;
    public TextView leftArrowView;

    /**
     * Both buttons report swipes to onSwipeComplete, and initSwipeButtons sets their drag origin
     * to the horizontal center of the screen.
     */
    public SwipeButton answerSwipeButton;
    public SwipeButton declineSwipeButton;

    public float centerX;

    /**
     * Assigned both in onCreate and in displayFromIntent; onPause disables and onResume enables
     * whichever instance the field holds at that moment.
     */
    public OrientationEventListener mOrientationEvetListener;

    /**
     * The call on screen. It is set by showIncomingFragment, showCallFragment2 and some
     * onActivityResult cases, and onCallStateChanged2 compares incoming events against it by
     * identity.
     */
    public Call mCurrentCall;

    /**
     * In this class the value is only saved and restored, under a longer key name.
     */
    public boolean mUserWantsSpeaker = false;

    /**
     * Written at the end of onCallStateChanged2, and only for events about the call on screen.
     */
    public Call.State mLastCallState = Call.State.Idle;

    /**
     * Dialog that is dismissed when the screen is paused.
     */
    public AlertDialog mParkingDialog = null;

    /**
     * Reference to the call parking receiver that listens to failed parking events from the service.
     */
    public FrsipCallScreenActivity.CallParkingReceiver mParkingFailedReceiver = new FrsipCallScreenActivity.CallParkingReceiver();

    /**
     * Returns the background color of the call screen.
     *
     * @return the background color.
     */
    public abstract int getBackgroundColor();

    /**
     * Returns the primary color of the call screen.
     *
     * @return the primary color.
     */
    public abstract int getPrimaryColor();

    /**
     * Returns the instance of the {@link FrsipCallPresenter} for the activity.
     *
     * @return the instance of the {@link FrsipCallPresenter}
     */
    public abstract FrsipCallPresenter createCallPresenter(Context context, CallView view, Core core, Call call,
                                                           boolean isVideoEnabled, boolean isTablet, FrsipCallService callService, FrsipCallPresenter.CallViewListener callViewListener);

    /**
     * Returns the class of the {@link FrsipMoreCallsActivity} for the activity.
     *
     * @return the class of the {@link FrsipMoreCallsActivity}
     */
    public abstract Class<? extends FrsipMoreCallsActivity> getMoreCallsActivityClass();

    /**
     * Returns the class of the {@link Activity} that hosts calls.
     *
     * @return the class of the {@link Activity}
     */
    public abstract Class<? extends Activity> getCallActivityClass();

    /**
     * Returns the incoming call presenter of the activity.
     *
     * @return the instance of the {@link IncomingCallPresenter}
     */
    public abstract IncomingCallPresenter createIncomingFragment(Context context,
                                                                 CallFragmentBase callFragmentBase,
                                                                 Core aCore,
                                                                 Call call,
                                                                 boolean isTablet,
                                                                 IncomingCallPresenter.Listener listener);

    /**
     * Checks whether the call activity is the base of the current task. If not, relaunches it and
     * finishes this screen.
     */
    public final boolean ensureCallScreenOnTop() {
        // Only the first task in the returned list is checked. The screen counts as on top only
        // when that task's base activity name equals the subclass's call activity class name.
        ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(10);

        ActivityManager.RunningTaskInfo info = runningTaskInfo.get(0);

        boolean isAppOnTop = info.baseActivity.getClassName().equals(getCallActivityClass().getName());
        if (!isAppOnTop) {
            // Relaunches the call activity in a fresh task, and the FROM_CALL extra marks the
            // launch as coming from here. A false return tells callers this activity is already
            // finishing, so they must not finish it or go back again.
            Intent notificationIntent = new Intent(this, getCallActivityClass());
            // The existing flags are ORed with NEW_TASK and CLEAR_TASK.
            notificationIntent.addFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("com.welsanor.call.FrsipCallScreenActivity.FROM_CALL", true);

            startActivity(notificationIntent);
            finish();
        }

        return isAppOnTop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.log("onCreate()");
        scheduleFragmentHidden();
        scheduleFragmentShown();

        // The layout must be set before any findViewById below, because every view field is
        // resolved from it.
        setContentView(R.layout.activity_call_screen);
        AppUtils.setStatusBarColor(this, getPrimaryColor() == 0 ? R.color.colorPrimaryDark : getPrimaryColor());

        mRootLayout = findViewById(R.id.rlRoot);
        mRootLayout.setBackgroundColor(getBackgroundColor() == 0 ? ContextCompat.getColor(this, R.color.bg_call_screen) : getBackgroundColor());

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white_transparent_half));

        mCallOptionsLayout = findViewById(R.id.flCallOptions);
        mNameView = findViewById(R.id.tvName);
        mNameView.setHorizontallyScrolling(true);
        mNameView.setSelected(true);
        mQualityIcon = findViewById(R.id.ivCallQuality);
        mCallTimer = findViewById(R.id.cTimer);
        mIncomingMuteButton = findViewById(R.id.fabIncomingMute);
        // The button tags hold Boolean flags that onControlsShown and onCallPaused cast to decide
        // whether a button may reappear. Switch-camera starts allowed; mute and hide-web start
        // disallowed.
        mIncomingMuteButton.setTag(false);
        mSwitchCameraButton = findViewById(R.id.fabSwitchCamera);
        mSwitchCameraButton.setTag(true);
        mHideWebButton = findViewById(R.id.fabHideWeb);
        mHideWebButton.setTag(false);
        mIncomingOptionsBackground = findViewById(R.id.vIncomingCallOptionsBackground);
        mPermissionLayout = findViewById(R.id.rlPermission);
        mPermissionText = findViewById(R.id.tvPermission);

        mPermissionText.setSelected(true);

        // set boolean flags to false in case this is a new call
        mVideoState = false;
        mVideoPending = false;

        // init swipe to answer or decline incoming call
        initSwipeButtons();

        // Tapping the permission banner asks again with displaySettings true, so a denial from
        // this path opens the app's settings page.
        mPermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCallPermission(true);
            }
        });

        // Nothing can be shown without a core, so the screen closes before displayFromIntent and
        // the listener setup below run; the mCore check at the start of onResume repeats this
        // guard.
        mCore = LinphoneManager.getCoreSafely();
        if (mCore == null) {
            Logger2.log("Linphone core is null. Invalid state");
            finish();
            return;
        }

        // Chooses the call and fragment from the launch intent. It runs before the listener below
        // is assigned, so the listener built here replaces the one displayFromIntent creates.
        displayFromIntent(getIntent());

        // screen orientation listener
        mOrientationEvetListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Compares display rotation constants, not the sensor degrees passed in; the
                // degrees only filter out ORIENTATION_UNKNOWN, so a tilt that does not rotate the
                // display triggers no update.
                int newOrientation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == ORIENTATION_UNKNOWN) return;
                if (FrsipCallScreenActivity.this.orientation == newOrientation) return;
                if (mCore == null) return;
                if (mCurrentCall == null) return;
                FrsipCallScreenActivity.this.orientation = newOrientation;
                updateDeviceRotation();
            }
        };

        // request permissions after being delivered
        new Handler().post(new Runnable() {
            public void run() {
                requestCallPermission(false);
            }
        });

        // Registered for the whole activity lifetime and removed in onDestroy, unlike the core
        // listeners, which are tied to onStart and onStop.
        LinphoneManager.addVideoInfoListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState; orientation falls back to
        // 0 when its key is absent.
        orientation = savedInstanceState.getInt("mOrientationChecker", 0);
        mConsultateFromCallId = savedInstanceState.getString("mConsultateFromCallId");
        mConsultateToName = savedInstanceState.getString("mConsultateToName");
        mConsultateToNumber = savedInstanceState.getString("mConsultateToNumber");
        mIsFullScreen = savedInstanceState.getBoolean("mIsFullScreen");
        mUserWantsSpeaker = savedInstanceState.getBoolean("mDoesUserSpecificallyWantedTheCurrentSpeakerState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mOrientationChecker", orientation);
        outState.putString("mConsultateFromCallId", mConsultateFromCallId);
        outState.putString("mConsultateToName", mConsultateToName);
        outState.putString("mConsultateToNumber", mConsultateToNumber);
        outState.putBoolean("mIsFullScreen", mIsFullScreen);
        outState.putBoolean("mDoesUserSpecificallyWantedTheCurrentSpeakerState", mUserWantsSpeaker);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop listener on rotations
        mOrientationEvetListener.disable();

        // The service is updated only while video is allowed. openMoreCallsList,
        // onVideoStateChanged and openDtmfDialpad disallow video before they leave, so pausing for
        // those screens skips the update. The flag is read before the reset below.
        if (mCurrentCall != null && (mCallPresenter == null || mCallPresenter.isVideoAllowed())) {
            // update call service state while paused
            if (!CallManager.isCallEnded(mCurrentCall)) {
                if (getCallService() != null) {
                    updateCallState(mCurrentCall, mCurrentCall.getCurrentParams().isVideoEnabled());
                }
            }
        }

        // Video is allowed again after the check above, so the presenter starts from an allowed
        // state when the screen returns.
        if (mCallPresenter != null) {
            mCallPresenter.setVideoAllowed(true);
        }

        // Snapshot for onResume to compare against, where a consultation counts as no video.
        // Example: a video call that is currently a consultation stores false.
        if (mCurrentCall != null) {
            boolean isShowingConsultation = CallUtils.isConsultation(this, mCurrentCall);

            mVideoState = mCurrentCall.getCurrentParams().isVideoEnabled() && !isShowingConsultation;
        }

        if (mParkingDialog != null) {
            mParkingDialog.dismiss();
            mParkingDialog = null;
        }

        // Pairs with the registration at the end of onResume, so parking failures reach this
        // receiver only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParkingFailedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.log("TAG_VIDEO: Callscreen activity now showing");
        // A missing core already made onCreate call finish; returning here keeps the rest of
        // onResume from running without a core.
        if (mCore == null) {
            finish();
            return;
        }

        // A call that ended while the screen was away is handled first, which may open the call
        // list or finish the screen.
        if (mCurrentCall != null && CallManager.isCallEnded(mCurrentCall)) {
            onCallEnded();
        }

        // Refreshes the timer text and the options menu; it returns at once when no call is shown.
        onCallResumed(mCurrentCall);
        mOrientationEvetListener.enable();

        if (getCallService() != null) {
            getCallService().onCallScreenShown();
        }

        // handle call state if it was externally changed
        if (mCurrentCall != null) {
            // The alias stored for the remote username chooses the path. popped_up hands video
            // handling to the presenter; any other value compares the live video state with the
            // snapshot from onPause.
            String poppedUp = CallManager.getInstance().getAlias(mCurrentCall.getRemoteAddress().getUsername());

            if (poppedUp.equals("popped_up")) {
                if (mCallPresenter != null) {
                    // let the presenter handle this
                    mCallPresenter.onVideoInfoReceived(mCurrentCall, true);
                }
            } else {
                // special case for consultation checked at onPause()
                boolean isShowingConsultation = CallUtils.isConsultation(this, mCurrentCall);
                // Video counts as on when either the call's params or its own video mark says so,
                // but never during a consultation. Example: the snapshot is true, the remote side
                // turned video off while the screen was away and the mark was cleared, so the
                // result is false and the layout switches to audio.
                boolean videoState = !isShowingConsultation && (mCurrentCall.getCurrentParams().isVideoEnabled() || CallUtils.isVideoActive(mCurrentCall));

                if (mVideoState != videoState) {
                    // the video setting was changed, reset it
                    applyVideoState(videoState);

                    onCallUpdated();
                }
            }
        }

        // The action string must match the one checked in CallParkingReceiver.onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mParkingFailedReceiver, new IntentFilter("NotifyCallParkingFailed"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Core call-state and INFO listeners are added here and removed in onStop, so
        // onCallStateChanged2 and onInfoMessage updates follow the started lifetime.
        LinphoneManager.addListener(this);
        LinphoneManager.addInfoListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LinphoneManager.removeListener(this);
        LinphoneManager.removeInfoListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The action view set in onCreateOptionsMenu receives its own clicks, so the listener is
        // attached again each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.action_more);
        View contentView = menuItem.getActionView();
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreCallsList();
            }
        });
        // The badge counts all calls plus one when any conference call exists. Example: three
        // calls, two of them in a conference, shows 4; one call with no conference gives 1, and
        // the badge stays hidden.
        Core core = LinphoneManager.getCoreSafely();
        if (core != null) {
            TextView mLogos = (TextView) contentView.findViewById(R.id.tvMoreCalls);

            List<Call> allCalls = CallUtils.getCalls(core);
            int calls = allCalls.size();

            List<Call> cons = CallUtils.getConferenceCalls(core);
            if (cons.size() > 0) {
                calls += 1;
            }

            mLogos.setText("" + calls);
            if (calls > 1) {
                mLogos.setVisibility(View.VISIBLE);
            } else {
                mLogos.setVisibility(View.GONE);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_call_screen, menu);
        MenuItem menuItem = menu.findItem(R.id.action_more);
        // Replaces the plain menu item with a custom layout whose tvMoreCalls badge
        // onPrepareOptionsMenu fills in.
        MenuItemCompat.setActionView(menuItem, R.layout.menu_more_calls);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so it may decline a ringing call or relaunch
        // the call activity instead of simply going back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The arrows animate only while the incoming options layout is visible;
        // showIncomingFragment shows that layout and showCallFragment2 hides it, and regaining
        // focus restarts the animation.
        if (mCallOptionsLayout.getVisibility() != View.VISIBLE)
            return;
        if (hasFocus)
            startArrowAnimations();
    }

    @Override
    public void onBackPressed() {
        // Back first declines a ringing incoming call and stops there. Otherwise it goes back only
        // when this screen is on top of its task; when it is not, ensureCallScreenOnTop has
        // already relaunched the call activity and finished this one.
        if (terminateIncomingCall()) {
        } else if (ensureCallScreenOnTop()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the video info listener added at the end of onCreate.
        LinphoneManager.removeVideoInfoListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParkingFailedReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch intent runs the same call selection that onCreate runs.
        displayFromIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the call list opened by openMoreCallsList and 1 from the
        // transfer screen opened by onVideoStateChanged; the settings screen's code 99 is not
        // handled.
        if (requestCode == 0) {
            // The current call's conference state is read before any case changes mCurrentCall, so
            // the video reset below refers to the call that was showing. Server conference mode
            // asks CallUtils; otherwise the check is whether the call belongs to a local
            // conference.
            boolean conModeEnabled = AppUtils.isServerConferenceEnabled(this);
            boolean isShowingConf;

            if (conModeEnabled) {
                isShowingConf = CallUtils.isServerConference(mCurrentCall);
            } else {
                isShowingConf = mCurrentCall.getConference() != null; // based on ui
            }

            switch (resultCode) {
                case 4:
                    // a call was selected from the list
                    String selectedCall = data.getStringExtra("com.welsanor.call.more.FrsipMoreCallsActivity.SELECTED_CALL_D");

                    // findCallById looks up the returned id in the core. When the result differs
                    // from the shown call, the old presenter is refreshed first and then replaced
                    // by displaySelectedCall2, which also sets mCurrentCall; picking the same call
                    // only refreshes the timer.
                    Call aCall = CallUtils.findCallById(mCore, selectedCall);

                    if (mCurrentCall != aCall) {
                        onCallUpdated();
                        displaySelectedCall2(aCall, CallUtils.isVideoActive(aCall));
                    } else {
                        onCallResumed(mCurrentCall);
                    }
                    // When the screen had been showing a conference, video is turned off on
                    // whichever presenter is current now.
                    if (isShowingConf && mCallPresenter != null) {
                        mCallPresenter.onVideoSwitched(false);
                        mCallPresenter.setVideoFromRemote(false);
                    }
                    break;
                case 3: {
                    // a call was selected by its position in the list of all calls
                    int position = data.getIntExtra("com.welsanor.call.more.FrsipMoreCallsActivity.CALL_POSITION", 0);
                    List<Call> allCalls = getAllCalls();
                    if (position < allCalls.size()) {
                        Call positionCall = allCalls.get(position);
                        if (mCurrentCall != positionCall) {
                            mCurrentCall = positionCall;
                        }
                        onCallUpdated();
                        displaySelectedCall2(positionCall, CallUtils.isVideoActive(positionCall));
                    }
                    break;
                }
                case 2:
                    // app is closed
                    finish();
                    break;
                case 5:
                    // start consultation
                    startConsultation(data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID"),
                            data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME"),
                            data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER"));
                    break;
                case 6:
                    // a conference call was switched to single call, switch back
                    if (conModeEnabled) {
                        // Server conference mode picks the first paused call; otherwise the first
                        // local conference call is picked.
                        List<Call> paused = getPausedCalls();
                        displayCall(paused.get(0));
                    } else {
                        List<Call> cons = getConferenceCalls();
                        displayCall(cons.get(0));
                    }
                    break;

                case 7:
                    // The same id lookup as case 4, but displayCall posts the fragment swap to
                    // mainHandler, and video is allowed again on the presenter held at this point.
                    selectedCall = data.getStringExtra("com.welsanor.call.more.FrsipMoreCallsActivity.SELECTED_CALL_D");

                    aCall = CallUtils.findCallById(mCore, selectedCall);

                    if (mCurrentCall != aCall) {
                        mCurrentCall = aCall;
                        // toggle view to single / conference mode
                        displayCall(aCall);
                    } else {
                        onCallResumed(mCurrentCall);
                    }
                    if (isShowingConf && mCallPresenter != null) {
                        mCallPresenter.onVideoSwitched(false);
                        mCallPresenter.setVideoFromRemote(false);
                    }

                    if (mCallPresenter != null) {
                        mCallPresenter.setVideoAllowed(true);
                    }
                    // Posted after displayCall's runnable on the same handler, so the chosen call
                    // is shown before finishRequested is set and the screen finishes; if the
                    // screen is not on top, ensureCallScreenOnTop relaunches the call activity
                    // instead.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ensureCallScreenOnTop()) {
                                finishRequested = true;
                                FrsipCallScreenActivity.this.finish();
                            }
                        }
                    });
                    break;
            }
        } else if (requestCode == 1) {
            // From the transfer screen only the consultation result is handled.
            switch (resultCode) {
                case 5:
                    // start consultation
                    startConsultation(data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID"),
                            data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME"),
                            data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER"));
                    break;
            }
        }
    }

    /**
     * Initializes arrow views and swipe buttons.
     */
    public final void initSwipeButtons() {
        rightArrowView = (TextView) findViewById(R.id.tvArrowToRight);
        leftArrowView = (TextView) findViewById(R.id.tvArrowToLeft);

        answerSwipeButton = (SwipeButton) findViewById(R.id.sbAnswer);
        declineSwipeButton = (SwipeButton) findViewById(R.id.sbDecline);

        // The center is half the screen width in pixels, and the integer division happens before
        // the value widens to float. Example: 1081 pixels gives 540, not 540.5.
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        centerX = displayMetrics.widthPixels / 2;

        /*** right to left **/
        answerSwipeButton.setRightToLeft(true);
        // Answer is swiped right to left and decline left to right; both buttons report to this
        // activity's onSwipeComplete.
        answerSwipeButton.setCenterPos(centerX);
        answerSwipeButton.setOnDetectCallEventListener(this);

        /*** left to right **/
        declineSwipeButton.setRightToLeft(false);
        declineSwipeButton.setCenterPos(centerX);
        declineSwipeButton.setOnDetectCallEventListener(this);
    }

    @Override
    public void setDragEnabled(boolean visible) {
        // Showing the arrows starts their animations; hiding them clears the animations first.
        if (visible) {
            rightArrowView.setVisibility(View.VISIBLE);
            leftArrowView.setVisibility(View.VISIBLE);
            startArrowAnimations();
        } else {
            clearArrowAnimations();
            rightArrowView.setVisibility(View.GONE);
            leftArrowView.setVisibility(View.GONE);
        }
    }

    public final void startArrowAnimations() {
        // Each arrow moves 10 percent of its parent's width, the right arrow to the right and the
        // left arrow to the left, while fading from 0.9 to fully transparent, repeating each
        // second without end. Passing true makes the set share one interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.1f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        translate.setDuration(1000);
        translate.setRepeatCount(Animation.INFINITE);
        set.addAnimation(translate);

        Animation fade = new AlphaAnimation(0.9f, 0f);
        fade.setDuration(1000);
        fade.setRepeatCount(Animation.INFINITE);
        set.addAnimation(fade);

        rightArrowView.requestLayout();
        rightArrowView.startAnimation(set);

        /**LEFT **/

        AnimationSet set2 = new AnimationSet(true);

        Animation translate2 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.1f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        translate2.setDuration(1000);
        translate2.setRepeatCount(Animation.INFINITE);
        set2.addAnimation(translate2);

        Animation fade2 = new AlphaAnimation(0.9f, 0f);
        fade2.setDuration(1000);
        fade2.setRepeatCount(Animation.INFINITE);
        set2.addAnimation(fade2);

        leftArrowView.requestLayout();
        leftArrowView.setAnimation(set2);
    }

    public final void clearArrowAnimations() {
        // Stops both repeating arrow animations and leaves visibility to the caller.
        rightArrowView.clearAnimation();
        leftArrowView.clearAnimation();
    }

    /**
     * Displays list of active calls, conference calls are separated from any other calls
     */
    public final void openMoreCallsList() {
        // Video is disallowed before leaving so that onPause skips the service update; onPause
        // then allows it again.
        if (mCallPresenter != null) {
            mCallPresenter.setVideoAllowed(false);
        }

        Intent moreCalls = new Intent(FrsipCallScreenActivity.this, getMoreCallsActivityClass());
        // A call must be shown, because its log id is read without a check. CLEAR_TOP with
        // SINGLE_TOP reuses a list screen already on the stack, and request code 0 sends its
        // result to the first branch of onActivityResult.
        moreCalls.putExtra("com.welsanor.call.more.FrsipMoreCallsActivity.CURRENT_CALL_ID", mCurrentCall.getCallLog().getCallId());
        moreCalls.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(moreCalls, 0);
    }

    /**
     * Gets all active calls
     *
     * @return list of active Linphone Calls
     */
    public final List<Call> getActiveCalls() {
        // Each of these getters returns a new empty list when no core exists, so callers can test
        // the size without a null check.
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return new ArrayList<>();
        }
        return CallUtils.getActiveCallsOf(core);
    }

    /**
     * Gets conference calls only
     *
     * @return list of current in conference Linphone Calls
     */
    public final List<Call> getConferenceCalls() {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return new ArrayList<>();
        }
        return CallUtils.getConferenceCalls(core);
    }

    /**
     * Gets paused calls only
     *
     * @return list of paused Linphone Calls
     */
    public final List<Call> getPausedCalls() {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return new ArrayList<>();
        }
        return CallUtils.getPausedCalls(core);
    }

    /**
     * Gets all calls
     *
     * @return list of all Linphone Calls
     */
    public final List<Call> getAllCalls() {
        Core core = LinphoneManager.getCoreSafely();
        if (core == null) {
            return new ArrayList<>();
        }
        return CallUtils.getCalls(core);
    }

    /**
     * Retrieves the current call, or the very first call of a conference,
     * or a call paused, in that order
     *
     * @return current call
     */
    public final Call getCurrentOrLatestCall() {
        // The lookup runs in this order: the core's current call. Next, in server conference mode,
        // the first paused call; otherwise the first conference call, taken only while the core is
        // in a conference. Then the service's active call, and last the newest entry of the active
        // list.
        Call call = mCore.getCurrentCall();

        if (call == null) {
            boolean conModeEnabled = AppUtils.isServerConferenceEnabled(this);
            if (conModeEnabled) {
                Call conCall = getPausedCalls().size() > 0 ? getPausedCalls().get(0) : null;
                if (conCall != null) {
                    call = conCall;
                }
            } else {
                Call conCall = getConferenceCalls().size() > 0 ? getConferenceCalls().get(0) : null;

                if (conCall != null) {
                    if (mCore.isInConference()) {
                        call = conCall;
                    }
                }
            }
        }

        if (call == null) {
            if (getCallService() != null && getCallService().getActiveCall() != null) {
                call = getCallService().getActiveCall();
            }
        }

        // Example: with no current, paused, conference or service call and three active calls,
        // index 2 is returned. displayFromIntent and onCallEnded reach this only after seeing a
        // non-empty active list.
        return call == null ? getActiveCalls().get(getActiveCalls().size() - 1) : call;
    }

    public void onHideWebClicked(View view) {
        // Hides the incoming screen's web content and then unpauses the call presenter; either one
        // may be null, depending on which fragment is showing.
        if (mCallFragment != null) {
            mCallFragment.hideWeb();
        }
        if (mCallPresenter != null) {
            mCallPresenter.setPaused(false);
        }
    }

    /**
     * Acts only while the incoming presenter exists.
     */
    public void onIncomingCallMuteClicked(View view) {
        if (mCallFragment != null) {
            mCallFragment.toggleMute();
        }
    }

    /**
     * Decide which fragment to show in the main View when opening the activity
     *
     * @param intent intent coming from service or parent
     */
    public final void displayFromIntent(Intent intent) {
        Logger2.log("Display call from intent");
        List<Call> activeCalls = getActiveCalls();
        // With no active calls there is nothing to show. finish runs only when the screen is on
        // top, since otherwise ensureCallScreenOnTop has already finished it.
        if (activeCalls.size() == 0) {
            Logger2.log("no active calls. Invalid state");

            if (ensureCallScreenOnTop()) {
                finish();
            }

            return;
        }
        Call currentCall;
        // The CURRENT extra redisplays the call already on screen and needs mCurrentCall to be
        // set, so on a fresh activity the later branches handle the intent.
        if (intent.hasExtra("com.welsanor.call.FrsipCallScreenActivity.CURRENT")
                && intent.getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.CURRENT", false)
                && mCurrentCall != null) {
            // user requested to see the current call
            displayCall(mCurrentCall);
        } else if (intent.getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.INCOMING", false)) {
            //Look for the incoming call in the active calls list, and display it
            currentCall = null;
            // Scans from the end of the active list, so the newest ringing call is chosen when
            // several are ringing.
            for (int i = activeCalls.size() - 1; i >= 0; i--) {
                Call coreCall = activeCalls.get(i);
                if (Call.State.IncomingReceived == coreCall.getState()) {
                    currentCall = coreCall;
                    break;
                }
            }
            // When no call is ringing, the latest call is shown as a normal call with video off.
            if (currentCall == null) {
                // Trying to display incoming call when none is received. Showing latest
                currentCall = getCurrentOrLatestCall();
                showCallFragment2(currentCall, false);
            } else {
                // answer automatically if requested
                boolean autoAnswer = intent.getBooleanExtra("com.welsanor.call.service.FrsipCallService.AUTO_ANSWER", false);
                scheduleAutoAnswer(autoAnswer, currentCall);

                // show the correct fragment
                showIncomingFragment(currentCall);

                // slide arrows to direct the user to the swipe to answer button
                if (activeCalls.size() > 1) {
                    // Animated only when another call is active besides the ringing one.
                    startArrowAnimations();
                }
            }
        } else {
            // Default path: the latest call is shown as incoming while it is still ringing;
            // otherwise the intent's VIDEO_ENABLED extra marks it as a video call before the call
            // fragment is built.
            currentCall = getCurrentOrLatestCall();
            boolean isVideoEnabled = intent.getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED", false);

            Logger2.log("TAG_VIDEO: displayCallFromIntent(): isVideoEnabled: " + isVideoEnabled);

            if (currentCall.getState() == Call.State.IncomingReceived) {
                showIncomingFragment(currentCall);
            } else {
                if (isVideoEnabled) {
                    CallUtils.setCallVideo(currentCall, true);
                }
                showCallFragment2(currentCall, isVideoEnabled);
            }
        }

        // screen orientation listener
        mOrientationEvetListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int aRotation) {
                int newOrientation = getWindowManager().getDefaultDisplay().getRotation();
                if (aRotation == ORIENTATION_UNKNOWN) return;
                if (FrsipCallScreenActivity.this.orientation == newOrientation) return;
                if (mCore == null) return;
                if (mCurrentCall == null) return;
                FrsipCallScreenActivity.this.orientation = newOrientation;
                updateDeviceRotation();
            }
        };

        // Reads the activity's own intent, not the parameter, and removes the extra after use so
        // the list does not open again on a later pass.
        if (getIntent().getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.OPEN_CALL_LIST", false)) {
            openMoreCallsList();
            getIntent().removeExtra("com.welsanor.call.FrsipCallScreenActivity.OPEN_CALL_LIST");
        }
    }

    /**
     * Answers the incoming call automatically after a short delay, routed to the available audio device.
     */
    public final void scheduleAutoAnswer(boolean autoAnswer, final Call call) {
        // The delay is 400 ms when AppUtils.isActivityCreated returns true and 10 ms otherwise; it
        // is computed even when nothing gets scheduled.
        int delay;
        if (AppUtils.isActivityCreated()) {
            Logger2.log("TAG_VIDEO: isAppInBackground");
            delay = 400;
        } else {
            delay = 10;
        }
        if (autoAnswer) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs the swipe-answer path first, so the incoming presenter gets the same
                    // video choice a manual swipe gives, then answers through Bluetooth, headset
                    // or the default route, in that order of preference.
                    FrsipCallScreenActivity.this.onSwipeComplete(true);
                    AudioRouteHelper.Router router = AudioRouteHelper.ROUTER;
                    if (router.isBluetoothActive()) {
                        router.answerWithBluetooth(call, true);
                    } else if (router.isHeadsetActive()) {
                        router.answerWithHeadset(call, true);
                    } else {
                        router.answerWithDefault(call, true);
                    }
                }
            }, delay);
        }
    }

    /**
     * Displays the given call with the incoming or the call fragment, depending on its state
     *
     * @param call the call to be showed
     */
    public final void displayCall(final Call call) {
        // Posted to mainHandler, so the fragment swap runs after the current work and in order
        // with other posts; a null call is dropped inside the runnable. Video follows the call's
        // current params.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (call == null) {
                    return;
                }
                if (call.getState() == Call.State.IncomingReceived) {
                    showIncomingFragment(call);
                } else {
                    showCallFragment2(call, call.getCurrentParams().isVideoEnabled());
                }
            }
        });
    }

    public final void displaySelectedCall2(Call aCall, boolean isVideoEnabled) {
        Logger2.log("TAG_VIDEO: displaySelectedCall(): isVideoCall: " + isVideoEnabled);
        if (aCall.getState() == Call.State.IncomingReceived) {
            showIncomingFragment(aCall);
        } else {
            showCallFragment2(aCall, isVideoEnabled);

            // Selecting a held call resumes it. The toggle uses the presenter that
            // showCallFragment2 just created, which is assigned even when the fragment swap is
            // skipped.
            if (CallManager.isCallPaused(aCall.getCore(), aCall)) {
                // if the selected call was on hold, resume it
                mCallPresenter.toggleHold();
            }
        }
    }

    public void refreshCallPresenter() {
        // Same as onCallUpdated but without the null check, so a call presenter must exist.
        mCallPresenter.start();
    }

    /**
     * Opens the transfer screen for the given call.
     *
     * @param videoStatus the id of the call to transfer
     */
    @Override
    public void onVideoStateChanged(String videoStatus) {
        // Video is disallowed before leaving, as for the call list; the result returns under
        // request code 1, where only the start of a consultation is handled.
        if (mCallPresenter != null) {
            mCallPresenter.setVideoAllowed(false);
        }

        Intent transferCall = new Intent(FrsipCallScreenActivity.this, TransferCallActivity.class);
        transferCall.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", videoStatus);
        startActivityForResult(transferCall, 1);
    }

    @Override
    public void onVideoShown() {
        // The tag records whether onControlsShown may show this button again later.
        mSwitchCameraButton.setVisibility(View.VISIBLE);
        mSwitchCameraButton.setTag(true);
    }

    @Override
    public void onVideoHidden() {
        mSwitchCameraButton.setVisibility(View.GONE);
        mSwitchCameraButton.setTag(false);
    }

    @Override
    public void onControlsShown() {
        // Leaves full screen; setting the quality icon tag to true lets setQualityIcon show the
        // icon again.
        mIsFullScreen = false;
        getSupportActionBar().show();
        mNameView.setVisibility(View.VISIBLE);
        mQualityIcon.setVisibility(View.VISIBLE);
        mQualityIcon.setTag(true);
        mCallTimer.setVisibility(View.VISIBLE);

        // Switch-camera reappears only for a call that is not ringing and mute only for a ringing
        // one, and each also needs its Boolean tag to be true.
        boolean incoming = mCurrentCall != null && mCurrentCall.getState() == Call.State.IncomingReceived;

        if ((boolean) mSwitchCameraButton.getTag() && !incoming)
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        if ((boolean) mIncomingMuteButton.getTag() && incoming)
            mIncomingMuteButton.setVisibility(View.VISIBLE);

        // Hide-web appears when the incoming presenter reports its fragment ready or the call
        // presenter is loading web content.
        if ((mCallFragment != null && mCallFragment.isFragmentReady()) || (mCallPresenter != null && mCallPresenter.isWebLoading())) {
            mHideWebButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the controls and switches to full screen.
     */
    @Override
    public void onCallPaused() {
        // Mirrors onControlsShown: the same conditions decide which buttons hide, and setting the
        // quality icon tag to false keeps setQualityIcon from showing it.
        mIsFullScreen = true;
        getSupportActionBar().hide();
        mNameView.setVisibility(View.GONE);
        mQualityIcon.setVisibility(View.GONE);
        mQualityIcon.setTag(false);
        mCallTimer.setVisibility(View.GONE);

        boolean incoming = mCurrentCall != null && mCurrentCall.getState() == Call.State.IncomingReceived;

        if ((boolean) mSwitchCameraButton.getTag() && !incoming)
            mSwitchCameraButton.setVisibility(View.GONE);
        if ((boolean) mIncomingMuteButton.getTag() && incoming)
            mIncomingMuteButton.setVisibility(View.GONE);

        if ((mCallFragment != null && mCallFragment.isFragmentReady()) || (mCallPresenter != null && mCallPresenter.isWebLoading())) {
            mHideWebButton.setVisibility(View.GONE);
        }

    }

    public final void setToolbarScrollFlags(boolean visible) {
        // When visible is true, the toolbar, name and timer scroll off and come back together;
        // when false, flags of 0 pin them in place.
        int scrollFlags = visible ? AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL : 0;
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(scrollFlags);

        ViewGroup.LayoutParams nameParams = mNameView.getLayoutParams();
        ViewGroup.LayoutParams timerParams = mCallTimer.getLayoutParams();

        // When the name or timer view is not a direct child of the AppBarLayout, its
        // RelativeLayout parent's params are used instead, and those must then be AppBarLayout
        // params for the casts below.
        if (!(nameParams instanceof AppBarLayout.LayoutParams)) {
            RelativeLayout parent = (RelativeLayout) mNameView.getParent();
            nameParams = parent.getLayoutParams();
        }

        if (!(timerParams instanceof AppBarLayout.LayoutParams)) {
            RelativeLayout parent = (RelativeLayout) mCallTimer.getParent();
            timerParams = parent.getLayoutParams();
        }

        ((AppBarLayout.LayoutParams) nameParams).setScrollFlags(scrollFlags);
        ((AppBarLayout.LayoutParams) timerParams).setScrollFlags(scrollFlags);

        // Asks the toolbar's parent for a new layout pass so the changed flags take effect.
        mToolbar.getParent().requestLayout();
    }

    @Override
    public void setQualityIcon(final int imageRes) {
        // The image always updates, but a hidden icon is shown again only when its tag says
        // controls are visible, so full screen keeps it hidden.
        if (mQualityIcon.getVisibility() != View.VISIBLE && (boolean) mQualityIcon.getTag()) {
            mQualityIcon.setVisibility(View.VISIBLE);
        }
        mQualityIcon.setImageResource(imageRes);
    }

    /**
     * Shows Incoming call fragment when a call is received
     */
    public final void showIncomingFragment(Call aCall) {
        Logger2.log("Incoming call received. Showing incoming fragment");
        mCurrentCall = aCall;

        IncomingCallFragment incomingFragment = new IncomingCallFragment();
        // No call presenter exists while the call rings, so presenter-guarded code such as
        // onCallUpdated does nothing until showCallFragment2 creates one.
        mCallPresenter = null;

        mQualityIcon.setVisibility(View.GONE);

        // The factory binds the new presenter to the fragment instance created above and passes
        // this activity as its listener.
        mCallFragment = createIncomingFragment(this, incomingFragment, mCore, aCall, DeviceFeatures.isTabletLayout(), this);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container_body, incomingFragment);
        // commitAllowingStateLoss lets this replacement run even after the activity's state has
        // been saved.
        transaction.commitAllowingStateLoss();

        // Shows the swipe layout, which also allows onWindowFocusChanged to restart the arrows.
        mCallOptionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the call fragment for an answered or outgoing call
     */
    public final void showCallFragment2(Call aCall, boolean isVideoEnabled) {
        Logger2.log("Call received. Showing call fragment");
        Logger2.log("TAG_VIDEO: showCallFragment(): isVideoCall: " + isVideoEnabled);

        // Consultation details are cleared first when this call is the consultation target.
        clearConsultationInfo(aCall);
        // Removing INCOMING from the activity's intent keeps a later
        // displayFromIntent(getIntent()) from taking the ringing path for a call that has been
        // answered.
        getIntent().removeExtra("com.welsanor.call.FrsipCallScreenActivity.INCOMING");
        mCurrentCall = aCall;

        // The fragment takes the subclass's background color, and the presenter created below is
        // bound to it.
        CallFragment callFragment = CallFragment.newInstance(getBackgroundColor());

        // update video status
        isVideoEnabled = isVideoEnabled
                || (getIntent().getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED", false)
                && mCore.isVideoEnabled()
                && CallUtils.isVideoActive(aCall));

        // The argument takes priority; otherwise video needs the intent's VIDEO_ENABLED extra,
        // core video and the call's own video mark to all be true. Example: argument false, extra
        // true, core true and mark false gives false.
        Logger2.log("TAG_VIDEO: isVideoEnabled: " + isVideoEnabled);
        Logger2.log("TAG_VIDEO: VIDEO_ENABLED: " + getIntent().getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED", false));
        Logger2.log("TAG_VIDEO: mCore.isVideoEnabled(): " + mCore.isVideoEnabled());
        Logger2.log("TAG_VIDEO: LinphoneUtils.isVideoEnabledUserData(call): " + CallUtils.isVideoActive(aCall));

        // The incoming presenter is dropped, and a call presenter is always created, even when the
        // fragment swap below is skipped.
        mCallFragment = null;
        mCallPresenter = createCallPresenter(getApplicationContext(), callFragment, mCore, aCall,
                isVideoEnabled, DeviceFeatures.isTabletLayout(), getCallService(), this);

        // create current call fragment
        FragmentManager fm = getSupportFragmentManager();

        // do not replace the fragment once the state is saved
        if (!fm.isStateSaved()) {
            // When the state is already saved, the fragment, the toolbar flags and the options
            // layout all stay as they were.
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.container_body, callFragment);
            transaction.commit();

            // Pins the toolbar and hides the swipe layout once the call fragment is in place.
            setToolbarScrollFlags(false);
            mCallOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallStarted(final Call call, boolean isVideoCall) {
        // The timer and title are refreshed before the buttons are set; mute belongs to ringing
        // calls only, so it is hidden here.
        onCallResumed(call);
        updateTitle(call);

        mHideWebButton.setVisibility(mCallPresenter.isWebLoading() ? View.VISIBLE : View.GONE);

        mIncomingMuteButton.setVisibility(View.GONE);
        mSwitchCameraButton.setVisibility(isVideoCall ? View.VISIBLE : View.GONE);

        // Video calls send the current display rotation to the core.
        if (isVideoCall) {
            updateDeviceRotation();
        }

        // Computed now but used in a posted runnable after the fragment work: a full-screen video
        // call keeps its controls hidden, and any other call restarts the auto-hide timer.
        final boolean fullScreenPreview = mIsFullScreen && CallUtils.isVideoActive(call);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallPresenter != null) {
                    if (fullScreenPreview)
                        mCallPresenter.hideControls();
                    else
                        mCallPresenter.resetAutoHide();
                }
            }
        });
    }

    public final void updateTitle(Call aCall) {
        if (aCall == null) {
            return;
        }
        // How a conference is detected depends on the mode: server conference mode asks CallUtils,
        // otherwise the call must belong to a local conference.
        boolean conModeEnabled = AppUtils.isServerConferenceEnabled(this);
        List<Call> conCalls = null;

        boolean isEachShowingConf;

        if (conModeEnabled) {
            isEachShowingConf = CallUtils.isServerConference(aCall);
        } else {
            isEachShowingConf = aCall.getConference() != null;
        }

        if (isEachShowingConf) {
            if (conModeEnabled) {
                conCalls = CallUtils.getServerConferenceCalls();
            } else {
                conCalls = CallUtils.getConferenceCalls(mCore);
            }
            // A conference title takes the app name and the participant count; a single-call title
            // takes the app name only.
            getSupportActionBar().setTitle(getString(R.string.conference_names, AppUtils.getAppName(this), "" + conCalls.size()));

        } else {
            getSupportActionBar().setTitle(getString(R.string.call_title, AppUtils.getAppName(this)));
        }

        // Conference names are joined with a comma and a space in list order, while a single call
        // uses its own remote name. Example: two participants give the count 2 in the title and
        // both names separated by a comma.
        String callName = "";
        if (conCalls != null) {
            for (Call conCall : conCalls) {
                if (!callName.isEmpty()) {
                    callName += ", ";
                }
                callName += CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), conCall);
            }
        } else {
            callName = CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), aCall);
        }

        mNameView.setText(callName);
        // On tablet layouts the name is also pushed into whichever presenter exists.
        if (DeviceFeatures.isTabletLayout()) {
            if (mCallFragment != null) {
                mCallFragment.setCallerName(callName);
            }
            if (mCallPresenter != null) {
                mCallPresenter.setFullName(callName);
            }
        }
    }

    @Override
    public void onCallStateChanged2(Call aCall, Call.State state, String message) {
        Logger2.log("FrsipCallScreenActivity  Call State [ " + state + " ]");
        Logger2.log("Call with ID [%s] state changed: [%s]", aCall.getCallLog().getCallId(), state);
        Logger2.log("mCurrentCall with ID [%s]", mCurrentCall.getCallLog().getCallId());

        // handle other possible calls
        if (aCall != mCurrentCall) {
            // Events for any call other than the one on screen are dropped by identity before any
            // presenter update.
            Logger2.log("FrsipCallScreenActivity onCallStateChanged received but call is different. Ignore.");
            return;
        }

        // The transfer prompt and hold buttons are refreshed on every state change of the call on
        // screen.
        if (mCallPresenter != null) {
            mCallPresenter.updateTransferPrompt();
            mCallPresenter.updateHoldButtons();
        }

        // After the identity check above, a call that CallUtils does not treat as the same call
        // only refreshes the menu.
        if (!CallUtils.isSameCall(mCurrentCall, aCall)) {
            supportInvalidateOptionsMenu();
            return;
        }

        // The timer text and the menu badge follow the new state.
        onCallResumed(aCall);

        boolean incomingVideoState;
        // The core reference is used only later, to decide whether an ended call gets terminated.
        Core lp = LinphoneManager.getCoreSafely();

        // check the local camera only for incoming calls
        if (aCall.getDir() == Call.Dir.Incoming) {
            // incoming call
            incomingVideoState = aCall.isCameraEnabled();
        } else {
            // outgoing call
            incomingVideoState = true;
        }

        // Video counts only when the local camera allows it for an incoming call (outgoing calls
        // skip that check), both current and remote params carry video, and the call is not a
        // consultation. Example: an incoming call with its camera off gives false even when both
        // sides negotiated video.
        boolean isVideoEnabledForChat = aCall.getCurrentParams() != null && aCall.getCurrentParams().isVideoEnabled();
        boolean isVideoBeingReceivedThroughChat = aCall.getRemoteParams() != null && aCall.getRemoteParams().isVideoEnabled();

        boolean videoState = !CallUtils.isConsultation(this, aCall) && incomingVideoState && isVideoEnabledForChat && isVideoBeingReceivedThroughChat;

        // OutgoingRinging only records the expected state, and StreamsRunning applies it and
        // refreshes the presenter. UpdatedByRemote refreshes only when the state changed, without
        // storing it. End, Released and Error terminate the call, hand over to onCallEnded and
        // reset both flags.
        if (state == Call.State.OutgoingRinging) {
            mVideoState = videoState;
        } else if (state == Call.State.StreamsRunning) {
            // just received 200 Ok.
            if (mCallPresenter != null) {
                // The video buttons update first; then the call's video mark, the layout and the
                // presenter follow the negotiated state, and mVideoState is stored last.
                mCallPresenter.updateVideoButtons();
            }

            CallUtils.setCallVideo(aCall, videoState);

            applyVideoState(videoState);

            onCallUpdated();

            mVideoState = videoState;
        } else if (state == Call.State.UpdatedByRemote) {
            // update the layout
            if (mVideoState != videoState) {
                onCallUpdated();
            }
        } else if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
            // call finished, change status
            if (lp != null) {
                // terminate runs only while a core exists.
                aCall.terminate();
            }

            onCallEnded();

            mVideoState = false;
            mVideoPending = false;
        }

        mLastCallState = state;
    }

    @Override
    public void onCallResumed(Call aCall) {
        if (aCall == null) {
            return;
        }
        // The chronometer stops first so that every non-active state shows fixed text; only the
        // active branch starts it again.
        mCallTimer.stop();

        // The checks run in this order, and the first state that matches sets the text.
        if (CallManager.isOutgoingStarting(aCall)) {
            mCallTimer.setText(R.string.calling);
        } else if (CallManager.isOutgoingRinging(aCall)) {
            mCallTimer.setText(R.string.ringing);
        } else if (CallManager.isIncomingRinging(aCall)) {
            // disable incoming video from showing.
            aCall.setCameraEnabled(false);
            // The ringing text tells a video offer from a voice offer by the remote params.
            if (aCall.getRemoteParams() != null && aCall.getRemoteParams().isVideoEnabled())
                mCallTimer.setText(R.string.call_incoming_video_call);
            else
                mCallTimer.setText(R.string.call_incoming_voice_call);
        } else if (CallManager.isCallConnected(aCall)) {
            mCallTimer.setText(R.string.notification_connecting);
        } else if (CallManager.isCallPaused(mCore, aCall)) {
            mCallTimer.setText(R.string.on_hold);
        } else if (CallManager.isCallEnded(aCall)) {
            mCallTimer.setText(R.string.call_ended);
        } else if (CallManager.isCallActive(aCall)) {
            // The base is moved back by the elapsed time so the chronometer counts up from it.
            // Example: a 65-second call gives a base of elapsedRealtime minus 65000 and shows
            // 01:05. A consultation counts instead from the start time CallManager stores in
            // milliseconds.
            long secondsElapsed = aCall.getDuration();
            if (CallUtils.isConsultation(this, aCall)) {
                long consultationSeconds = CallManager.getInstance().getCallStartTime();
                secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - consultationSeconds);
            }

            mCallTimer.setBase(SystemClock.elapsedRealtime() - secondsElapsed * 1000);
            mCallTimer.start();
        }

        // Invalidating the menu runs onPrepareOptionsMenu again, which recounts the calls for the
        // badge.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCallEnded() {
        // check for active calls existing
        if (getActiveCalls().size() > 0 && !DeviceFeatures.isTablet(this)) {
            // A phone with calls left picks the next call, opens the list and queues that call for
            // display; a tablet, or a phone with no calls left, closes the screen when it is on
            // top.
            mCurrentCall = getCurrentOrLatestCall();
            // on mobile, go back to the list only if there are other calls in the list
            openMoreCallsList();
            displayCall(mCurrentCall);
        } else if (ensureCallScreenOnTop()) {
            finish();
        }
    }

    @Override
    public void onInfoMessage(Core lc, Call call, InfoMessage linphoneInfoMessage) {
        // The INFO message body is read as UTF-8 text and passed to the XML handler.
        String receivedMessage = linphoneInfoMessage.getContent().getUtf8Text();
        handleCallInfoMessage(call, receivedMessage);
    }

    @Override
    public void onVideoInfoReceived(final Call call, final boolean isRemoteVideoEnabled) {
        Logger2.log("DAUDIO, videoInfoReceived(, isRemoteVideoEnabled: " + isRemoteVideoEnabled);
        // Only remote video turning on is forwarded. The presenter call is posted to mainHandler
        // and is skipped if no call presenter exists by the time it runs.
        if (!isRemoteVideoEnabled) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallPresenter != null) {
                    Logger2.log("DAUDIO, call mCallPresenter.videoInfoReceived(call, true)");
                    mCallPresenter.onVideoInfoReceived(call, true);
                }
            }
        });
    }

    @Override
    public void onIncomingCallAnswered2(Call call, boolean isVideoCall) {
        Logger2.log("TAG_VIDEO: onIncomingCallAnswered(): isVideoCall:  " + isVideoCall);

        // update call icon tag
        mHideWebButton.setTag(false);
        // Both incoming-only button tags are reset so those buttons stay hidden on the call
        // screen.
        mIncomingMuteButton.setTag(false);

        // With the video UI enabled, the answer follows the caller's choice: the call is marked,
        // and for video the camera and params are turned on, the peer flag becomes video_accepted
        // and mVideoState is set before the fragment is built. Otherwise the call is forced to
        // audio.
        if (CallManager.isVideoUiEnabled(this)) {
            CallUtils.setCallVideo(call, isVideoCall);
            if (isVideoCall) {
                call.setCameraEnabled(true);
                setVideoEnabled3(call, true);

                // update the received preview flag
                CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "video_accepted");

                mVideoState = true;
            }
            showCallFragment2(call, isVideoCall);
        } else {
            CallUtils.setCallVideo(call, false);
            showCallFragment2(call, false);
        }
    }

    public final void setIncomingVideo(final boolean isVideoCall) {
        // Needs the incoming presenter; the answer button moves back to its start after the video
        // choice is passed on.
        if (mCallFragment == null) {
            return;
        }
        mCallFragment.setVideoFromIncoming(isVideoCall);
        answerSwipeButton.resetPosition();
    }

    public void answerIncomingCall2() {
        // user swiped the screen to answer
        Logger2.log("TAG_VIDEO: answerIncomingCall()");

        // Answers with video exactly when the remote params offer video.
        if (mCurrentCall != null && mCurrentCall.getRemoteParams() != null
                && mCurrentCall.getRemoteParams().isVideoEnabled()) {
            setIncomingVideo(true);
        } else {
            setIncomingVideo(false);
        }
    }

    public final boolean terminateIncomingCall() {
        // Declines only a ringing incoming call and then returns true, so onBackPressed stops
        // there; any other state returns false.
        if (mCurrentCall != null && mCurrentCall.getState() == Call.State.IncomingReceived) {
            mCurrentCall.terminate();
            onCallEnded();
            return true;
        }

        return false;
    }

    @Override
    public void hideIncomingOptions() {
        // Hides the options backdrop and the hide-web button, then reuses onCallPaused to go full
        // screen.
        mIncomingOptionsBackground.setVisibility(View.GONE);
        mHideWebButton.setVisibility(View.GONE);

        onCallPaused();
    }

    @Override
    public void showIncomingOptions() {
        // Shows the backdrop, then reuses onControlsShown to leave full screen.
        mIncomingOptionsBackground.setVisibility(View.VISIBLE);
        // show the action menu if options are visible
        onControlsShown();
    }

    @Override
    public void hideMuteButton() {
        // Setting the tag to false keeps onControlsShown from showing the button again.
        mIncomingMuteButton.setTag(false);
        mIncomingMuteButton.setVisibility(View.GONE);
    }

    @Override
    public void resetIncomingOptions() {
        // Clears both incoming-button tags and then treats the call as ended.
        mHideWebButton.setTag(false);
        mIncomingMuteButton.setTag(false);
        onCallEnded();
    }

    @Override
    public void openDtmfDialpad() {
        // Video is disallowed as for the other screens, but the dialpad is started without a
        // request code, so no result returns here.
        if (mCallPresenter != null) {
            mCallPresenter.setVideoAllowed(false);
        }

        Intent dtmf = new Intent(FrsipCallScreenActivity.this, DialpadDtmfActivity.class);
        // Passes the shown call's id, so a call must be on screen, along with whether the
        // presenter has video on.
        dtmf.putExtra("com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity.CURRENT_CALL_ID", mCurrentCall.getCallLog().getCallId());
        dtmf.putExtra("com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity.IS_VIDEO_ENABLED", mCallPresenter != null && mCallPresenter.isVideoEnabled2());
        startActivity(dtmf);
    }

    public void onSwitchCameraClicked(View view) {
        if (mCallPresenter != null) {
            mCallPresenter.switchCamera();
        }
    }

    public final boolean setVideoEnabled3(Call linphoneCall, boolean isVideoCall) {
        // Permission 4 is required; without it a toast appears, false is returned and the params
        // stay as they were. With it, the H264 payload is enabled when video is being turned on
        // and is never disabled here, and the current params take the new flag.
        if (PermissionChecker.hasPermission(getApplicationContext(), 4)) {
            Core lpc = LinphoneManager.getCoreSafely();
            if (isVideoCall && lpc != null) {
                PayloadType payloadType = lpc.getPayloadType("H264", -1, -1);
                if (payloadType != null) payloadType.enable(isVideoCall);
            }

            linphoneCall.getCurrentParams().setVideoEnabled(isVideoCall);
            return true;
        }

        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_video_call_permission), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onCallResumed2(Call call) {
        // Leaves full screen, refreshes the timer and title, then shows mute and hides
        // switch-camera.
        onControlsShown();
        onCallResumed(call);
        updateTitle(call);
        mIncomingMuteButton.setVisibility(View.VISIBLE);
        mSwitchCameraButton.setVisibility(View.GONE);
    }

    @Override
    public void onSwipeComplete(boolean isAnswerCall) {
        Logger2.log("TAG_VIDEO: onDetectCallEvent(): isAnswerCall: " + isAnswerCall);
        // Answering goes through answerIncomingCall2; declining needs the incoming presenter and
        // then moves the decline button back to its start.
        if (isAnswerCall) {
            answerIncomingCall2();
        } else {
            if (mCallFragment == null) {
                return;
            }
            mCallFragment.declineCall();
            declineSwipeButton.resetPosition();
        }
    }

    /**
     * Lets the presenter refresh the current call.
     */
    public final void onCallUpdated() {
        // start makes the call presenter rebuild from its call; nothing happens while only the
        // incoming presenter exists.
        if (mCallPresenter != null) {
            mCallPresenter.start();
        }
    }

    public final void clearConsultationInfo(Call aCall) {
        // Matches only when a consultation number is stored and equals the call's remote username;
        // the peer entry keyed by the originating call id is then removed and all three fields are
        // cleared.
        if (!mConsultateToNumber.isEmpty() && aCall.getRemoteAddress().getUsername().equals(mConsultateToNumber)) {
            CallManager.getInstance().removePeer(mConsultateFromCallId);

            // consultation ended, clear details
            mConsultateToName = "";
            mConsultateToNumber = "";
            mConsultateFromCallId = "";
        }
    }

    public final void startConsultation(String fromCallId, String toName, String toNumber) {
        // Stored so that showCallFragment2 can later recognise the consultation call, and so the
        // details survive recreation through the saved state.
        mConsultateFromCallId = fromCallId;
        mConsultateToName = toName;
        mConsultateToNumber = toNumber;
        // A video call dials the target with makeCallWithName and keeps the current call marked as
        // video; an audio call uses dialNumberWithName.
        if (mCurrentCall.getCurrentParams().isVideoEnabled()) {
            CallMaker.makeCallWithName(this, mConsultateToNumber, mConsultateToName);
            CallUtils.setCallVideo(mCurrentCall, true);
        } else {
            CallMaker.dialNumberWithName(this, mConsultateToNumber, mConsultateToName);
        }
    }

    public final void handleCallInfoMessage(Call call, String receivedMessage) {
        //This is a XML String
        try {
            // Parses the message body with a namespace-aware pull parser.
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);

            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(receivedMessage));

            int eventType = parser.getEventType();
            // Walks the events up to the first docUrl start tag, passes that element's text to
            // changeRemoteVideo2 and stops; other tags are skipped. Example: a body whose docUrl
            // element holds video_declined leads to changeRemoteVideo2 with video_declined. Parse
            // and read errors are printed, and the message is then dropped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equals("docUrl")) {
                            changeRemoteVideo2(call, parser.nextText());
                            return;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void refreshVideoState() {
        // Acts only while the shown call's streams are running.
        if (mCurrentCall != null && mCurrentCall.getState() == Call.State.StreamsRunning) {
            boolean isShowingConsultation = CallUtils.isConsultation(this, mCurrentCall);
            // force change the video state of calls that have video enabled
            boolean videoState = CallUtils.isVideoActive(mCurrentCall)
                    && !isShowingConsultation;
            // When video is expected but both the camera and the current params are off, the
            // params are turned on first; the layout then switches and the presenter refreshes.
            if (videoState && !mCurrentCall.isCameraEnabled() && mCurrentCall.getCurrentParams() != null && !mCurrentCall.getCurrentParams().isVideoEnabled()) {
                setVideoEnabled3(mCurrentCall, true);
            }
            applyVideoState(videoState);

            onCallUpdated();
        }
    }

    public final void changeRemoteVideo2(Call call, String remoteCameraState) {
        Logger2.log("DAUDIO, changeRemoteVideo(), remoteCameraState: %s", remoteCameraState);
        // For video_declined: the state flag is set, the call's video mark is cleared, camera and
        // params go off only if video was on, mVideoState is cleared and the peer is recorded as
        // declined.
        if ("video_declined".equals(remoteCameraState)) {
            CallManager.getInstance().setStateFlag(call.getRemoteAddress().getUsername(), true);
            CallUtils.setCallVideo(call, false);

            // user declined the video request
            if (call.getCurrentParams().isVideoEnabled()) {
                call.setCameraEnabled(false);
                setVideoEnabled3(call, false);
            }

            mVideoState = false;

            // update the received preview flag
            CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "video_declined");
        } else if ("video_accepted".equals(remoteCameraState)) {
            // For video_accepted: the call is marked as video and the camera is enabled. Params
            // are turned on only when they had video off and the peer was flagged
            // requested_video_permission; that flag is read before it is overwritten with
            // video_accepted.
            CallUtils.setCallVideo(call, true);

            boolean wasVideoEnabled = call.getCurrentParams().isVideoEnabled();

            boolean isPreviewRequested = "requested_video_permission".equals(CallManager.getInstance().getPeerName(call.getRemoteAddress().getUsername()));
            call.setCameraEnabled(true);

            if (!wasVideoEnabled && isPreviewRequested) {
                setVideoEnabled3(call, true);
            }

            // update the received preview flag
            CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "video_accepted");
        }

        // store the remote party's camera state
        CallManager.getInstance().setDisplayName(call.getRemoteAddress().getUsername(), remoteCameraState);
        // Any other value skips both branches but is still stored and passed to the presenter.
        if (mCallPresenter != null) {
            mCallPresenter.handleVideoState(remoteCameraState);
        }
    }

    public final void applyVideoState(boolean isVideoEnabled) {
        // Needs a call presenter. With one, auto-hide restarts and the presenter switches its
        // layout, and turning video on also sends the initial rotation once.
        if (mCallPresenter != null) {
            mCallPresenter.resetAutoHide();

            mCallPresenter.onVideoSwitched(isVideoEnabled);
            mCallPresenter.switchVideo(isVideoEnabled, false);

            if (isVideoEnabled) {
                initDeviceRotation();
            }
        }
    }

    /**
     * Sends the initial device rotation once for a video call.
     */
    public final void initDeviceRotation() {
        // Runs at most once per activity instance, guarded by mRotationApplied.
        if (mRotationApplied)
            return;

        // get the current rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        // Maps the Surface constant to degrees, for example ROTATION_90 to 90, and sends the
        // result only for a call with video in its current params; storing it in mDeviceRotation
        // lets updateDeviceRotation skip the same value.
        CallParams params = mCurrentCall.getCurrentParams();

        if (params != null && params.isVideoEnabled()) {

            int rotationToSend = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationToSend = 0;
                    break;
                case Surface.ROTATION_180:
                    rotationToSend = 180;
                    break;
                case Surface.ROTATION_90:
                    rotationToSend = 90;
                    break;
                case Surface.ROTATION_270:
                    rotationToSend = 270;
                    break;
            }
            mCore.setDeviceRotation(rotationToSend);

            mDeviceRotation = rotationToSend;
            mRotationApplied = true;
        }
    }

    public final void updateDeviceRotation() {
        int rotationToSend = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Sends only when video is on and the degrees differ from the last value sent, then asks
        // CallManager to update the current call's params. Example: the last value was 0 and the
        // display is now ROTATION_270, so 270 is sent.
        CallParams params = mCurrentCall.getCurrentParams();

        if (params != null && params.isVideoEnabled()) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationToSend = 0;
                    break;
                case Surface.ROTATION_180:
                    rotationToSend = 180;
                    break;
                case Surface.ROTATION_90:
                    rotationToSend = 90;
                    break;
                case Surface.ROTATION_270:
                    rotationToSend = 270;
                    break;
            }
            if (mDeviceRotation != rotationToSend) {
                mCore.setDeviceRotation(rotationToSend);

                // update rotation of remote device
                CallManager.getInstance().updateCurrentCallParams();

                mDeviceRotation = rotationToSend;
            }
        }
    }

    public final void requestCallPermission(final boolean displaySettings) {
        // If permission 4 is already granted, the method ends here; the rest runs only while the
        // permission is missing.
        if (PermissionChecker.hasPermission(this, 4)) {
            Logger2.log("Call Permission already granted. No need to check and ask again.");
            return;
        }

        if (PermissionChecker.hasPermission(this, 4) == false) {
            // The preview is cleared while the permission is missing.
            if (mCallPresenter != null)
                mCallPresenter.clearPreviewWindow();
        }

        // The request goes through the fragment returned by getFragment; granted and denied both
        // refresh the banner, the preview and the hold buttons.
        getFragment().requestPermission(4, new PermissionRequester.PermissionResultCallback() {
            @Override
            public void onPermissionGranted() {
                updatePermissionView();
                if (mCallPresenter != null) {
                    mCallPresenter.clearPreviewWindow();
                    mCallPresenter.updateHoldButtons();
                }
            }

            @Override
            public void onPermissionDenied() {
                updatePermissionView();
                if (mCallPresenter != null) {
                    mCallPresenter.clearPreviewWindow();
                    mCallPresenter.updateHoldButtons();
                }

                // open the app settings so the user can grant the permission
                if (displaySettings) {
                    // Only the banner tap passes displaySettings true, so only then does a denial
                    // open this app's details page in system settings, under request code 99.
                    Uri uri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    startActivityForResult(intent, 99);
                }
            }

            @Override
            public void onPermissionDismissed() {
                // A dismissed request stops quality monitoring and applies the video state again,
                // but only when a call presenter exists; the banner updates either way.
                if (mCallPresenter != null) {
                    mCallPresenter.stopQualityMonitor();

                    refreshVideoState();
                }
                updatePermissionView();
            }
        });
    }

    /**
     * Shows the permission layout while the permission is missing.
     */
    public final void updatePermissionView() {
        // The banner stays visible while permission 4 is missing and hides once it is granted.
        mPermissionLayout.setVisibility(PermissionChecker.hasPermission(this, 4) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a dialog that lets the user retry a failed call parking.
     */
    public void showParkingFailedDialog() {
        // No dialog is built for a finishing activity. The dialog is transparent and untitled:
        // retry dismisses it and asks the presenter to park the call again, while cancel or a tap
        // outside just dismisses it.
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.parking_failed_dialog);
            dialog.setCanceledOnTouchOutside(true);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            ((TextView) dialog.findViewById(R.id.retry)).setOnClickListener(view -> {
                dialog.dismiss();
                if (mCallPresenter != null) {
                    mCallPresenter.parkCall();
                }
            });
            cancel.setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        }
    }

    /**
     * An inner class, so onReceive can reach the enclosing activity's dialog method.
     */
    public class CallParkingReceiver extends BroadcastReceiver {
        public CallParkingReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the registered filter already limits which
            // broadcasts arrive.
            if (intent != null && intent.getAction().equals("NotifyCallParkingFailed")) {
                FrsipCallScreenActivity.this.showParkingFailedDialog();
            }
        }
    }
}
