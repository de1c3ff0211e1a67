/*
 * Full-screen incoming-call screen built on the Linphone core. On resume it takes the first call
 * in the IncomingReceived state and shows the caller's name or picture, a special-call label and
 * an optional ringing web page; the user can answer, reject, or show and hide that page. It
 * registers itself as a call-state listener in onResume and removes itself in onPause, so it only
 * closes on its own call ending while it is in the foreground. Answering goes through acceptCall,
 * which sends a local broadcast on success. Rejecting either hangs up directly or first opens a
 * reason dialog, chosen by a cached caller header. The static instance field exposes the live
 * screen to other code.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.ui.AvatarWithShadow;
import org.linphone.ui.LinphoneSliders;

import unnamed.CallUtils;
import unnamed.ContactLookup;
import unnamed.CallHeaderCache;
import unnamed.AppUtils;
import unnamed.DeviceFeatures;
import unnamed.HardwareKeyHelper;
import welsanor.com.root.R;
import unnamed.IncomingWebChromeClient;
import unnamed.IncomingWebViewClient;
import com.welsanor.call.CoreListeners;
import com.welsanor.call.LinphoneManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MuteClickListener;
import unnamed.RejectReasonListener;
import unnamed.Logger2;

public class IncomingCallActivity extends Activity
        implements CoreListeners.CallStateListener, LinphoneSliders.HandleListener, View.OnClickListener {
    /**
     * Set in onCreate and onResume and cleared in onDestroy, so it is null whenever no screen
     * exists and callers of getInstance must check it.
     */
    public static IncomingCallActivity instance;

    /**
     * The ringing call this screen acts on, chosen in onResume as the first call in the
     * IncomingReceived state; when none is found the activity finishes.
     */
    public Call currentCall;

    public AvatarWithShadow avatarView;
    public TextView callerNameView;
    public TextView callerNumberView;
    public TextView emergencyCallView;
    public ImageView incomingCallImage;
    public Button hideButton;
    public WebView webView;

    public AnimationDrawable callAnimation;

    public ImageView answerButton;
    public ImageView rejectButton;
    public View muteButtonView;

    public boolean answerAllowed = false;

    public Typeface typeface;
    public TextView gsmWarningView;

    /**
     * Records which path closed the screen; each path that calls finish() first overwrites it with
     * its own label, such as onlefthandle or onResume.
     */
    public String terminationReason = "1234";

    /**
     * One click handler for the optional mute view, created once per activity and bound in
     * onCreate only when the layout contains that view.
     */
    public View.OnClickListener muteClickListener = new MuteClickListener(this);

    public static IncomingCallActivity getInstance() {
        return instance;
    }

    /**
     * Hangs up currentCall only when the core exists; it relies on onResume having already set
     * currentCall.
     */
    public final void endCall() {
        Core lc = LinphoneManager.getCore();
        if (lc == null) return;
        currentCall.terminate();
    }

    public AlertDialog rejectReasonDialog;

    /**
     * Builds a fresh dialog each time from the predefined reason array, and RejectReasonListener
     * handles the selected item. The dialog is kept in a field so that onDestroy can dismiss it
     * instead of leaving its window behind.
     */
    public void showRejectReasonDialog() {
        String[] rejectReasons = getResources().getStringArray(R.array.predefined_reject_reason);


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.choose_your_reason)
                .setItems(rejectReasons, new RejectReasonListener(this));

        rejectReasonDialog = alertBuilder.create();
        rejectReasonDialog.show();

    }


    /**
     * Toggles the GSM warning depending on whether the phone's cellular line is idle. When a GSM
     * call is active on API 16 or later, the method returns right after showing the warning and
     * leaves the warning text and the answer button as they were. Only older versions replace the
     * text and disable answering.
     */
    public void updateAnswerButton() {
        if (LinphoneManager.getInstance() == null) return;

        if (LinphoneManager.isGsmCallIdle()) {
            gsmWarningView.setVisibility(View.GONE);
            answerButton.setEnabled(true);
        } else {
            gsmWarningView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }
            gsmWarningView.setText(R.string.reject_gsm_before_accepting);
            answerButton.setEnabled(false);
        }
    }

    /**
     * Picks the label from the manager's ring type: 2 gives the emergency text, 3 the other
     * special text, and any other value or a missing manager hides the label. A visible label gets
     * the tween animation.
     */
    public void updateEmergencyCallLabel() {
        if (emergencyCallView == null) return;
        LinphoneManager service = LinphoneManager.getInstance();
        if (service != null && service.getRingType() == 2) {
            emergencyCallView.setText(R.string.emergency_call);
        } else if (service != null && service.getRingType() == 3) {
            emergencyCallView.setText(R.string.bionomical_call);
        } else {
            emergencyCallView.setVisibility(View.GONE);
            return;
        }
        emergencyCallView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tween);
        emergencyCallView.startAnimation(anim);
    }

    /**
     * Answers currentCall with new default parameters, turning video on only when the caller
     * offers video and the manager auto-accepts video. On success, a local broadcast carries the
     * call duration and a video flag. On failure, a toast is shown and nothing is broadcast.
     */
    public final void acceptCall() {
        Core lc = LinphoneManager.getCore();
        if (lc == null) return;

        CallParams params = lc.createCallParams(null);
        // All of these conditions must hold; null remote params or no manager instance falls back
        // to an audio-only answer.
        if (currentCall != null && currentCall.getRemoteParams() != null && currentCall.getRemoteParams().isVideoEnabled()
                && LinphoneManager.isInstanceCreated()
                && LinphoneManager.getInstance().isAutoAcceptVideo()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }
        boolean success = LinphoneManager.getInstance().acceptCallWithParams(currentCall, params);
        if (!success) {
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        } else {
            CallParams currentParams = currentCall.getRemoteParams();

            // pass call info
            Intent broadcastIntent = new Intent("org.linphone.IncomingCallActivity.ANSWER_BROADCAST");
            broadcastIntent.putExtra("org.linphone.IncomingCallActivity.KEY_DURATION", currentCall.getDuration());
            // The broadcast video flag uses the same test as the answer above: the remote side
            // offers video and auto-accept is on.
            if (currentParams != null && currentParams.isVideoEnabled() &&
                    LinphoneManager.getInstance().isAutoAcceptVideo()) {
                broadcastIntent.putExtra("org.linphone.IncomingCallActivity.KEY_IS_VIDEO_CALL", true);
            } else {
                broadcastIntent.putExtra("org.linphone.IncomingCallActivity.KEY_IS_VIDEO_CALL", false);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Answers with params derived from currentCall, with the given value placed in two custom
     * headers. Any RuntimeException from accepting is caught and shown as a toast, so the activity
     * keeps running.
     */
    public final void acceptCallWithCustomHeader(String customHeader) {

        Core lc = LinphoneManager.getCore();
        if (lc == null) return;

        CallParams params = lc.createCallParams(currentCall);

        params.addCustomHeader("X-TestHeader", customHeader);
        params.addCustomHeader("X-frSIP-Acute-Reject", customHeader);

        try {
            currentCall.acceptWithParams(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes the three buttons. Answer goes through onLeftHandle. Reject goes through
     * onRightHandle, unless custom headers are enabled and the cached caller user-agent header
     * equals one specific value, in which case the reason dialog opens instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.answerCall) {
            onLeftHandle();
        } else if (id == R.id.rejectCall) {
            // The header cache for this username is filled by storeCustomHeaders in onResume, when
            // the call has remote params.
            if (DeviceFeatures.isCustomHeadersEnabled() && CallHeaderCache.getInstance().getHeader(currentCall.getRemoteAddress().getUsername(), "X-Caller-User-Agent").equals("frSIP-Acute")) {
                showRejectReasonDialog();
            } else {
                onRightHandle();
            }
        } else if (id == R.id.btnHide) {
            // The button's tag holds whether the web view is showing, as a Boolean starting at
            // true; each click flips both the tag and the view's visibility.
            if ((Boolean) hideButton.getTag()) {
                hideButton.setTag(false);
                webView.setVisibility(View.GONE);
            } else {
                hideButton.setTag(true);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the window flags, orientation and layout, then finds and styles the views, configures
     * the web view and wires the click listeners. Tablets use sensor landscape, or fixed landscape
     * when the app locks landscape; phones use sensor portrait. super.onCreate runs last, after
     * the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!RootApplication.isLandscapeLocked()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.incoming);

        AppUtils.setStatusBarColor(this, R.color.status_bar_bg);

        typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");

        callerNameView = (TextView) findViewById(R.id.incoming_caller_name);
        callerNameView.setTypeface(typeface);
        callerNameView.setSelected(true);

        emergencyCallView = (TextView) findViewById(R.id.emergencyCall);
        if (emergencyCallView != null && emergencyCallView instanceof TextView) {
            emergencyCallView.setTypeface(typeface);
        }

        callerNumberView = (TextView) findViewById(R.id.incoming_caller_number);
        callerNumberView.setTypeface(typeface);
        callerNumberView.setSelected(true);

        hideButton = (Button) findViewById(R.id.btnHide);
        // The starting tag must be set because onClick unboxes it as a Boolean on the first press.
        hideButton.setTag(true);

        webView = (WebView) findViewById(R.id.wvIncoming);
        // JavaScript on, the page scaled to fit the view, and no cache, so each ringing page is
        // fetched fresh.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        TextView incomingImageKeepTrying = (TextView) findViewById(R.id.incomingText);

        if (incomingImageKeepTrying != null) {
            incomingImageKeepTrying.setTypeface(typeface);
        }

        avatarView = (AvatarWithShadow) findViewById(R.id.incoming_picture);
        incomingCallImage = (ImageView) findViewById(R.id.incomingCall);
        gsmWarningView = (TextView) findViewById(R.id.gsmCallsWarning);

        answerButton = (ImageView) findViewById(R.id.answerCall);
        rejectButton = (ImageView) findViewById(R.id.rejectCall);

        muteButtonView = findViewById(R.id.muteButton);
        if (muteButtonView != null) {
            muteButtonView.setOnClickListener(muteClickListener);
        }

        answerButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);

        // Lets the screen appear over the lock screen, wake the display and dismiss a non-secure
        // keyguard, so a ringing call can be answered right away.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Dismisses any open reason dialog, stops the ringing animation started in onResume and clears
     * the static instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rejectReasonDialog != null) {
            rejectReasonDialog.dismiss();
            rejectReasonDialog = null;
        }

        callAnimation.stop();

        instance = null;

        Core lc = LinphoneManager.getCore();
        if (lc == null) return;

        if (lc != null) {

            for (Call call : lc.getCalls()) {
                if (Call.State.IncomingReceived == call.getState()) {
                    break;
                }
            }
        }

    }

    /**
     * Back or Home hangs up the ringing call and closes the screen, but only once both the core
     * and the manager exist. All keys still reach the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Core lc = LinphoneManager.getCore();
        if (lc == null) return super.onKeyDown(keyCode, event);

        if (LinphoneManager.isInstanceCreated()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                currentCall.terminate();
                terminationReason = "onkeydown";
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On one specific device model, HardwareKeyHelper handles key releases and its result replaces
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppUtils.isKyoceraNp501()) {
            return HardwareKeyHelper.onKeyUp(keyCode, event, this);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops receiving call-state changes while the screen is hidden; onResume adds the listener
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);
    }

    /**
     * Answer action: accepts the call and then always closes this screen, even when accepting
     * failed.
     */
    @Override
    public void onLeftHandle() {
        acceptCall();
        terminationReason = "onlefthandle";
        finish();
    }

    /**
     * Re-registers the listener, refreshes the answer button and starts the ringing animation,
     * then looks for the ringing call and finishes at once if there is none. Otherwise it resolves
     * the caller's name or picture, updates the special-call label and caches the caller's custom
     * SIP headers. When headers are enabled and the ringing-URL header is a network URL, it loads
     * that page.
     */
    @Override
    public void onResume() {
        super.onResume();

        setVolumeControlStream(AudioManager.STREAM_RING);

        instance = this;
        LinphoneManager.addListener(this);
        updateAnswerButton();
        // The cast below requires this drawable resource to be an AnimationDrawable; onDestroy
        // stops the same animation.
        Drawable c = getResources().getDrawable(R.drawable.call_in_progress);
        incomingCallImage.setImageDrawable(c);

        callAnimation = (AnimationDrawable) c;
        callAnimation.start();

        Core lc = LinphoneManager.getCore();
        if (lc != null) {
            // Only the first ringing call is taken; any other ringing calls are ignored by this
            // screen.
            Iterator<Call> iterator = CallUtils.getCalls(lc).iterator();

            while (iterator.hasNext()) {
                Call call = iterator.next();
                if (Call.State.IncomingReceived == call.getState()) {
                    currentCall = call;
                    break;
                }
            }
        }

        if (currentCall == null) {
            terminationReason = "onResume";
            finish();
            return;
        }
        Address address = currentCall.getRemoteAddress();

            ContactLookup cl = new ContactLookup(this);
            String name = cl.findDisplayName(address.getUsername());

            // A name from the local contact lookup wins and is written onto the address. A contact
            // picture, with the unknown image as fallback, is looked up only when neither the
            // lookup nor the address has a name.
            if (name != null && name.length() > 0) {
                address.setDisplayName(name);
                Logger2.log("incoming call frsip contacts");
            } else if (address.getDisplayName() == null ||
                    address.getDisplayName().length() == 0) {
                Uri contactUri = CallUtils.findContactUri(this, address,
                        getContentResolver());
                CallUtils.setContactPicture(this,
                        avatarView.getView(), contactUri,
                        R.drawable.unknown_small);
            }


        getResources()
                .getBoolean(R.bool.only_display_username_if_unknown);

        updateEmergencyCallLabel();

        if (AppUtils.isKyoceraNp501()) {
            HardwareKeyHelper.attach(this);
        }

        // store the caller's custom SIP headers
        CallParams remoteParams = currentCall.getRemoteParams();
        String userName = currentCall.getRemoteAddress().getUsername();
        // Must run before the web view check below, which reads the ringing URL from the same
        // cache.
        storeCustomHeaders(userName, remoteParams);

        // isNetworkUrl accepts only http and https URLs and rejects null, so a missing or empty
        // header leaves both the page and its toggle hidden.
        if (DeviceFeatures.isCustomHeadersEnabled() && URLUtil.isNetworkUrl(CallHeaderCache.getInstance().getHeader(userName, "X-NC-URI-Ringing"))) {
            // The page starts hidden and the toggle starts disabled; the web clients, which
            // receive this activity, handle the loading events.
            webView.setVisibility(View.GONE);
            hideButton.setVisibility(View.VISIBLE);
            hideButton.setEnabled(false);
            webView.setWebChromeClient(new IncomingWebChromeClient(this, this));
            webView.setWebViewClient(new IncomingWebViewClient(this, this));
            webView.loadUrl(CallHeaderCache.getInstance().getHeader(userName, "X-NC-URI-Ringing"));
        } else {
            webView.setVisibility(View.GONE);
            hideButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the caller's custom SIP headers into the shared cache, keyed by username. Five
     * headers (the user agent, the page URLs and the alert info) go through putHeader, and the
     * fifteen X-NC-Info ones go through putInfoHeader. Each value is passed exactly as
     * getCustomHeader returns it. Nothing is stored when the call has no remote params.
     */
    public final void storeCustomHeaders(String userName, CallParams remoteParams) {
        if (remoteParams == null) return;
        CallHeaderCache.getInstance().putHeader(userName, "X-Caller-User-Agent", remoteParams.getCustomHeader("X-Caller-User-Agent"));
        CallHeaderCache.getInstance().putHeader(userName, "X-NC-URI-InProgress", remoteParams.getCustomHeader("X-NC-URI-InProgress"));
        CallHeaderCache.getInstance().putHeader(userName, "X-NC-URI-Ringing", remoteParams.getCustomHeader("X-NC-URI-Ringing"));
        CallHeaderCache.getInstance().putHeader(userName, "X-NC-URI-Bye", remoteParams.getCustomHeader("X-NC-URI-Bye"));
        CallHeaderCache.getInstance().putHeader(userName, "X-NC-Alert-Info", remoteParams.getCustomHeader("X-NC-Alert-Info"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-CallType", remoteParams.getCustomHeader("X-NC-Info-CallType"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Location", remoteParams.getCustomHeader("X-NC-Info-Location"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Name", remoteParams.getCustomHeader("X-NC-Info-Name"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Sex", remoteParams.getCustomHeader("X-NC-Info-Sex"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Age", remoteParams.getCustomHeader("X-NC-Info-Age"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Department", remoteParams.getCustomHeader("X-NC-Info-Department"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Nurse1", remoteParams.getCustomHeader("X-NC-Info-Nurse1"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Nurse2", remoteParams.getCustomHeader("X-NC-Info-Nurse2"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Doctor1", remoteParams.getCustomHeader("X-NC-Info-Doctor1"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Doctor2", remoteParams.getCustomHeader("X-NC-Info-Doctor2"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Team", remoteParams.getCustomHeader("X-NC-Info-Team"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-AIDCategory", remoteParams.getCustomHeader("X-NC-Info-AIDCategory"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-NursingLevel", remoteParams.getCustomHeader("X-NC-Info-NursingLevel"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Others1", remoteParams.getCustomHeader("X-NC-Info-Others1"));
        CallHeaderCache.getInstance().putInfoHeader(userName, "X-NC-Info-Others2", remoteParams.getCustomHeader("X-NC-Info-Others2"));
    }

    /**
     * Reject action: hangs up the call and always closes the screen.
     */
    @Override
    public void onRightHandle() {
        endCall();

        terminationReason = "onrighthandle";
        finish();
    }

    /**
     * Closes the screen only when its own call ends; End states of other calls are ignored. On
     * StreamsRunning for any call, the output audio device is set to itself, so the current
     * speaker choice applies to the newly running streams.
     */
    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        if (Call.State.End == state && call == currentCall) {
            terminationReason = "oncallstatechanged";
            finish();
        }
        if (state == Call.State.StreamsRunning) {
            Core lc = LinphoneManager.getCore();
            if (lc == null) return;
            // re-apply the current speaker setting
            lc.setOutputAudioDevice(lc.getOutputAudioDevice());
        }
    }
}
