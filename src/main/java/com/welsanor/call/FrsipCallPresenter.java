/*
 * Runs an in-call screen on top of a linphone Core and a CallView. The constructor sets the
 * starting video flags from the call's parameters and builds two Runnables: one hides the controls
 * after a delay, the other polls call quality every second. start() is called when the screen is
 * ready. Its first run creates the gesture detectors, and every run refreshes the buttons, may
 * load a web page, arms auto-hide and starts quality polling, which destroy() stops. Video changes
 * pass from handleVideoRequest, onVideoInfoReceived and applyVideoState into enableVideoOnCall or
 * switchVideo, and each change is sent to the peer as a SIP INFO with a docControl body. Flags and
 * strings kept per remote username in the CallManager singleton tie these paths together.
 */
package com.welsanor.call;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.InfoMessage;
import org.linphone.core.PayloadType;

import unnamed.AppUtils;
import unnamed.CallAnswerer;
import unnamed.CallHeaderCache;
import unnamed.CallPresenter;
import unnamed.VideoInfoListener;
import unnamed.CallUtils;
import unnamed.CallViewControls;
import unnamed.ContactDatabase;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.PermissionChecker;

// Base call screen presenter; owns video toggling and touch gestures.
public abstract class FrsipCallPresenter implements CallPresenter, CallViewControls, GestureDetector.OnGestureListener, VideoInfoListener {
    /**
     * The constructor registers this presenter on the view. Most UI updates in this class are
     * skipped while view.isActive() is false.
     */
    public final CallView view;
    public Core core;
    public Call call;
    public Context context;
    /**
     * The call whose video-permission popup is showing. onVideoInfoReceived compares its remote
     * username so the same peer never gets a second popup. The accept and cancel callbacks reset
     * it to null; the deny callback leaves it set.
     */
    public Call popupCall = null;
    /**
     * Stays true until the first start(), which uses it to create the gesture detectors and set up
     * the video view only once.
     */
    public boolean firstStart = true;
    public Call transferCall; // Call that this call may be transferred to
    /**
     * videoOn holds the local choice to use video; videoShown marks that the video view should be
     * displayed. Several methods rewrite both flags, and each rewrite also depends on the
     * permission check with code 4.
     */
    public boolean videoOn, videoShown = false;
    public boolean videoAllowed = true;
    public CallManager mCallManager;
    
    public boolean videoPending = false;
    
    /**
     * Set by the in-progress page's WebViewClient when loading that page fails.
     */
    public boolean webError = false;

    /**
     * Each Handler is created on the constructing thread's looper. qualityHandler runs
     * qualityTask, docHandler delays the INFO in sendVideoStateInfoDelayed, and endCallHandler
     * delays termination in endCallDelayed.
     */
    public Handler qualityHandler = new Handler(), docHandler = new Handler(), endCallHandler = new Handler();
    public Handler auxHandler = new Handler();

    public boolean webLoading = false;
    /**
     * The last quality bucket that qualityTask reported. Its start value of -1 means the first
     * poll that returns any other value sets an icon.
     */
    public int callQuality = -1;
    /**
     * True while a video permission popup is open. It keeps onVideoInfoReceived from opening
     * another popup for any call.
     */
    public boolean permissionPopupShown = false;
    
    /**
     * loadInProgressPage loads a web page only when this is true.
     */
    public boolean webViewEnabled = false;
    /**
     * toggleControls reads this to choose between hiding and showing. hideControls clears it and
     * resetAutoHide sets it.
     */
    public boolean controlsVisible = true;
    
    /**
     * Zoom state passed to call.zoom. onScale multiplies zoomScale and clamps it. zoomX and zoomY
     * are the zoom centre, each kept in the range 0 to 1 by onScroll.
     */
    public float zoomScale = 1.0f;
    public float zoomX = 0.0f;
    public float zoomY = 0.0f;

    public FrsipCallService callService; // For notification updates


    /**
     * Both detectors are created on the first start() and set to null in destroy(). onTouch feeds
     * touch events to them.
     */
    public ScaleGestureDetector scaleDetector;
    public GestureDetector mGestureDector;
    
    public Runnable qualityTask;
    /**
     * Set by setPaused and by loadInProgressPage. When true, hideControls runs even on a call that
     * is on hold, and it skips stopRingtone.
     */
    public boolean paused = false;
    
    
    /**
     * Callbacks for the host of the call screen.
     */
    public interface CallViewListener {
        void onCallStarted(Call call, boolean showVideoOnStart);

        void onCallEnded();

        void onVideoShown();

        void onVideoHidden();

        /**
         * Gets the drawable resource id picked by qualityTask from the call's quality bucket.
         */
        void setQualityIcon(int qualityIcon);

        void onCallPaused();

        void onCallResumed(Call call);

        /**
         * notifyVideoState passes the call log's call id here.
         */
        void onVideoStateChanged(String displayName);

        void onControlsShown();

        void openDtmfDialpad();
    }

    public CallViewListener listener;

    /**
     * The order matters: the view has to know its presenter before the video flags are set and the
     * runnables are built. Example: with showVideoOnStart=true on a call that is not audio-only,
     * videoShown and videoOn are both true. On an audio-only call, videoShown is false and videoOn
     * is still true. With showVideoOnStart=false, both end up false.
     */
    public FrsipCallPresenter(Context context, CallView view, Core core, Call call, boolean showVideoOnStart, boolean webViewEnabled, FrsipCallService callService, CallViewListener listener) {
        this.context = context;

        this.view = view;
        view.setPresenter(this);
        this.core = core;
        this.call = call;

        // Determine if video should be enabled
        boolean isVideoCall = CallUtils.isVideoCall(this.call);
        // Remote video counts only for a video call whose remote parameters enable video and do
        // not request low bandwidth. If the call is not a video call, the remote parameters are
        // not read at all.
        boolean isVideoRemoteEnabled = isVideoCall &&
                this.call.getRemoteParams().isVideoEnabled() &&
                !this.call.getRemoteParams().isLowBandwidthEnabled();
        boolean ifAudioOnly = CallUtils.isAudioOnly(this.context, this.call);

        videoShown = showVideoOnStart && !ifAudioOnly;
        videoOn = showVideoOnStart || (isVideoRemoteEnabled && videoShown);
        
        this.webViewEnabled = webViewEnabled;

        this.listener = listener;
        mCallManager = CallManager.getInstance();
        this.callService = callService;

        // Initialize auto-hide task
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                if (!FrsipCallPresenter.this.view.isActive() || FrsipCallPresenter.this.view.isMuted() || FrsipCallPresenter.this.core.getCurrentCall() == null) {
                    return;
                }
                hideControls();
            }
        };

        // Initialize quality monitoring task
        qualityTask = new Runnable() {
            @Override
            public void run() {
                // If there is no listener or no call, the task returns before rescheduling itself,
                // so polling stops until start() posts the task again.
                if (FrsipCallPresenter.this.listener == null || FrsipCallPresenter.this.call == null) return;
                int callQuality = (int) FrsipCallPresenter.this.call.getCurrentQuality();
                if (callQuality != FrsipCallPresenter.this.callQuality) {
                    FrsipCallPresenter.this.callQuality = callQuality;
                    switch (FrsipCallPresenter.this.callQuality) {
                        case 1:
                        case 2:
                            FrsipCallPresenter.this.listener.setQualityIcon(R.drawable.call_quality_indicator_1);
                            break;
                        case 3:
                            FrsipCallPresenter.this.listener.setQualityIcon(R.drawable.call_quality_indicator_2);
                            break;
                        case 4:
                        case 5:
                            FrsipCallPresenter.this.listener.setQualityIcon(R.drawable.call_quality_indicator_3);
                            break;
                        default: {
                            FrsipCallPresenter.this.listener.setQualityIcon(R.drawable.call_quality_indicator_0);
                            break;
                        }
                    }
                }
                // The task schedules itself again every second until stopQualityMonitor removes it
                // from qualityHandler.
                qualityHandler.postDelayed(qualityTask, 1000);
            }
        };
    }

    /**
     * loadAvatar calls this when the remote user has no device contact picture but has a stored
     * contact with an imUser.
     */
    public abstract void showAvatar(Context context, ImageView avatarView, String appId, int defaultRes, boolean blurred);



    @Override
    public boolean onTouchToDrag(MotionEvent event, View mVideoPreview) {
        // A drag starts only on ACTION_DOWN. The ClipData is empty and there is no local state,
        // because onDrag uses only the pointer coordinates. Returning true consumes the down
        // event; every other action returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                    mVideoPreview);
            mVideoPreview.startDrag(ClipData.newPlainText("", ""), shadowBuilder,
                    null, 0);
            return true;
        }
        return false;
    }

    @Override
    public void setVideoTexture(TextureView videoTexture) {
        // The core draws the remote video into this texture view.
        core.setNativeVideoWindowId(videoTexture);
    }

    /**
     * Switch the camera and the current call parameters without renegotiating the call.
     */
    private boolean toggleVideo(Call call, boolean enabled) {
        // Without video-call permission, the method shows a toast, returns false, and leaves the
        // codec and camera unchanged.
        if (AppUtils.loadMessagePermission(context).hasVideoCallPermission()) {
            final Core core = LinphoneManager.getCoreSafely();
            if (core != null) {
                // The H264 payload is switched on the core that LinphoneManager returns, so the
                // change applies to the whole core and not only to this call. A missing core or
                // payload skips this step.
                PayloadType h264 = core.getPayloadType("H264", -1, -1);
                if (h264 != null) {
                    h264.enable(enabled);
                }
            }

            call.setCameraEnabled(enabled);
            call.getCurrentParams().setVideoEnabled(enabled);
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_video_call_permission), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    /**
     * A "video_accepted" state also marks the video as shown. Every state string is passed to
     * view.showMessage; start() sends the stored per-peer state through here.
     */
    public void handleVideoState(String state) {
        if ("video_accepted".equals(state)) {
            videoShown = true;
        }
        view.showMessage(state);
    }

    public Handler uiHandler = new Handler();
    public Runnable autoHideTask;

    @Override
    public void resetAutoHide() {
        // With an inactive view, nothing happens: the controls stay as they are and no auto-hide
        // is armed.
        if (view.isActive()) {
            if (autoHideTask != null) {
                // Removing the pending task before posting again keeps at most one auto-hide
                // pending on uiHandler, so each reset restarts the full 3000 ms.
                uiHandler.removeCallbacks(autoHideTask);
            }

            controlsVisible = true;
            if (listener != null) {
                listener.onControlsShown();
            }
            view.releaseCamera();
            refreshCallControls();

            // Restart the auto-hide timer
            uiHandler.postDelayed(autoHideTask, 3000);
        }
    }

    @Override
    public void toggleControls() {
        // The controls are hidden only when they are visible and the core has a current call.
        // Otherwise resetAutoHide shows them and restarts the timer.
        if (controlsVisible && core.getCurrentCall() != null) {
            hideControls();
        } else {
            resetAutoHide();
        }
    }

    /**
     * Toggle video on a video call: directly when video is already active,
     * otherwise by requesting it from the remote side.
     */
    @Override
    public void handleVideoRequest() {
        // Calls that are not video calls, or that are audio-only, ignore the request completely.
        boolean isVideo = CallUtils.isVideoCall(call);
        boolean isAudioOnly = CallUtils.isAudioOnly(context, call);

        if (isVideo && !isAudioOnly) {
            boolean isVideoActive = CallUtils.isVideoActive(call);

            // Video is already active → toggle it
            if (isVideoActive) {
                // Local variable update
                boolean newVideoState = !videoOn;
                // Example: with videoOn false and permission granted, videoOn becomes true. With
                // videoOn true, it becomes false whether or not permission is granted.
                videoOn = newVideoState && PermissionChecker.hasPermission(context, 4) ? true
                        : false;
                // Video mode is only enabled if user has camera permission
                if (videoOn) {
                    // Turning video on also marks it shown and enables H264 on the core before
                    // switchVideo. Turning it off leaves videoShown unchanged.
                    videoShown = videoOn;
                    setH264Enabled(true);
                }

                // Stores the new state as the peer's default flag. updateVideoVisibility reads it
                // to choose between the loading view and hidden controls, and start() reads it to
                // decide whether video stays on.
                mCallManager.setDefaultTrueFlag(call.getRemoteAddress().getUsername(), videoOn);
                this.switchVideo(videoOn, false);
                view.hideKeyboard();
                String state = videoOn ? "on" : "off";
                // The peer is told right away, through a SIP INFO carrying "on" or "off", which
                // also sets the camera to match.
                sendVideoStateInfo(call, state);
            }
            // No active video → request it
            else {
                // When CallManager's state flag is set for this peer, the method only shows
                // "video_declined" and changes nothing else.
                if (CallManager.getInstance().getStateFlag(call.getRemoteAddress().getUsername())) {
                    view.showMessage("video_declined");
                } else {
                    // The toggled state is saved with CallUtils.setCallVideo before any
                    // renegotiation. When it ends up false, nothing else happens.
                    videoOn = !videoOn && PermissionChecker.hasPermission(context, 4);
                    // Video mode is only enabled if user has camera permission
                    CallUtils.setCallVideo(call, videoOn);
                    if (videoOn) {
                        // Stores the string "requested_video_permission" for this peer through
                        // CallManager.setPeerName.
                        CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "requested_video_permission");
                        videoShown = videoOn;
                        // enableVideoOnCall renegotiates the call with call.update.
                        // "video_accepted" is sent only when the peer's call flag is already set.
                        enableVideoOnCall(call, true);
                        if (CallManager.getInstance().getCallFlag(call.getRemoteAddress().getUsername())) {
                            sendVideoStateInfo(call, "video_accepted");
                        }
                        this.switchVideo(true, false);
                        view.hideKeyboard();
                    }
                }
            }
        }
    }

    /**
     * Toggle the speaker of the call.
     */
    @Override
    public void onMenuClick() {
        // In video mode without a wired headset, the sound stays on the speaker unless
        // isParkingAllowed, which means a Bluetooth headset is connected.
        if (videoOn && !AppUtils.isWiredHeadsetPlugged(context) && !isParkingAllowed()) {
            return;
        }

        CallAnswerer.Companion answerer = CallAnswerer.Companion;
        // Toggles the speaker: off the speaker, a Bluetooth headset takes precedence, then a wired
        // headset, then the earpiece. Otherwise the sound goes to the speaker.
        if (answerer.isSpeakerOn(call)) {
            if (answerer.isBluetoothOn()) {
                answerer.routeToBluetooth(call, true);
            } else if (answerer.isWiredHeadsetOn()) {
                answerer.routeToHeadset(call, true);
            } else {
                answerer.routeToEarpiece(call, true);
            }
        } else {
            answerer.routeToSpeaker(call, true);
        }

        // Refreshes the view state that depends on whether the speaker is on.
        updateCallUi();
    }

    @Override
    public void notifyVideoState() {
        if (listener != null) {
            // Passes the call log's call id, not a name. This dereferences call without a null
            // check.
            listener.onVideoStateChanged(call.getCallLog().getCallId());
        }
    }

    @Override
    public void onVideoSwitched(boolean videoEnabled) {
        // videoOn follows the argument only when the permission check with code 4 passes. When the
        // view is inactive, videoOn still changes but the video view is left as it is.
        videoOn = videoEnabled && PermissionChecker.hasPermission(context, 4)
                ? true
                : false;
        if (videoOn && view.isActive()) {
            showVideoView(true);
        } else if (!videoOn && view.isActive()) {
            showVideoView(false);
        }
    }

    public final void applyVideoState(Call call, boolean videoRemoteEnabled) {
        // The type check uses the presenter's own call field, but the renegotiation below works on
        // the call passed in.
        if (!CallUtils.isVideoCall(this.call))
            return;

        // Video mode is only enabled if user has camera permission
        videoOn = videoRemoteEnabled && PermissionChecker.hasPermission(context, 4)
                ? true
                : false;
        // Example: remote video enabled, permission granted, no low bandwidth, so
        // enableVideoOnCall runs. If remote parameters are null or ask for low bandwidth, videoOn
        // stays true but nothing is renegotiated or shown.
        if (videoOn && call.getRemoteParams() != null && !call.getRemoteParams().isLowBandwidthEnabled()) {
            if (enableVideoOnCall(call, videoOn)) {
                videoShown = videoOn;
                showVideoOnCall();
                view.hideKeyboard();
            } else {
                // videoOn is true at this point, so this sets it back to false when
                // enableVideoOnCall refused for lack of video-call permission.
                videoOn = !videoOn;
            }
        }
    }

    @Override
    public void switchVideo(final boolean isCameraViewEnabled, final boolean avoidCameraOff) {
        Logger2.debug("TAG_VIDEO: switchVideo(): displayVideo: " + isCameraViewEnabled);

        // Check for Audio-only mode using centralized utility
        boolean isAudioOnly = CallUtils.isAudioOnly(context, call);

        // Enabling needs a call that is not audio-only, non-null remote parameters without low
        // bandwidth, and the permission with code 4. If any of these is missing, the enable
        // request does nothing at all.
        if (isCameraViewEnabled && !isAudioOnly) {
            if (call.getRemoteParams() != null && !call.getRemoteParams().isLowBandwidthEnabled()
                    && PermissionChecker.hasPermission(context, 4)) {

                updateVideoVisibility(true);
            }
        } else {
            // When disabling video, update the call with the camera turned off
            if (avoidCameraOff) {
                // New default parameters, not built from the call, are sent with video enabled
                // while the local camera is turned off. Video stays negotiated and the camera
                // stops. Without avoidCameraOff, only the UI is hidden.
                final CallParams params = core.createCallParams(null);
                params.setVideoEnabled(true);
                call.setCameraEnabled(false);
                call.update(params);
            }
            updateVideoVisibility(false);

        }
    }

    /**
     * Update video visibility and related UI state.
     */
    public final void updateVideoVisibility(boolean isVisible) {
        // An inactive view makes this a no-op, including the auto-hide rearm in the hidden branch.
        if (!view.isActive())
            return;

        if (isVisible &&
                PermissionChecker.hasPermission(context, 4)) {

            // When the peer's default flag is true, the mic is enabled and the loading view is
            // shown. When it is false, the controls are hidden instead.
            boolean mute = mCallManager.isDefaultTrueFlag(call.getRemoteAddress().getUsername());

            view.showNetworkWarning();
            view.setMicEnabled(mute);
            if (mute) {

                view.showLoading();
            } else {
                view.hideControls();
            }

            if (listener != null) {
                listener.onVideoShown();
            }
        } else {
            // This branch also runs when isVisible is true but the permission check fails. It
            // rearms auto-hide at 3000 ms after removing any pending run.
            view.setMicEnabled(false);
            view.hideControls();

            if (autoHideTask != null) {
                uiHandler.removeCallbacks(autoHideTask);
            }
            uiHandler.postDelayed(autoHideTask, 3000);
        }
    }

    @Override
    public void onVideoInfoReceived(final Call call, final boolean isRemoteVideoEnabled) {
        Logger2.debug("TAG_VIDEO: DAUDIO, videoInfoReceived(isRemoteVideoEnabled: " + isRemoteVideoEnabled);

        // Only calls without active video are handled. A peer whose call flag or state flag is
        // set, or a low-end device, makes the method return early without a popup.
        if (!CallUtils.isVideoActive(call)) {
            if (CallManager.getInstance().getCallFlag(call.getRemoteAddress().getUsername())) {
                return;
            }
            if (CallManager.getInstance().getStateFlag(call.getRemoteAddress().getUsername())) {
                return;
            }
            // Check if device is low-end and skip video request
            if (DeviceFeatures.isLowEnd()) {
                return;
            }
            // Example: popupCall belongs to "alice" and the new info is from "alice", so
            // isNewPopup is false and no popup appears. Info from "bob" gives true.
            boolean isNewPopup = !(popupCall != null && call.getRemoteAddress().getUsername().equals(popupCall.getRemoteAddress().getUsername()));

            if (isRemoteVideoEnabled && isNewPopup) {
                if (!permissionPopupShown) {

                    Logger2.debug("DAUDIO, videoInfoReceived(), mView.checkVideoPermission(");
                    // The view shows the permission UI and reports back through the callback. The
                    // flags below are set right after initCallService returns, so they are in
                    // place before the user answers.
                    view.initCallService(context, new FrsipCallPresenter.VideoPermissionCallback() {

                        @Override
                        public void onAccepted() {
                            // Store remote video state for answer function to handle
                            CallUtils.setCallVideo(call, true);
                            // On acceptance, video is recorded for the call and "video_accepted"
                            // goes out after 1500 ms. The video is applied locally, and the popup
                            // state is cleared with the peer's alias set to "selected".
                            sendVideoStateInfoDelayed(call, "video_accepted");
                            applyVideoState(call, isRemoteVideoEnabled);
                            CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "video_accepted");
                            popupCall = null;
                            permissionPopupShown = false;
                            CallManager.getInstance().setAlias(call.getRemoteAddress().getUsername(), "selected");
                        }

                        @Override
                        public void onDenied() {
                            // Denial only clears permissionPopupShown. popupCall stays set, so the
                            // same peer gets no new popup until another path clears it.
                            permissionPopupShown = false;
                        }

                        @Override
                        public void cancel() {
                            // Cancelling records no video and sends "video_declined" after 1500
                            // ms. It stops video locally without renegotiating, and sets the
                            // peer's call flag, so later video info from this peer returns early
                            // at the first check.
                            CallUtils.setCallVideo(call, false);

                            sendVideoStateInfoDelayed(call, "video_declined");
                            toggleVideo(call, false);
                            CallManager.getInstance().setCallFlag(call.getRemoteAddress().getUsername(), true);
                            CallManager.getInstance().setPeerName(call.getRemoteAddress().getUsername(), "video_declined");
                            popupCall = null;
                            permissionPopupShown = false;
                            CallManager.getInstance().setAlias(call.getRemoteAddress().getUsername(), "selected");
                        }
                    });
                    popupCall = call;
                    permissionPopupShown = true;
                    // Marks the peer's alias as "popped_up" while the popup is open. Both
                    // callbacks that clear popupCall replace it with "selected".
                    CallManager.getInstance().setAlias(call.getRemoteAddress().getUsername(), "popped_up");
                }
            }
        }
    }

    public void updateTransferPrompt() {
        // The video UI is reset first, even when there is no call.
        resetVideoUi();

        if (call == null) {
            return;
        }

        // Runs only when CallManager has a transfer peer for this call id. transferCall is looked
        // up from the stored peer address, and the prompt text depends on whether this call came
        // from that peer.
        if (mCallManager.hasPeer(call.getCallLog().getCallId())) {
            String peerAddress = mCallManager.getPeerAddress(call.getCallLog().getCallId());
            transferCall = CallUtils.findCallById(core, peerAddress);

            if (mCallManager.isFromPeer(call.getCallLog().getCallId())) {
                if (view.isActive()) {
                    view.showError(context
                            .getString(R.string.transfer_this_to_call,
                                    CallManager.getRemoteDisplayName((FrsipApplication) view.getActivity().getApplication(), transferCall)));
                }
            } else {
                if (view.isActive()) {
                    view.showError(context.getString(R.string.transfer_this_call_to,
                            CallManager.getRemoteDisplayName((FrsipApplication) view.getActivity().getApplication(), transferCall)));
                }
            }
            // refreshCallControls depends on transferCall having just been set.
            refreshCallControls();
        }
    }

    /**
     * Load the "in progress" web page when the call is active.
     */
    public void loadInProgressPage() {

        // The header is looked up by remote username. A missing or non-web address, or a disabled web
        // view, restores the normal call view.
        String urlInProgress = CallHeaderCache.getInstance().getHeader(call.getRemoteAddress().getUsername(), "X-NC-URI-InProgress");
        if (webViewEnabled && URLUtil.isNetworkUrl(urlInProgress)) {
            // webLoading and paused are set before loading. With paused true, hideControls works
            // even while the call is on hold.
            webLoading = true;
            paused = true;
            view.loadUrl(urlInProgress, new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error shows the error description as a toast and sets webError; the
                    // page is not reloaded.
                    Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
                    webError = true;
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // On an SSL error, the load is held until the user answers. Continue calls
                    // handler.proceed and cancel calls handler.cancel.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(com.welsanor.call.R.string.ssl_certificate_error);

                    builder.setPositiveButton(com.welsanor.call.R.string.continue_text,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            });
                    builder.setNegativeButton(com.welsanor.call.R.string.cancel_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // Hide controls shortly after the page starts loading
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            }, 600);
        } else {
            // Without a usable URL, both flags are cleared and the normal call view is redrawn.
            webLoading = false;
            paused = false;
            view.refreshCallView();
        }

    }

    /**
     * Refresh call controls in the view.
     */
    public final void refreshCallControls() {
        // view.resumeCall runs only when this call has a transfer peer, both this call and
        // transferCall are active, and the view is active.
        if (mCallManager.hasPeer(call.getCallLog().getCallId())) {
            if (CallManager.isCallActive(call)
                    && CallManager.isCallActive(transferCall) && view.isActive())
                view.resumeCall();
        }
    }

    public void hideControls() {
        // Example: a call on hold with paused false is left untouched. With paused true, the
        // controls are hidden, but stopRingtone is skipped.
        if (!CallManager.isCallPaused(core, call) || paused) {
            controlsVisible = false;
            if (listener != null) {
                listener.onCallPaused();
            }
            if (view.isActive() && !paused) {
                view.stopRingtone();
            }
            resetVideoUi();
        }
    }

    public final void resetVideoUi() {
        // An inactive view makes this a no-op.
        if (view.isActive()) {
            view.showVideoCall();
        }
    }

    @Override
    public void parkCall() {
        Logger2.info("try parking Call");
        try {
            // The context must be a FrsipApplication. If the cast fails, the exception is printed
            // and parking is not attempted. A failed park makes the view call showSettings.
            CallParkingManager.getInstance((FrsipApplication) context).parkCall(call, new CallParkingManager.ParkingResponse() {
                @Override
                public void onFailure() {
                    view.showSettings();
                }
            });
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showDialpad() {
        // Hands the dialpad request to the host; listener is not null-checked here.
        listener.openDtmfDialpad();
    }

    @Override
    public void toggleMute() {
        // Flips the microphone mute state on the call itself, then redraws the mute-related view.
        call.setMicrophoneMuted(!call.getMicrophoneMuted());
        updateMuteState();
    }

    @Override
    public void toggleHold() {

        if (call != null) {
            // Refresh the GSM call state
            LinphoneManager.getInstance().updateGsmCallState();

            // A GSM call blocks resuming or joining only when it is not idle and call waiting is
            // off. When the telecom integration is enabled, the block is ignored.
            boolean isGsmInCallOrRinging = !LinphoneManager.isGsmCallIdle() && !LinphoneManager.isCallWaitingEnabled();
            boolean telecomManager = LinphoneManager.isTelecomEnabled();

            // With server conferencing, multiparty status comes from CallUtils. Otherwise it is
            // true whenever the call has a local conference.
            boolean multiparty = AppUtils.isServerConferenceEnabled(context) ? CallUtils.isMultiParty(call)
                    : call.getConference() != null;
            if (multiparty) {
                if (AppUtils.isServerConferenceEnabled(context)) {
                    if (CallUtils.isConferenceInProgress()) {
                        CallUtils.leaveConference(core);
                        if (view.isActive())
                            view.pauseCall();
                    } else {
                        if (isGsmInCallOrRinging && !telecomManager) {
                            if (view.isActive())
                                view.setVolume(R.string.please_end_your_gsm_call_first_start_call);
                        } else {
                            CallUtils.joinConference(core);
                            if (view.isActive())
                                view.showCallTimer();
                        }
                    }
                } else {
                    if (core.isInConference()) {
                        core.leaveConference();

                        if (view.isActive())
                            view.pauseCall();

                    } else {
                        if (isGsmInCallOrRinging && !telecomManager) {
                            if (view.isActive())
                                view.setVolume(R.string.please_end_your_gsm_call_first_start_call);

                        } else {
                            core.enterConference();
                            if (view.isActive())
                                view.showCallTimer();
                        }
                    }
                }

                // For a multiparty call, onCallResumed and the notification update run whichever
                // branch ran above, including the GSM-blocked branch.
                if (listener != null) {
                    listener.onCallResumed(call);
                }

                // Update notification if active
                if (callService != null) {
                    callService.updateNotification();
                }
            } else {
                // A streaming call is paused and its video view hidden. A call that is not
                // streaming is resumed unless a GSM call blocks it; after resuming, video is shown
                // again if it is active.
                if (CallManager.isStreaming(call)) {
                    call.pause();
                    boolean isVideoActive = CallUtils.isVideoActive(call);
                    if (videoOn || isVideoActive) {
                        showVideoView(false);
                    }
                    if (view.isActive()) {
                        view.pauseCall();
                        view.setVideoEnabled(false);
                    }
                } else {
                    if (isGsmInCallOrRinging && !telecomManager) {
                        if (view.isActive())
                            view.setVolume(R.string.please_end_your_gsm_call_first_start_call);

                    } else {
                        if (view.isActive())
                            view.setVideoEnabled(true);

                        call.resume();
                        if (CallUtils.isVideoActive(call)) {
                            showVideoView(true);
                        }
                        if (view.isActive())
                            view.showCallTimer();
                    }
                }
            }

        }
    }

    @Override
    public void destroy() {
        // Only the detectors and the quality task are released here. uiHandler, docHandler and
        // endCallHandler keep any runnables already posted.
        if (mGestureDector != null) {
            mGestureDector = null;
        }
        if (scaleDetector != null) {
            scaleDetector = null;
        }
        stopQualityMonitor();
    }

    @Override
    public void endCall() {
        // The transferring flag stays set while sendVideoStateInfoDelayed waits to send its INFO.
        // An end request in that window is delayed 1500 ms; otherwise the call ends at once.
        if (CallManager.getInstance().isTransferring())
            endCallDelayed();
        else
            endCallNow();
    }

    public void stopQualityMonitor() {
        qualityHandler.removeCallbacks(qualityTask);
    }

    public void setVideoAllowed(boolean enabled) {
        videoAllowed = enabled;
    }

    @Override
    public void togglePause() {
        // Inverts the paused flag through setPaused, which does the matching view work.
        setPaused(!paused);
    }

    public void clearPreviewWindow() {
        // A null window id removes the local camera preview from the core.
        core.setNativePreviewWindowId(null);
    }

    @Override
    public void start() {
        boolean isVideo = CallUtils.isVideoActive(call);
        boolean isAudioOnly = CallUtils.isAudioOnly(context, call);

        // Example: videoOn false, video active, not audio-only, so showVideoOnStart is true. On an
        // audio-only call, videoShown is false even if videoOn is true.
        boolean showVideoOnStart = (videoOn || (call != null && isVideo && !isAudioOnly)) ? true
                : false;

        videoShown = showVideoOnStart && !isAudioOnly;

        // The video view is enabled only while the call is not on hold. The buttons below are
        // refreshed on every start.
        view.setVideoEnabled(!CallManager.isCallPaused(core, call));
        updateMuteState();
        updateCallUi();
        updateHoldButtons();

        Logger2.debug("TAG_VIDEO:start(): showVideoOnStart:" + showVideoOnStart);
        Logger2.debug("TAG_VIDEO:start(): mIsFirstTime:" + firstStart);
        Logger2.debug("TAG_VIDEO:start(): CallManager.isCallOnHold(mCore, mCall):" + CallManager.isCallPaused(core, call));

        // Initial view setup on first start
        if (firstStart) {
            // Cleared first so that later calls to start() skip the detector creation and the
            // initial show of the video view.
            firstStart = false;
            mGestureDector = new GestureDetector(context, this);
            scaleDetector = new ScaleGestureDetector(context, this);

            showVideoView(!CallManager.isCallPaused(core, call) && showVideoOnStart);

            if (CallManager.isCallPaused(core, call)) {
                view.setVideoEnabled(false);
            }
        }

        // This order matters: the web page may set paused before resetAutoHide runs, and
        // updateTransferPrompt sets transferCall before the controls are refreshed.
        loadInProgressPage();
        if (listener != null) {
            listener.onCallStarted(call, showVideoOnStart);
        }
        resetAutoHide();
        updateTransferPrompt();
        updateVideoButtons();

        DisplayMetrics metrics = new DisplayMetrics();

        view.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Note the argument order: height/4 comes before width/4. Example: 1080x2400 pixels passes
        // 600 then 270. The size callback is applied only if the view is still active.
        CallManager.computeVideoSize(view.getActivity(), height / 4, width / 4, new CallManager.SizeCallback() {
            @Override
            public void onVideoSize(int width, int height) {
                if (view.isActive()) {
                    view.setVideoSize(width, height);
                }
            }
        });

        // Start quality monitoring
        qualityHandler.postDelayed(qualityTask, 1000);

        if (videoOn) {
            String username = call.getRemoteAddress().getUsername();
            Boolean isEnabled = mCallManager.isDefaultTrueFlag(username);

            // If the peer's default flag is false, videoOn is flipped off and the video UI is
            // hidden without renegotiation.
            if (!isEnabled) {
                Logger2.debug("TAG_VIDEO: callExtension: " + username + ",isCameraViewEnabled: " + isEnabled);
                videoOn = !videoOn;
                switchVideo(videoOn, false);
                view.hideKeyboard();
            }

            String videoState = mCallManager.getDisplayName(username);
            Logger2.debug("TAG_VIDEO: remoteVideoViewState: " + videoState);
            // The peer's stored string is replayed through handleVideoState unless it is empty or
            // "video_declined".
            if (!videoState.equals("") && !videoState.equals("video_declined")) {
                handleVideoState(videoState);
            }
        }
    }

    @Override
    public void setPreviewWindow(Object view) {
        // Hands the preview surface to the core for the local camera image.
        core.setNativePreviewWindowId(view);
    }

    @Override
    public void completeTransfer() {
        // Asks transferCall, which updateTransferPrompt found, to transfer to this call.
        transferCall.transferToAnother(call);
    }

    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    public boolean isVideoEnabled2() {
        return videoOn;
    }

    public void switchCamera() {
        // Picks the first device in the list that differs from the current one, skipping the
        // static picture device. If no other camera exists, the device stays the same, but the
        // call parameters are still refreshed.
        String currentDevice = core.getVideoDevice();
        for (String device : core.getVideoDevicesList()) {
            if (!device.equals(currentDevice)) {
                if (device.equals("StaticImage: Static picture"))
                    continue;
                Logger2.warn("[Context] New camera device will be $camera");
                core.setVideoDevice(device);
                break;
            }
        }
        CallManager.getInstance().updateCurrentCallParams();
    }

    public boolean isWebLoading() {
        return webLoading;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Panning works only on a zoomed video call. Each scroll event moves the centre by a fixed
        // 0.01, whatever the distance. Positive distanceX increases zoomX, and negative distanceY
        // increases zoomY.
        if (CallUtils.isVideoCall(call)) {
            if (zoomScale > 1) {
                if (distanceX > 0 && zoomX < 1) {
                    zoomX += 0.01;
                } else if (distanceX < 0 && zoomX > 0) {
                    zoomX -= 0.01;
                }

                if (distanceY < 0 && zoomY < 1) {
                    zoomY += 0.01;
                } else if (distanceY > 0 && zoomY > 0) {
                    zoomY -= 0.01;
                }
                // Clamp to the range 0 to 1. Example: zoomX 0.995 plus 0.01 gives 1.005, which is
                // clamped to 1.
                if (zoomX > 1)
                    zoomX = 1;
                if (zoomX < 0)
                    zoomX = 0;
                if (zoomY > 1)
                    zoomY = 1;
                if (zoomY < 0)
                    zoomY = 0;
                call.zoom(zoomScale, zoomX, zoomY);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    public final void showVideoOnCall() {
        // Setting the peer's default flag true makes updateVideoVisibility show the loading view
        // with the mic enabled, not hide the controls.
        mCallManager.setDefaultTrueFlag(call.getRemoteAddress().getUsername(), true);
        view.setMicEnabled(true);
        updateVideoVisibility(true);
    }

    /**
     * Show or hide the video view based on the state.
     */
    public final void showVideoView(boolean displayVideo) {
        Logger2.debug("TAG_VIDEO: displayVideo(): isVisible: " + displayVideo);
        // An inactive view makes this a no-op. Unlike showVideoOnCall, the peer's default flag is
        // not touched here.
        if (view.isActive()) {
            if (displayVideo && PermissionChecker.hasPermission(context, 4)) {
                // Video visibility and trigger listeners
                view.showNetworkWarning();
                view.showLoading();
                if (listener != null) {
                    listener.onVideoShown();
                }
            } else {
                view.showCallControls();
                view.hideControls();
                if (listener != null)
                    listener.onVideoHidden();
            }
        }
    }

    /**
     * Toggle the paused state of the call.
     */
    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
        // Pausing calls view.finishCall and then hideControls, which with paused set skips
        // stopRingtone. Unpausing hides the loading view and restarts auto-hide.
        if (isPaused) {
            view.finishCall();
            hideControls();
        } else {
            view.hideLoading();
            resetAutoHide();
        }
    }

    /**
     * Enable or disable video on the active call.
     */
    public final boolean enableVideoOnCall(Call call, boolean videoEnable) {

        // Unlike toggleVideo, this method renegotiates. The parameters come from this.core and are
        // built from the call, while the H264 switch acts on LinphoneManager's core. Without
        // video-call permission, it shows a toast and returns false.
        if (AppUtils.loadMessagePermission(context).hasVideoCallPermission()) {
            // Enable H264 codec when enabling video, disable when disabling
            final Core core = LinphoneManager.getCoreSafely();
            if (core != null) {
                PayloadType h264 = core.getPayloadType("H264", -1, -1);
                if (h264 != null) {
                    h264.enable(videoEnable);
                }
            }

            call.setCameraEnabled(videoEnable);
            final CallParams callParams = this.core.createCallParams(call);
            if (callParams != null) {
                callParams.setVideoEnabled(videoEnable);
            }
            // The method returns true once update has been issued, whatever the renegotiation
            // later does.
            call.update(callParams);
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_video_call_permission), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    /**
     * Enable or disable the H264 codec on the core.
     */
    public final void setH264Enabled(boolean enabled) {
        // Switches the H264 codec on LinphoneManager's core for every call. It does nothing when
        // the core or the payload is missing.
        final Core core = LinphoneManager.getCoreSafely();
        if (core != null) {
            PayloadType h264 = core.getPayloadType("H264", -1, -1);
            if (h264 != null) {
                h264.enable(enabled);
            }
        }
    }

    /**
     * Trigger the end call sequence after a short delay.
     */
    public final void endCallDelayed() {
        // After 1500 ms, a pending tone is registered under the call id before ending. With server
        // conferencing, a multiparty call ends all calls; in local mode, an attached conference is
        // terminated. Otherwise only this call ends. The listener is told afterwards.
        endCallHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinphoneManager.getInstance().addPendingTone(call.getCallLog().getCallId());
                if (AppUtils.isServerConferenceEnabled(context)) {
                    if (CallUtils.isMultiParty(call)) {
                        terminateAllCalls();
                    } else {
                        call.terminate();
                    }
                } else {
                    if (call.getConference() != null) {
                        core.terminateConference();
                    } else {
                        call.terminate();
                    }
                }

                if (listener != null) {
                    listener.onCallEnded();
                }
            }
        }, 1500);
    }

    /**
     * Terminate the call immediately or terminate the whole conference when in
     * local mode.
     */
    public final void endCallNow() {
        // Same ending rules as endCallDelayed, run at once. The pending tone is registered before
        // any termination.
        LinphoneManager.getInstance().addPendingTone(call.getCallLog().getCallId());
        if (AppUtils.isServerConferenceEnabled(context)) {
            if (CallUtils.isMultiParty(call)) {
                terminateAllCalls();
            } else {
                call.terminate();
            }
        } else {
            if (call.getConference() != null) {
                core.terminateConference();
            } else {
                call.terminate();
            }
        }

        if (listener != null) {
            listener.onCallEnded();
        }
    }

    /**
     * Terminate all active calls and reset registry.
     */
    public final void terminateAllCalls() {
        // Terminates every call that CallUtils returns, then resets the registry, then resumes the
        // first call that the core still reports as paused, if there is one.
        for (Call call : CallUtils.getCalls(core)) {
            call.terminate();
        }
        CallUtils.resetCallRegistry();

        final Call resumeCall = CallUtils.getFirstPausedCall(core);
        if (resumeCall != null) {
            resumeCall.resume();
        }
    }

    public final void sendVideoStateInfoDelayed(final Call call, final String videoState) {
        // The transferring flag is set at once and cleared only after the delayed INFO is sent, so
        // endCall delays during this 1500 ms. The camera changes now: "on" and "video_accepted"
        // enable it, "off" and "video_declined" disable it, and any other string leaves it as it
        // is.
        CallManager.getInstance().setTransferring(true);
        if ("off".equals(videoState)) {
            call.setCameraEnabled(false);
        } else if ("on".equals(videoState)) {
            call.setCameraEnabled(true);
        } else if ("video_declined".equals(videoState)) {
            call.setCameraEnabled(false);
        } else if ("video_accepted".equals(videoState)) {
            call.setCameraEnabled(true);
        }
        docHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: "video_accepted" becomes
                // <docControl><docUrl>video_accepted</docUrl></docControl>, sent with content type
                // application/docControl.
                String docControl = "<docControl><docUrl>" + videoState + "</docUrl></docControl>";
                InfoMessage infoMessage = core.createInfoMessage();
                Content content = Factory.instance().createContent();
                content.setType("application");
                content.setSubtype("docControl");
                content.setUtf8Text(docControl);
                infoMessage.setContent(content);
                Logger2.debug("DAUDIO, sendSipInfo(), sendingSipInfo: %s", docControl);
                call.sendInfoMessage(infoMessage);
                CallManager.getInstance().setTransferring(false);
            }
        }, 1500);
    }

    public final void sendVideoStateInfo(final Call call, String title) {
        // A synchronous form of sendVideoStateInfoDelayed. The transferring flag is set and
        // cleared within this one call, and the same state strings drive the camera.
        CallManager.getInstance().setTransferring(true);
        if ("off".equals(title)) {
            call.setCameraEnabled(false);
        } else if ("on".equals(title)) {
            call.setCameraEnabled(true);
        } else if ("video_declined".equals(title)) {
            call.setCameraEnabled(false);
        } else if ("video_accepted".equals(title)) {
            call.setCameraEnabled(true);
        }
        String docControl = "<docControl><docUrl>" + title + "</docUrl></docControl>";
        InfoMessage infoMessage = core.createInfoMessage();
        Content content = Factory.instance().createContent();
        content.setType("application");
        content.setSubtype("docControl");
        content.setUtf8Text(docControl);
        infoMessage.setContent(content);
        Logger2.debug("DAUDIO, sendSipInfoWithoutHandler(), sendingSipInfo: %s", docControl);
        call.sendInfoMessage(infoMessage);
        CallManager.getInstance().setTransferring(false);
    }

    public void setFullName(String fullName) {
        Logger2.debug("FrsipCallPresenter setFullNameText: %s", fullName != null ? fullName : "null");
        // A non-null name is shown with view.showToast; null calls dismissDialog instead.
        if (fullName != null)
            view.showToast(fullName);
        else
            view.dismissDialog();
    }

    public void updateMuteState() {
        if (view.isActive()) {
            // The argument is true whenever call is set; only a null call falls back to asking
            // whether the core is in a conference. Below, call is dereferenced without a null
            // check.
            view.setSpeakerphone(
                    call != null || (core.getConference() != null && core.getConference().isIn()));
            if (!call.getMicrophoneMuted()) {
                view.endCall2();
            } else {
                view.muteAudio();
            }
        }
    }

    public void updateHoldButtons() {
        if (!view.isActive()) {
            return;
        }

        // A paused call shows the paused state; any other call shows the call timer.
        if (CallManager.isCallPaused(core, call)) {
            view.pauseCall();
        } else {
            view.showCallTimer();
        }
    }

    public final boolean isParkingAllowed() {
        // Only Bluetooth state decides this.
        return CallAnswerer.Companion.isBluetoothOn();
    }

    public void updateVideoButtons() {
        if (call == null)
            return;
        // A conference call gets view.hideVideoCall; any other call gets view.switchCamera. A null
        // call leaves the view untouched.
        if (CallUtils.isInConference(call)) {
            view.hideVideoCall();
        } else {
            view.switchCamera();
        }
    }

    public void updateStatusLine() {
        view.showIncomingCall();
    }

    @Override
    public void updateCallUi() {
        if (!view.isActive()) {
            return;
        }
        // The view is switched between showHoldState and showRingtone depending on whether the
        // call's audio goes to the speaker.
        if (CallAnswerer.Companion.isSpeakerOn(call)) {
            view.showHoldState();
        } else {
            view.showRingtone();
        }
    }

    @Override
    public boolean isConferenceCall() {
        return CallUtils.isInConference(call);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale is multiplied by the pinch factor and then clamped between 0.1 and the larger
        // of dx and dy. Example: getCallDuration 1920 and getCameraIndex 1080 give dx = 1920/810 ≈
        // 2.37 and dy = 1080/1440 = 0.75, so the scale is capped near 2.37.
        zoomScale = zoomScale * detector.getScaleFactor();

        // The divisors use integer arithmetic. 1080*3/4 is computed as 3240/4 = 810 before the
        // float division.
        float dx = (float) view.getCallDuration() / (view.getCameraIndex() * 3 / 4);
        float dy = (float) view.getCameraIndex() / (view.getCallDuration() * 3 / 4);

        // Don't let the object get too small or too large.
        zoomScale = Math.max(0.1f, Math.min(zoomScale, Math.max(dx, dy)));
        call.zoom(zoomScale, zoomX, zoomY);
        return true;
    }

    @Override
    public boolean onDrag(DragEvent event, RelativeLayout videoRelativeLayout, View mVideoPreview) {
        final int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_LOCATION:
            // During a drag and on drop, the preview is centred on the pointer, clamped inside the
            // container. Example: a 200x300 preview in a 1080x1920 container with x=50 gives l=0,
            // x=1000 gives l=880, and y=900 gives t=750.
            case DragEvent.ACTION_DROP:
                RelativeLayout.LayoutParams latestParams = (RelativeLayout.LayoutParams) mVideoPreview
                        .getLayoutParams();
                // Only width and height are copied, so any other rules or margins on the old
                // layout params are dropped.
                RelativeLayout.LayoutParams finalparams = new RelativeLayout.LayoutParams(latestParams.width,
                        latestParams.height);
                int x_cord2 = (int) event.getX();
                int y_cord2 = (int) event.getY();
                int contanerWidth = videoRelativeLayout.getWidth();
                int containerHeight = videoRelativeLayout.getHeight();
                int l, t;

                int width = finalparams.width / 2;
                int height = finalparams.height / 2;

                if (x_cord2 >= width && x_cord2 <= contanerWidth - width) {
                    l = x_cord2 - width;
                } else if (x_cord2 < width) {
                    l = 0;
                } else {
                    l = contanerWidth - finalparams.width;
                }
                if (y_cord2 >= height && y_cord2 <= containerHeight - height) {
                    t = y_cord2 - height;
                } else if (y_cord2 < height) {
                    t = 0;
                } else {
                    t = containerHeight - finalparams.height;
                }
                finalparams.leftMargin = l;
                finalparams.topMargin = t;
                // The margins are measured from the parent's top-left corner.
                finalparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                finalparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mVideoPreview.setLayoutParams(finalparams);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                break;
        }
        // Returning true for every event, including ACTION_DRAG_STARTED, keeps this listener
        // receiving the rest of the drag.
        return true;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The scale detector gets each event first, then the gesture detector, which drives
        // onScroll panning.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        mGestureDector.onTouchEvent(event);
    }

    @Override
    public void loadAvatar(ImageView avatarImageView) {
        // A device contact picture takes priority, with unknown_small as its fallback. If there is
        // none, a stored contact with a non-empty imUser is drawn by the subclass; with neither,
        // the avatar view is left as it is.
        Uri contactUrl = CallUtils.findContactUri(context, call.getRemoteAddress(),  context.getContentResolver());
        ContactDatabase contact = new ContactDatabase(context).getContactByIm(call.getRemoteAddress().getUsername());

        if (contactUrl != null) {
            CallUtils.setContactPicture(context, avatarImageView, Uri.parse(contactUrl.toString()), R.drawable.unknown_small);
        } else if (contact != null && contact.imUser != null && !contact.imUser.isEmpty()) {
            showAvatar(context, avatarImageView, contact.imUser, R.drawable.incoming_call_icon, false);
        }
    }

    public void setVideoFromRemote(boolean videoState) {
        // videoOn follows whether video is actually active. The argument is passed as
        // avoidCameraOff, so when video is inactive and videoState is true, the call is
        // renegotiated with the camera off.
        videoOn = CallUtils.isVideoActive(call);
        switchVideo(videoOn, videoState);
    }



    /**
     * The three outcomes of the permission UI in onVideoInfoReceived: accept, deny, and cancel.
     * Cancel marks the peer as declined.
     */
    public interface VideoPermissionCallback {
        void onAccepted();

        void onDenied();

        void cancel();
    }
}
