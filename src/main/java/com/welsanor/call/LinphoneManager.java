package com.welsanor.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.telephony.ITelephony;
import com.welsanor.call.broadcast.receivers.KeepAliveReceiver;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.history.CallHistoryManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.linphone.HeadsetActionReceiver;
import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Conference;
import org.linphone.core.Config;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;
import org.linphone.core.LoggingService;
import org.linphone.core.LoggingServiceListener;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.core.VideoActivationPolicy;
import org.linphone.mediastream.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.telecom.DisconnectCause;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import unnamed.CallHistoryRecord;
import unnamed.CallEventListener;
import unnamed.Logger2;
import unnamed.VideoInfoListener;
import unnamed.TelecomPrep;
import unnamed.CallAnswerer;
import unnamed.RingtoneUtils;
import unnamed.DeviceFeatures;
import unnamed.CodecSupport;
import unnamed.PermissionChecker;
import unnamed.LocaleCallback;
import unnamed.AudioRoutes;
import unnamed.TtsController;
import unnamed.AppSettings;
import androidx.core.content.ContextCompat;
import unnamed.ConnectionRegistry;
import unnamed.AppUtils;
import unnamed.CodecHelper;
import unnamed.AppInitializer;
import unnamed.TelecomConnection;
import unnamed.CallUtils;
import unnamed.DateFormatter;
import unnamed.CallHistoryLabels;
import unnamed.PushRegistrar;
import unnamed.CallHeaderCache;

public final class LinphoneManager {

    /**
     * Extra key under which broadcastVoicemailCount puts the count, as a decimal string, in the
     * voicemail local broadcast.
     */
    private static final String NEW_VOICEMAIL_COUNT_EXTRA_KEY = "com.welsanor.call.LinphoneManager.NEW_VOICEMAIL_COUNT";

    /**
     * Filled by initializeTelecomManager. phoneAccount is the self-managed account it found or
     * registered, and a non-null phoneAccount is all that isTelecomEnabled checks, so
     * disableTelecomManager sets it back to null to turn Telecom mirroring off.
     */
    public static TelecomManager telecomManager;
    public static PhoneAccount phoneAccount;
    /**
     * Last proximity reading, true when something is close; applyProximityScreen dims the screens
     * of the foreground activities while it is true and restores them when it turns false.
     */
    public static boolean proximityNear;
    /**
     * The single live manager. createInstance sets it once and stopCore clears it in its finally
     * block; the static helpers read it without locking and treat null as "no manager".
     */
    public static LinphoneManager instance;
    /**
     * Created in the constructor; its isPhoneAccountEnabled result, together with
     * Hacks.needSoftvolume, decides whether a connected call gets the one-step volume nudge from
     * adjustVolume(0).
     */
    public static AppInitializer audioHelper;
    /**
     * Set by destroyInstance before the core is stopped and cleared again by the constructor;
     * while it is true getCoreSafely returns null and logs where it was called from.
     */
    public static boolean destroyed;

    /**
     * App listeners registered through addListener, which skips duplicates. getListenersOf filters
     * this list by interface, so ListenerProxy can send media, state and registration events to
     * the right entries.
     */
    public static List<CoreListeners> listeners = new ArrayList<>();
    /**
     * Receivers of SIP INFO messages; notifyInfoReceived calls them in list order. addInfoListener
     * skips duplicates.
     */
    public static List<CoreListeners.InfoMessageListener> coreListeners = new ArrayList<>();
    /**
     * Told by onCallStateChanged when a remote update brings video that has not already been
     * accepted, asked about or flagged as pending.
     */
    public static List<VideoInfoListener> videoInfoListeners = new ArrayList<>();
    /**
     * Activities whose windows applyProximityScreen dims or restores on each proximity reading.
     */
    public static Set<Activity> foregroundActivities = new HashSet<>();

    /**
     * Static sensor callback, so it does not depend on a live manager; each reading updates
     * proximityNear and reapplies the screen dimming to the foreground activities.
     */
    public static SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Events with a zero timestamp are dropped, leaving proximityNear and the screens as
            // they were.
            if (sensorEvent.timestamp == 0L) {
                return;
            }

            proximityNear = computeProximity(sensorEvent);
            applyProximityScreen();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    public boolean ready;
    public boolean callHandled;
    public boolean resumeRequested;
    /**
     * The call that last reached IncomingReceived (or ringing early media). The TTS callbacks and
     * headset ringing read it, and a state change stops ringing or beeping only when it belongs to
     * this same call.
     */
    public Call currentCall;
    /**
     * MediaPlayer used by startRingingWithMediaPlayer2; while it is non-null that path treats the
     * ring as already running and does not start a second one.
     */
    public MediaPlayer ringtonePlayer;
    /**
     * Ringtone obtained from the composite listener by startRinging2; non-null means that ring is
     * running. stopRingingAll nulls it before stopping it on a worker thread, which also ends the
     * playRingtone loop.
     */
    public Ringtone ringtone;
    /**
     * Beep generator for a call that arrives during another call; startToneRinging creates it on
     * the voice-call stream and stopBeepAndVibrate stops and releases it.
     */
    public ToneGenerator ringToneGenerator;
    public ToneGenerator endCallToneGenerator;
    /**
     * Guard for the beep loop: playBeepSequence checks it before and after each 500 ms wait, so
     * clearing it ends the sequence within about half a second.
     */
    public boolean beeping;
    public boolean audioFocusGranted;
    /**
     * Max-calls value to put back on the core; 0 means nothing is saved and restoreMaxCalls
     * returns without touching the core.
     */
    public int savedMaxCalls;
    /**
     * Mirror of the telephony call state, true whenever that state is not idle. updateGsmCallState
     * and setGsmCallIdle write it, and hasActiveCalls counts a running cellular call as an active
     * call.
     */
    public boolean gsmCallActive;
    public ITelephony telephony;
    public boolean ringing;
    public Core core;
    public MediaPlayer headsetRingtonePlayer;
    /**
     * Written by updateGsmCallState as true only while the telephony state is ringing; the static
     * isCallWaitingEnabled reports true when there is no instance.
     */
    public boolean callWaitingEnabled;
    public SipTarget callTarget;
    /**
     * Built in initCore. On Android O and later the ringing methods post it to uiHandler with a
     * one-second delay; stopRingingAll and stopBeepAndVibrate remove it again and cancel the
     * vibrator.
     */
    public Runnable vibrateRunnable;
    public TtsController ttsController;
    public boolean videoAllowed = false;
    /**
     * When true, incoming call headers are stored (which sets ringType) and ring volumes are
     * saved, raised to maximum for urgent calls and restored around ringing.
     */
    public boolean healthCareFeature = false;
    /**
     * State seen by the previous onCallStateChanged call, written at its very end. The
     * StreamsRunning branch compares it with Connected to detect the first step of a call into
     * streaming.
     */
    public Call.State callState = Call.State.Idle;
    /**
     * Bound to the looper of the thread that constructs the manager. Call state listeners,
     * announcement broadcasts and the delayed vibrate pattern run through it.
     */
    public Handler uiHandler = new Handler();
    public Handler handler = new Handler();
    /**
     * Call IDs whose end tone playEndCallTone skips once; the ID is removed when that call ends,
     * so the skip applies to a single end.
     */
    public HashSet<String> pendingTones = new HashSet<>();
    /**
     * Urgency from the X-NC-Ringtone header, stored by storeCallParams. Values 2 and 3 count as
     * urgent: they ring through dndEnabled and can use the alarm stream. The ringing methods set
     * it back to 0 after using it.
     */
    public int ringType = 0;

    /**
     * Forwards each core log line to Logger2 by level. Debug and Trace both go to debug; a level
     * not listed here is dropped.
     */
    public final LoggingServiceListener loggingListener = new LoggingServiceListener() {
        @Override
        public void onLogMessageWritten(LoggingService logService, String domain, LogLevel lev, String message) {
            // Trace is folded into debug, so Logger2 needs no separate trace level.
            if (lev == LogLevel.Debug || lev == LogLevel.Trace) {
                Logger2.getLogger(domain).debug(message);
            } else if (lev == LogLevel.Message) {
                Logger2.getLogger(domain).message(message);
            } else if (lev == LogLevel.Warning) {
                Logger2.getLogger(domain).warning(message);
            } else if (lev == LogLevel.Error) {
                Logger2.getLogger(domain).error(message);
            } else if (lev == LogLevel.Fatal) {
                Logger2.getLogger(domain).fatal(message);
            }
        }
    };

    /**
     * True from the start of an incoming-call announcement until speech ends, fails, or the call
     * connects, streams or ends. The speech-complete callback starts ringing only while it is
     * still true, so clearing it early prevents a late ring for a call already answered or gone.
     */
    public boolean ttsAnnouncementOngoing = false;

    /**
     * {@link LocaleCallback} callbacks implementation. Used for
     * text to speech feature.
     */
    /** Ends a running incoming-call announcement as if its speech had stopped. */
    public void onStop() {
        // Runs the listener's error path: the announcement flag is cleared and, on Android M and
        // later, the current call is handed to Telecom, but no ring is started.
        ttsListener.onStop();
    }

    /**
     * Callbacks from TtsController. onEnabledChanged speaks an announcement that was requested
     * before the engine was ready; onReset (speech complete) and onStop (speech error) clear the
     * flag and register the incoming call with Telecom, because onCallStateChanged holds back that
     * registration while announcements are enabled.
     */
    public final LocaleCallback ttsListener = new LocaleCallback() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            Logger2.info("TTS onTTSInitialized");
            Logger2.info("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            // An announcement requested before the engine was ready is spoken now, using the
            // display name of currentCall as it is at this moment.
            if (ttsAnnouncementOngoing) {
                ttsAnnouncementOngoing = false;
                String username = CallManager.getRemoteDisplayName(application, currentCall);
                ttsController.speak(ttsController.buildUtterance(application.getString(R.string.incoming_call_from, username)));
            }
        }

        @Override
        public void onLocaleChanged(Locale locale, boolean success) {
            Logger2.info("TTS onLanguageChanged");
        }

        @Override
        public void onStart() {
            Logger2.info("TTS onSpeechStart");
        }

        @Override
        public void onStop() {
            Logger2.info("TTS onSpeechError");
            ttsAnnouncementOngoing = false;
            // A failed announcement still registers the call with Telecom so the system knows
            // about it, but it does not start ringing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && currentCall != null) {
                addTelecomIncomingCall(currentCall);
            }
        }

        @Override
        public void onReset() {
            Logger2.info("TTS onSpeechComplete");

            Logger2.info("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            // Only the completion of an announcement that is still pending leads to Telecom
            // registration and ringing; if the call was answered or ended during speech, the state
            // handler has already cleared the flag.
            if (ttsAnnouncementOngoing) {
                ttsAnnouncementOngoing = false;
                Logger2.info("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && currentCall != null) {
                    addTelecomIncomingCall(currentCall);
                }

                // Same choice as in onCallStateChanged: the headset ringtone when headset call
                // control is off and Bluetooth is on, otherwise the normal ringing path.
                if (!PreferenceManager.getDefaultSharedPreferences(application)
                        .getBoolean(getResString(R.string.pref_headset_call_control), true)
                        && CallAnswerer.Companion.isBluetoothOn()) {
                    Logger2.info("TTS startHeadsetRinging ");
                    startHeadsetRinging();
                } else {
                    Logger2.info("TTS handleRinging ");
                    handleRinging(currentCall);
                }
            }
        }
    };

    /**
     * Listener registered on the core in initCore and removed in stopCore. Most overrides only
     * call super; the work happens in onCallStateChanged, onNotifyReceived,
     * onRegistrationStateChanged and a few one-line forwarders to ListenerProxy.
     */
    public final CoreListenerStub coreListener = new CoreListenerStub() {
        public final void broadcastAnnouncement(Event event) {
            // Reads the six frSIPAnnouncement custom headers of the NOTIFY event and copies them
            // into the extras of a local broadcast under shorter names.
            String id = event.getCustomHeader("frSIPAnnouncementEventId");
            String message = event.getCustomHeader("frSIPAnnouncementContent");
            String time = event.getCustomHeader("frSIPAnnouncementTime");
            String sender = event.getCustomHeader("frSIPAnnouncementSenderName");
            String targetName = event.getCustomHeader("frSIPAnnouncementTargetName");
            String title = event.getCustomHeader("frSIPAnnouncementTitle");

            Intent grounding = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.BROADCAST_ANNOUNCEMENT");
            grounding.putExtra("announcementId", id);
            grounding.putExtra("message", message);
            grounding.putExtra("time", time);
            grounding.putExtra("sender", sender);
            grounding.putExtra("targetName", targetName);
            grounding.putExtra("title", title);

            LocalBroadcastManager.getInstance(application).sendBroadcast(grounding);
        }

        @Override
        public void onAccountRegistrationStateChanged(Core lc, Account account, RegistrationState state, String message) {
            super.onAccountRegistrationStateChanged(lc, account, state, message);
        }

        @Override
        public void onAudioDeviceChanged(Core lc, AudioDevice device) {
            super.onAudioDeviceChanged(lc, device);
            Logger2.debug("[LinphoneManager] onAudioDeviceChanged");
        }

        @Override
        public void onAudioDevicesListUpdated(Core lc) {
            super.onAudioDevicesListUpdated(lc);
            Logger2.debug("[LinphoneManager] onAudioDevicesListUpdated");
        }

        @Override
        public void onAuthenticationRequested(Core core, AuthInfo authInfo,
                                              AuthMethod method) {
            super.onAuthenticationRequested(core, authInfo, method);
        }

        @Override
        public void onCallCreated(Core lc, Call newCall) {
            super.onCallCreated(lc, newCall);
        }

        @Override
        public void onCallEncryptionChanged(Core lc, Call call, boolean encrypted,
                                            String authenticationToken) {
            super.onCallEncryptionChanged(lc, call, encrypted, authenticationToken);
            // An encryption change is reported as a media change, both to the composite listener
            // and to every registered CallMediaListener.
            listenerProxy.onCallMediaChanged(call, encrypted, authenticationToken);
        }

        @Override
        public void onCallIdUpdated(Core lc, final String previousCallId, final String currentCallId) {
            super.onCallIdUpdated(lc, previousCallId, currentCallId);
        }

        @Override
        public void onCallLogUpdated(Core lc, CallLog newcl) {
            super.onCallLogUpdated(lc, newcl);
        }

        // Central call state handler. In order it updates the session start time, ends a cellular
        // call on connect, declines or ignores extra incoming calls, starts or stops ringing,
        // handles focus and routing per state, saves history and clears per-peer data on end,
        // starts the foreground service, notifies listeners, records the state, and mirrors the
        // call into Telecom. The order matters: callState is written near the end, so branches
        // above still see the previous state.
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            super.onCallStateChanged(core, call, state, message);
            Logger2.debug("TAG_VIDEO: DAUDIO, new state [ " + state + " ]");

            Logger2.info("Call with ID [%s] state changed: [%s]", call.getCallLog().getCallId(), state);

            // Track the start time of the first active call
            if (AppUtils.isServerConferenceEnabled(application)) {
                // With server conferences the active calls come from CallUtils.getActiveCalls,
                // otherwise from this core's calls. Either way the time is stamped once when the
                // count rises above zero and reset to 0 when it drops back, so it spans the whole
                // session rather than one call.
                if (CallUtils.getActiveCalls().size() > 0 && CallManager.getInstance().getCallStartTime() == 0L) {
                    CallManager.getInstance().setCallStartTime(System.currentTimeMillis());
                } else if (CallUtils.getActiveCalls().size() == 0 && CallManager.getInstance().getCallStartTime() != 0L) {
                    CallManager.getInstance().setCallStartTime(0L);
                }
            } else {
                if (CallUtils.getCoreCalls(core).size() > 0 && CallManager.getInstance().getCallStartTime() == 0L) {
                    CallManager.getInstance().setCallStartTime(System.currentTimeMillis());
                } else if (CallUtils.getCoreCalls(core).size() == 0 && CallManager.getInstance().getCallStartTime() != 0L) {
                    CallManager.getInstance().setCallStartTime(0L);
                }
            }

            CallManager.getInstance().clearPeerIfCallEnded(call);

            // End a running GSM call once the SIP call is connected
            if (!isTelecomEnabled() && (state == Call.State.Connected || state == Call.State.StreamsRunning)
                    && (!isGsmCallIdle() || isCallWaitingEnabled())) {
                endGsmCall();
                // adjustVolume(0) takes the raise branch because 0 is not below zero, so the voice
                // and music streams each go up one step after the cellular call is ended.
                if (Hacks.needSoftvolume() || audioHelper.isPhoneAccountEnabled()) {
                    adjustVolume(0);
                }
            }

            // A second incoming call while another is current: with call waiting off on a server
            // new enough, it is declined with Busy and handling stops here; a call that replaces
            // an existing one also returns early, so neither rings.
            if (state == Call.State.IncomingReceived && !call.equals(core.getCurrentCall())) {
                if (!CallManager.isCallWaitingEnabled(application)
                        && AppUtils.isServerVersionAtLeast533(application)) {
                    Logger2.info("Call Waiting Disabled Declining New Call [%s]", call.getCallLog().getCallId());
                    call.decline(Reason.Busy);
                    return;
                } else if (call.getReplacedCall() != null) {
                    return;
                }
            }

            // Ringing starts on IncomingReceived, and on IncomingEarlyMedia only when the
            // allow_ringing_while_early_media resource is true; any other state stops ringing or
            // beeping, but only for currentCall.
            if (state == Call.State.IncomingReceived || (state == Call.State.IncomingEarlyMedia && resources.getBoolean(R.bool.allow_ringing_while_early_media))) {
                if (healthCareFeature) {
                    // storeCallParams must run before ringing because it sets ringType, which the
                    // ringing methods read to decide urgency and stream.
                    storeCallParams(call);
                }

                if (DeviceFeatures.supportsAcuteRing()) {
                    // The header-driven ring volume is applied before the ring starts, so the
                    // first ring is already at that level.
                    applyAcuteRingVolume(call);
                }
                currentCall = call;

                if (call.getDir() == Call.Dir.Incoming) {

                    // TTS Speaker
                    boolean callAnnounce = PreferenceManager.getDefaultSharedPreferences(application)
                            .getBoolean(getResString(R.string.pref_call_announcement), false);
                    AudioManager audioManager = ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE));
                    boolean ringerMode = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE;
                    boolean alwaysAutoAnswer = PreferenceManager.getDefaultSharedPreferences(application).getBoolean(getResString(R.string.pref_auto_answer), false);

                    // An announcement needs the preference on, a ringer mode that is neither
                    // silent nor vibrate, and auto-answer off. While it speaks, ringing and
                    // Telecom registration wait for the speech-complete callback.
                    if (callAnnounce && ringerMode && !alwaysAutoAnswer) {
                        ttsAnnouncementOngoing = true;
                        Logger2.info("TTS Incoming Call");
                        Logger2.info("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
                        String username = CallManager.getRemoteDisplayName(application, call);
                        ttsController.speak(ttsController.buildUtterance(application.getString(R.string.incoming_call_from, username)));
                    } else if (!PreferenceManager.getDefaultSharedPreferences(application)
                            .getBoolean(getResString(R.string.pref_headset_call_control), true) && CallAnswerer.Companion.isBluetoothOn()) {

                        startHeadsetRinging();
                    } else {

                        handleRinging(call);
                    }
                }

                // The new incoming call starts out unhandled.
                callHandled = false;
            } else {
                // Stopping applies only to the call being rung for, so state changes of other
                // calls do not silence it.
                if (call == currentCall && ringing) {
                    stopRingingAll();
                } else if (call == currentCall && beeping) {
                    stopBeepAndVibrate();
                }
            }

            if (state == Call.State.OutgoingInit) {
                // Outgoing calls take transient focus on the music stream here; the voice-call
                // focus tracked by audioFocusGranted is requested later, on Connected.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (LinphoneManager.this.core != null &&
                        CallUtils.getActiveCallsOf(LinphoneManager.this.core).size() == 1) {
                    resetRingtoneStatic();
                }
                callHandled = false;

            }

            // Only for the first call on the core: audio goes to a wired headset if one is
            // plugged, otherwise to Bluetooth when it is on; with neither, the default route
            // stays.
            if (state == Call.State.OutgoingProgress && core.getCallsNb() == 1) {
                CallAnswerer.Companion routing = CallAnswerer.Companion;
                if (routing.isWiredHeadsetOn()) {
                    routing.routeToHeadset(call, true);
                } else if (routing.isBluetoothOn()) {
                    routing.routeToBluetooth(call, true);
                }
            }

            if (state == Call.State.OutgoingEarlyMedia) {
                AudioRoutes.resetMode(audioManager);
            }

            if (state == Call.State.Connected) {
                // Connecting ends any announcement so its completion cannot start a ring, then
                // takes voice-call focus once and clears resumeRequested.
                if (ttsAnnouncementOngoing) {
                    ttsAnnouncementOngoing = false;
                }
                requestAudioFocus();
                AudioRoutes.resetMode(audioManager);
                if (Hacks.needSoftvolume() || audioHelper.isPhoneAccountEnabled()) {
                    adjustVolume(0);
                }

                resumeRequested = false;
            }

            if (state == Call.State.Pausing) {
                CallUtils.onCallPausing(call);
            }

            if (state == Call.State.Paused) {
                CallUtils.onCallPaused(call);
            }

            // callState still holds the previous state here, so the headset or Bluetooth routing
            // runs only on a lone call's step from Connected to StreamsRunning, not on later
            // updates that come back to StreamsRunning.
            if (state == Call.State.StreamsRunning) {
                if (ttsAnnouncementOngoing) {
                    ttsAnnouncementOngoing = false;
                }
                // A call that CallUtils lists as pausable is put on hold as soon as its streams
                // run.
                pauseIfNeeded(call);
                CallUtils.onStreamsRunning(call);
                if (core.getCallsNb() == 1 && callState == Call.State.Connected) {
                    Logger2.verbose("[Context] First call going into StreamsRunning state for the first time, trying to route audio to headset or bluetooth if available");
                    CallAnswerer.Companion routing = CallAnswerer.Companion;
                    if (routing.isWiredHeadsetOn()) {
                        routing.routeToHeadset(call, true);
                    } else if (routing.isBluetoothOn()) {
                        routing.routeToBluetooth(call, true);
                    }
                }

                // Video calls move to the speaker unless a wired headset is plugged or Bluetooth
                // is in use for this call; this runs after the routing above, so a headset chosen
                // there is kept.
                if (call.getCurrentParams().isVideoEnabled()) {
                    CallAnswerer.Companion routing = CallAnswerer.Companion;
                    if (!routing.isWiredHeadsetOn() && !routing.isBluetoothInUse(call)) {
                        Logger2.verbose("[Context] Video enabled and no wired headset not bluetooth in use, routing audio to speaker");
                        routing.routeToSpeaker(call, true);
                    }
                }

                // Has an effect only on the one device model checked in isHmdNokia.
                adjustMicVolumeGain();
            }

            if (state == Call.State.UpdatedByRemote) {
                // The video prompt goes to listeners only when the remote now offers video and
                // none of the four markers show that it is pending, auto-accepted, already asked
                // for, or permitted. The two call flags come from CallManager keyed by the remote
                // username.
                boolean isVideoUpgradePending = CallUtils.isVideoUpgradePending(call);
                boolean remoteVideo = call.getRemoteParams() != null &&
                        call.getRemoteParams().isVideoEnabled();
                String callFlag = CallManager.getInstance().getPeerName(call.getRemoteAddress().getUsername());
                boolean autoAcceptedVideo = "video_accepted".equals(callFlag);
                boolean requestedVideoPermission = "requested_video_permission".equals(callFlag);
                boolean gotPermissionToAcceptVideo = CallUtils.isVideoPermissionRequested(application, call);

                if (!isVideoUpgradePending && remoteVideo && !autoAcceptedVideo && !requestedVideoPermission && !gotPermissionToAcceptVideo) {
                    for (VideoInfoListener videoInfoReceivedListener : videoInfoListeners) {
                        Logger2.debug("DAUDIO, call videoInfoReceivedListener.videoInfoReceived(call, true)");
                        videoInfoReceivedListener.onVideoInfoReceived(call, true);
                    }
                }

            }

            // True for an active call or a terminal state (Released, Error, End). In these states
            // ringing stops, End plays the end tone, and resetAudio resets focus and mode once no
            // calls remain on the core.
            boolean updateContacts = CallManager.isCallActive(call) || state == Call.State.Released || state == Call.State.Error || state == Call.State.End;
            // Counted after this state change, so it is true when this was the last active call;
            // it is read only by the pre-O branch below.
            boolean noCurrentCall = CallUtils.getActiveCallsOf(LinphoneManager.this.core).size() == 0;

            if (updateContacts) {
                stopRingingAll();

                if (state == Call.State.End) {
                    // The end tone can be suppressed for a call whose ID was added through
                    // addPendingTone.
                    playEndCallTone(call.getCallLog().getCallId());
                }

                resetAudio();
            }

            // Null remote params count as no video for the history record.
            boolean remoteVideo = call.getRemoteParams() != null ?
                    call.getRemoteParams().isVideoEnabled() : false;
            if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {

                // Terminal states save the call log to history with the remote-video flag, then
                // clear the announcement flag and this peer's entries.
                CallHistoryManager.Companion.save(application, buildCallRecord(application, call.getCallLog(), remoteVideo));

                if (ttsAnnouncementOngoing) {
                    ttsAnnouncementOngoing = false;
                }

                // On this variant, ending a call with the user registered in PushRegistrar
                // refreshes the stored count and broadcasts the new value through
                // broadcastVoicemailCount.
                if (DeviceFeatures.isHealthCareVariant()) {
                    String username = call.getRemoteAddress().getUsername();
                    if (username.equalsIgnoreCase(PushRegistrar.store.getRegisteredUser())) {
                        PushRegistrar.store.refreshCount(application, new PushRegistrar.VoicemailCountCallback() {
                            @Override
                            public void onCountChanged(int count) {
                                broadcastVoicemailCount(count);
                            }
                        });
                    }
                }
                // Remove call flags
                if (call.getRemoteAddress() != null) {
                    CallManager.getInstance().removeCallFlag(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removeStateFlag(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removeDefaultTrueFlag(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removeDisplayName(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removePeerName(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removePendingId(call.getRemoteAddress().getUsername());
                    CallManager.getInstance().removeAlias(call.getRemoteAddress().getUsername());
                }

                // When no call is left on the core, video preview, capture and display are
                // switched back on for the next call, and all per-peer maps in CallManager are
                // cleared, not only this peer's entries.
                if (!CallManager.hasCoreCalls()) {
                    LinphoneManager.this.core.setVideoPreviewEnabled(true);
                    LinphoneManager.this.core.setVideoCaptureEnabled(true);
                    LinphoneManager.this.core.setVideoDisplayEnabled(true);
                    CallUtils.resetCallRegistry();

                    // Clear all call flags
                    CallManager.getInstance().clearCallFlags();
                    CallManager.getInstance().clearStateFlags();
                    CallManager.getInstance().clearDefaultTrueFlags();
                    CallManager.getInstance().clearDisplayNames();
                    CallManager.getInstance().clearPeerNames();
                    CallManager.getInstance().clearPendingIds();
                    CallManager.getInstance().clearAliases();
                    CallManager.getInstance().setTransferring(false);

                    resetVideoState();
                }
            }

            // On Android O and later the call foreground service is started for each new incoming
            // or outgoing call; its class comes from CallManager. A missing microphone permission
            // on Android R and later is only logged, not enforced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
                    Logger2.info("Start call foreground service for call state %s", state);
                    FirebaseCrashlytics.getInstance().log("Start call foreground service for call state : " + state);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(application, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        Logger2.info("Linphone WARNING: microphone permission not granted");
                    }
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(application, CallManager.getInstance().getCallServiceClass());
                    application.startForegroundService(intent);
                }
            } else if (updateContacts && !noCurrentCall) {
                // Before Android O, a state that stops ringing while other calls remain hands the
                // audio mode back to AudioRoutes.
                AudioRoutes.resetMode(audioManager);
            }

            // Listeners hear about the state after local handling, so ringing and audio are
            // already updated; ListenerProxy posts these calls to uiHandler.
            listenerProxy.onCallStateChanged2(call, state, message);

            if (callbacks != null) {
                callbacks.onCallStateChanged(core, call, state, message);
            }

            // Stored last so that the StreamsRunning branch above compares against the previous
            // state on the next call.
            callState = state;

            // Telecom mirroring checks the call's own current state, not the state argument.
            // Incoming calls are registered unless announcements will register them later,
            // outgoing calls at OutgoingProgress, and on a terminal state the matching
            // TelecomConnection is removed, released and destroyed with an ERROR or LOCAL
            // disconnect cause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (call.getDir() == Call.Dir.Incoming &&
                            call.getState() == Call.State.IncomingReceived) {
                        if (PreferenceManager.getDefaultSharedPreferences(application)
                                .getBoolean(getResString(R.string.pref_call_announcement), false)) {
                            Logger2.info("Call Announcement enable will Register call later on Announcement Complete");
                        } else {
                            addTelecomIncomingCall(call);
                        }
                    } else if (call.getDir() == Call.Dir.Outgoing && call.getState() == Call.State.OutgoingProgress) {
                        placeTelecomCall(call);
                    } else if (call.getState() == Call.State.End || call.getState() == Call.State.Released || call.getState() == Call.State.Error) {
                        Logger2.info("[[Telecom Connection Service]]  call state : %s", call.getState());
                        Connection connection = getInstance().findPhoneAccount(call.getCallLog().getCallId());
                        if (connection != null) {
                            Logger2.info("[[Telecom Connection Service]] Ending manually");
                            phoneAccounts.remove(connection);
                            ConnectionRegistry.release();
                            connection.setDisconnected(new DisconnectCause(call.getState() == Call.State.Error ? DisconnectCause.ERROR : DisconnectCause.LOCAL));
                            connection.destroy();
                        }
                    }
                } catch (SecurityException e) {
                    // A SecurityException from Telecom is logged and swallowed so the state
                    // handler still finishes normally.
                    Logger2.info("[Telecom Helper] Exception while trying to place call: %s", e.toString());
                }
            }
        }

        @Override
        public void onConferenceStateChanged(Core c, Conference conference, Conference.State state) {
            super.onConferenceStateChanged(c, conference, state);
        }

        @Override
        public void onConfiguringStatus(Core lc, ConfiguringState status, String message) {
            super.onConfiguringStatus(lc, status, message);
        }

        @Override
        public void onDtmfReceived(Core lc, Call call, int dtmf) {
            super.onDtmfReceived(lc, call, dtmf);
        }

        @Override
        public void onEcCalibrationAudioInit(Core lc) {
            super.onEcCalibrationAudioInit(lc);
        }

        @Override
        public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
            super.onEcCalibrationResult(lc, status, delayMs);
        }

        @Override
        public void onFirstCallStarted(Core c) {
            super.onFirstCallStarted(c);
        }

        @Override
        public void onGlobalStateChanged(Core core, GlobalState gstate, String message) {
            super.onGlobalStateChanged(core, gstate, message);
            Logger2.debug("new state [%s]", gstate);
            // Global core state changes go on to the composite listener only.
            listenerProxy.onGlobalStateChanged2(gstate, message);
        }

        @Override
        public void onInfoReceived(Core lc, Call call, InfoMessage infoMessage) {
            super.onInfoReceived(lc, call, infoMessage);
            // INFO messages are passed to the registered info listeners on the core's calling
            // thread.
            notifyInfoReceived(lc, call, infoMessage);
        }

        @Override
        public void onLastCallEnded(Core c) {
            super.onLastCallEnded(c);
        }

        @Override
        public void onNetworkReachable(Core lc, boolean reachable) {
            super.onNetworkReachable(lc, reachable);
        }

        @Override
        public void onNotifyPresenceReceived(Core lc, Friend lf) {
            super.onNotifyPresenceReceived(lc, lf);
        }

        // Handles three event packages by name: message-summary updates the voicemail count,
        // as-feature-event updates the do-not-disturb preference, and X-frSIP-Announcement becomes
        // a local broadcast. Any other event only logs its body. A null body ends handling for all
        // but announcements.
        @Override
        public void onNotifyReceived(Core lc, Event event, String notifiedEvent, Content body) {
            super.onNotifyReceived(lc, event, notifiedEvent, body);
            // Get the notification body and parse the string
            Logger2.debug("onNotifyReceived : LinphoneManager");
            if (notifiedEvent.equals("message-summary")) {

                if (body == null) {
                    return;
                }

                Profile.getUserAddress(application);
                String subString;
                int newVoiceMsg;
                try {
                    String messageSummary = body.getUtf8Text();
                    // Example: for a body with "Voice-Message: 2/8 (0/0)" the text after ':' and
                    // before the character in front of '(' is " 2/8", which trims to "2/8", and
                    // the part before '/' gives 2. Any missing piece throws and the update is
                    // skipped.
                    subString = messageSummary.substring(messageSummary.indexOf("Voice-Message"));
                    String subStr2 = subString.substring(subString.indexOf(":") + 1, subString.indexOf("(") - 1);
                    String vMsgValue = subStr2.trim().split("/")[0];
                    newVoiceMsg = Integer.parseInt(vMsgValue);
                } catch (RuntimeException e) {
                    Logger2.info("Message summary parsing exception: " + e);
                    return;
                }

                // PushRegistrar stores the count and its callback broadcasts the value it reports.
                PushRegistrar.store.setCount(application, newVoiceMsg, new PushRegistrar.VoicemailCountCallback() {
                    @Override
                    public void onCountChanged(int count) {
                        broadcastVoicemailCount(count);
                    }
                });
                Logger2.debug(subString);
                Logger2.debug("Voice mail count updated = " + newVoiceMsg);
            } else if (notifiedEvent.equals("as-feature-event")) {

                if (body == null) {
                    return;
                }

                try {
                    String xml = body.getUtf8Text();
                    // Example: "<doNotDisturbOn>true</doNotDisturbOn>" is cut to
                    // "<doNotDisturbOn>true", the part after the first '>' is "true", and that is
                    // saved as the DND preference. Boolean.parseBoolean turns any other text into
                    // false. A local broadcast then announces the change.
                    String dndStart = xml.substring(xml.indexOf("<doNotDisturbOn>"), xml.indexOf("</doNotDisturbOn>"));
                    String dndString = dndStart.substring(dndStart.indexOf(">") + 1);
                    String dndStatus = dndString.trim();
                    Logger2.debug("dndStatus: " + dndStatus);

                    String pref_dnd = application.getString(R.string.pref_dnd);
                    PreferenceManager.getDefaultSharedPreferences(application).edit()
                            .putBoolean(pref_dnd, Boolean.parseBoolean(dndStatus)).apply();
                    Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST");
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                } catch (Exception e) {
                    Logger2.info("DND xml parsing eexception: " + e);
                }
            } else if (notifiedEvent.equals("X-frSIP-Announcement")) {
                Logger2.info("X-frSIP-Announcement received.");
                // Posted to uiHandler so the broadcast is built and sent on the handler's thread
                // instead of the core callback.
                uiHandler.post(() -> broadcastAnnouncement(event));
            } else {
                if (body == null) {
                    return;
                }
                Logger2.info("onNotifyReceived Body : %s", body.getUtf8Text());
            }
        }

        @Override
        public void onPublishStateChanged(Core lc, Event ev, PublishState state) {
            super.onPublishStateChanged(lc, ev, state);
        }

        @Override
        public void onReferReceived(Core lc, String referTo) {
            super.onReferReceived(lc, referTo);
        }

        @Override
        public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
            super.onRegistrationStateChanged(lc, proxy, state, message);
            Logger2.debug("Linphone registrationState = %s", state.toString());
            // Registration changes of a proxy whose domain differs from the default proxy's are
            // ignored, so registrationState and the listeners follow only the default account.
            // With no core, no default proxy or a null proxy the change is taken as is.
            if (core != null
                    && core.getDefaultProxyConfig() != null
                    && proxy != null
                    && !core.getDefaultProxyConfig().getDomain().equals(proxy.getDomain())) {
                return;
            }
            registrationState = state;
            listenerProxy.onRegistrationDetail(proxy, state, message);
        }

        @Override
        public void onSubscriptionStateChanged(Core lc, Event event,
                                               SubscriptionState state) {
            super.onSubscriptionStateChanged(lc, event, state);
            // Subscription changes go on to the optional callbacks object, which may be null.
            if (callbacks != null) {
                callbacks.onNotifyReceived(lc, event, state);
            }
        }

        @Override
        public void onTransferStateChanged(Core c, Call transfered, Call.State callState) {
            super.onTransferStateChanged(c, transfered, callState);
        }

        @Override
        public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url) {
            super.onVersionUpdateCheckResultReceived(lc, result, version, url);
        }
    };

    /**
     * Telecom connections tracked by call ID; findPhoneAccount searches here, and the
     * terminal-state branch removes an entry before destroying its connection.
     */
    public ArrayList<TelecomConnection> phoneAccounts = new ArrayList<>();
    /** Whether push-to-talk runs beside calls on this device (set by the call service). */
    public boolean pushToTalkEnabled;
    /** True while a push-to-talk session holds the call audio (it then stays on the speaker). */
    public volatile boolean isPttActive;
    /**
     * Registered in initCore on the local broadcast manager for screen on and off actions, and
     * unregistered in stopCore.
     */
    public final BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver();
    public final BroadcastReceiver headsetReceiver = new HeadsetActionReceiver();
    public int savedStream = -1;
    /**
     * Loop counter for the MediaPlayer ring: its completion listener restarts playback while
     * loopCount is below maxLoops.
     */
    public int loopCount = 0;
    public int maxLoops = Integer.MAX_VALUE;
    /**
     * Tone and length in milliseconds of each call-waiting beep played by playBeepSequence.
     */
    public int beepTone = ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING;
    public int beepDuration = 2000;
    /**
     * Set by stopCore and reset after createInstance has built the core.
     */
    public boolean stopping = false;
    public int volumeLevel = 0;
    /**
     * When true, handleRinging and both ringing methods ring only for urgent ring types (2 or 3).
     */
    public boolean dndEnabled = false;
    /**
     * Stream the ring plays on: ring by default, alarm for urgent calls with call waiting flagged
     * and the always-ring preference on. setAllRingToMax raises only this stream.
     */
    public int ringStream = -1;
    /**
     * Stream volumes and ringer mode captured by saveRingVolumes before ringing. -1 marks a slot
     * with nothing to restore, and restoreVolumes sets all of them back to -1 after writing them.
     */
    public int savedDtmfVolume = -1;
    public int savedRingVolume = -1;
    public int savedSystemVolume = -1;
    public int savedVoiceVolume = -1;
    public int savedAlarmVolume = -1;
    public int savedNotificationVolume = -1;
    public int savedMusicVolume = -1;
    public int savedRingerMode = -1;
    /**
     * Ring volume before an X-NC-RingtoneVolume header changed it. While it is not -1,
     * restoreVolumes and setAllRingToMax leave the volumes alone; restorePreviousRingVolume writes
     * it back and resets it to -1.
     */
    public int savedAcuteVolume = -1;
    public Handler delayHandler = new Handler();

    /**
     * Shows the transfer-failed toast and sends the TRANSFER_CALL_FAILED local broadcast with no
     * extras. Toast.makeText needs a looper thread, so it must run on one, such as a handler
     * created on the main thread.
     */
    public Runnable transferFailedRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(application,
                    R.string.call_transfer_failed,
                    Toast.LENGTH_LONG).show();
            AppUtils.sendLocalBroadcast(application, "com.welsanor.call.LinphoneManager.TRANSFER_CALL_FAILED", null);
        }
    };

    /**
     * Optional extra listener passed to the constructor; it may be null, so every use here checks
     * it first.
     */
    public CallEventListener callbacks;
    public final FrsipApplication application;
    public final ListenerProxy listenerProxy;
    /**
     * Private files directory of the app; all file paths below are built under it, and
     * copyRawFiles fills them from raw resources.
     */
    public final String filesPath;
    public final String linphoneRcPath;
    /**
     * Passed to createConfigWithFactory in initCore as the config path, with linphoneRcPath,
     * rewritten from resources at each start, as the factory config.
     */
    public final String hiddenLinphoneRcPath;
    public final String rootCaPath;
    public final String oldPhoneWavPath;
    public final String ringbackPath;
    public final String oldPhoneMonoPath;
    public final String toyMonoPath;
    public final String toyWavPath;
    /**
     * System services and preferences fetched once in the constructor and shared by all methods.
     */
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    public final SharedPreferences preferences;
    public final PowerManager powerManager;
    public final ConnectivityManager connectivityManager;
    public final Resources resources;
    /**
     * Registration state of the default account, starting at None; onRegistrationStateChanged
     * updates it.
     */
    public RegistrationState registrationState;

    public LinphoneManager(FrsipApplication application,
                           CoreListeners.CompositeListener listener, CallEventListener callbacks) {
        // Only fields and services are set here; the core itself is created by initCore, which
        // createInstance calls right after. Clearing destroyed lets getCoreSafely work again after
        // an earlier destroyInstance.
        destroyed = false;
        this.callbacks = callbacks;
        this.application = application;

        // Wraps the composite listener so events also reach the static listener lists.
        listenerProxy = new ListenerProxy(listener);

        filesPath = application.getFilesDir().getAbsolutePath();
        linphoneRcPath = filesPath + "/linphonerc";
        hiddenLinphoneRcPath = filesPath + "/.linphonerc";
        rootCaPath = filesPath + "/rootca.pem";
        oldPhoneWavPath = filesPath + "/oldphone_mono.wav";
        ringbackPath = filesPath + "/ringback.wav";
        oldPhoneMonoPath = filesPath + "/oldphone_mono.wav";
        toyMonoPath = filesPath + "/toy_mono.wav";
        toyWavPath = filesPath + "/toy_mono.wav";
        audioHelper = AppInitializer.create(application);

        audioManager = ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE));
        vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(application);

        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        resources = application.getResources();
        registrationState = RegistrationState.None;
    }

    /**
     * Returns false without an instance, so callers treat a missing manager like a line busy with
     * a cellular call.
     */
    public static boolean isGsmCallIdle() {
        LinphoneManager lm = instance;
        if (lm == null) {
            return false;
        }
        return !lm.gsmCallActive;
    }

    /**
     * Defaults to true when there is no instance.
     */
    public static boolean isCallWaitingEnabled() {
        LinphoneManager lm = instance;
        if (lm != null) {
            return lm.callWaitingEnabled;
        }
        return true;
    }

    public static void removeInfoListener(CoreListeners.InfoMessageListener listener) {
        coreListeners.remove(listener);
    }

    public static void removeListener(CoreListeners listener) {
        listeners.remove(listener);
    }

    /**
     * Synchronized on the class, like createInstance and destroyInstance, so it never sees a
     * half-built manager.
     */
    public static final synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static synchronized boolean isInstanceCreated() {
        return instance != null;
    }

    public static void removeVideoInfoListener(VideoInfoListener listener) {
        if (videoInfoListeners.contains(listener)) {
            videoInfoListeners.remove(listener);
        }
    }

    /**
     * Returns null when no manager exists or after stopCore has cleared the core.
     */
    public static final Core getCore() {
        synchronized (LinphoneManager.class) {
            LinphoneManager lm = getInstance();
            if (lm == null) {
                return null;
            }
            return lm.core;
        }
    }

    /**
     * Like getCore, but once destroyInstance has run it returns null and logs a stack trace of the
     * caller, even while the static instance is still being torn down.
     */
    public static Core getCoreSafely() {
        synchronized (LinphoneManager.class) {
            if (!destroyed) {
                return getCore();
            }
            Logger2.warn("Trying to get linphone core while LinphoneManager already destroyed\n stacktrace: %s",
                    Log.getStackTraceString(new Exception()));
        }
        return null;
    }

    /**
     * Stops and releases only the MediaPlayer ring; where urgent ringing is supported the saved
     * volumes are restored. It then calls handleRinging with a null call.
     */
    public static void stopRingtonePlayer() {
        LinphoneManager lm = instance;
        if (lm != null) {
            MediaPlayer player = lm.ringtonePlayer;
            if (player != null) {
                player.stop();
                instance.ringtonePlayer.release();
                instance.ringtonePlayer = null;
                if (DeviceFeatures.supportsUrgentRing()) {
                    instance.restoreVolumes();
                }
                instance.handleRinging(null);
            }
        }
    }

    /**
     * Stores the inverse as gsmCallActive. When idle, call waiting is cleared as well. In both
     * cases any saved max-calls value is put back on the core.
     */
    public static void setGsmCallIdle(boolean idle) {
        LinphoneManager lm = instance;
        if (lm == null) {
            return;
        }
        lm.gsmCallActive = !idle;
        if (idle) {
            setCallWaitingEnabled(false);
            lm.restoreMaxCalls();
        } else {
            lm.restoreMaxCalls();
        }
    }

    public static void setCallWaitingEnabled(boolean enabled) {
        LinphoneManager lm = instance;
        if (lm != null) {
            lm.callWaitingEnabled = enabled;
        }
    }

    public static void addInfoListener(CoreListeners.InfoMessageListener listener) {
        if (!coreListeners.contains(listener)) {
            coreListeners.add(listener);
        }
    }

    public static void onCoreStateChanged(Core core, boolean enabled) {
        // Tells the core whether the network is reachable; the enabled flag is passed through
        // unchanged.
        core.setNetworkReachable(enabled);
    }

    public static void addListener(CoreListeners listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void addVideoInfoListener(VideoInfoListener listener) {
        if (!videoInfoListeners.contains(listener)) {
            videoInfoListeners.add(listener);
        }
    }

    /**
     * Dimming sets the window brightness to 0.1 and hides the first child of the content view;
     * undimming returns brightness to the system value and shows the child again. The content view
     * must have at least one child.
     */
    public static void setScreenDimmed(Activity activity, boolean dimmed) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        View content = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (dimmed) {
            attributes.screenBrightness = 0.1F;
            content.setVisibility(View.INVISIBLE);
        } else {
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            content.setVisibility(View.VISIBLE);
        }
        window.setAttributes(attributes);
    }

    public static final boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Compute sensors values to enable/disable proximity sensor
     *
     * @param event sensor event
     * @return true if the measured distance is below the sensor range, capped at 4.001
     */
    public static Boolean computeProximity(SensorEvent event) {
        float distance = event.values[0];
        float maximumRange = event.sensor.getMaximumRange();
        // The threshold is the smaller of the sensor range and 4.001. A sensor with range 5 uses
        // 4.001, so a reading of 3 is near; a sensor with range 1 that reports 0 or 1 is near only
        // at 0.
        return distance < (!(maximumRange <= 4.001F) ? 4.001F : maximumRange);
    }

    public static boolean isTelecomEnabled() {
        // Telecom counts as enabled whenever a phone account object is held, whether or not
        // Telecom reports it as enabled; each call is logged.
        boolean enabled = phoneAccount != null;
        Logger2.info("[Telecom Helper] Is Telecom enabled ? %s", enabled);
        return enabled;
    }

    public static CallHistoryRecord buildCallRecord(FrsipApplication context, CallLog log, boolean hasVideo) {
        // Outgoing calls are labelled "Outgoing"; incoming calls are "Missed" when the log status
        // is Missed, else "Incoming". The formatted start date fills two fields of the record.
        String direction = log.getDir() == Call.Dir.Incoming ? "CallIncoming" : "CallOutgoing";
        String status = direction.equals("CallOutgoing") ? "Outgoing"
                : log.getStatus() == Call.Status.Missed ? "Missed" : "Incoming";

        CallHistoryRecord record = new CallHistoryRecord(
                log.getCallId(),
                "" + DateFormatter.instance.format(log.getStartDate()),
                CallHistoryLabels.labelFor(context, DeviceFeatures.isUnifiedBuild()),
                log.getDuration(),
                log.getFromAddress().asStringUriOnly(),
                CallManager.getDisplayName(context, log.getFromAddress()),
                log.getFromAddress().getDomain(),
                log.getToAddress().asStringUriOnly(),
                CallManager.getDisplayName(context, log.getToAddress()),
                log.getToAddress().getDomain(),
                direction,
                status,
                "" + DateFormatter.instance.format(log.getStartDate()),
                CallManager.getLogLabel(context, log),
                hasVideo);

        return record;
    }

    public static boolean hasIncomingCall() {
        Core lc = getCore();
        if (lc == null) {
            return false;
        }
        // Only calls in IncomingReceived count; early-media incoming calls do not.
        List<Call> calls = CallUtils.getCallsInStates(lc, Arrays.asList(Call.State.IncomingReceived));
        Logger2.debug("calls is " + calls);
        if (calls != null && calls.iterator().hasNext()) {
            return true;
        }
        return false;
    }

    public static final synchronized LinphoneManager createInstance(FrsipApplication application,
                                                                   CoreListeners.CompositeListener listener,
                                                                   CallEventListener callbacks) {
        // A second call only refreshes the cellular state and returns the existing manager; the
        // new arguments are ignored.
        if (instance != null) {
            instance.updateGsmCallState();
            return instance;
        }
        instance = new LinphoneManager(application, listener, callbacks);
        instance.initCore(application, DeviceFeatures.getUserAgentType());
        instance.stopping = false;
        instance.updateGsmCallState();
        // Without the permission checked here the cellular line is assumed idle; with it, idle is
        // read from TelephonyManager. Both paths also restore any saved max-calls value.
        if (!PermissionChecker.hasPermission(application, 12)) {
            setGsmCallIdle(true);
        } else {
            setGsmCallIdle(((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()
                    == TelephonyManager.CALL_STATE_IDLE);
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        LinphoneManager lm = instance;
        if (lm == null) {
            return;
        }
        // Set before stopCore, so getCoreSafely already returns null while the core is stopping.
        destroyed = true;
        lm.stopCore();
    }

    public static void applyProximityScreen() {
        // Read once so all foreground activities get the same value even if a new reading arrives
        // during the loop.
        boolean near = proximityNear;
        for (Activity activity : foregroundActivities) {
            setScreenDimmed(activity, near);
        }
    }

    public String getAppVersionName() {
        try {
            // Any failure yields an empty string, which initCore then uses as the version in the
            // user agent.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    public ProxyConfig addAccount(String username, String password, String domain, boolean isDefault) {
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()
                && domain != null && !domain.isEmpty()) {
            AuthInfo authInfo = Factory.instance().createAuthInfo(username, username, password, null, null, domain);
            core.addAuthInfo(authInfo);
            String port = getStringPrefDefault(R.string.pref_server_port_key, "");
            String identity = "sip:" + username + "@" + domain + (port.length() > 0 ? ":" + port : "");
            String proxy = "sip:" + domain + (port.length() > 0 ? ":" + port : "");
            String route;
            if ("tls".equals(PreferenceManager.getDefaultSharedPreferences(application)
                    .getString(getResString(R.string.pref_protocol_key), ""))) {
                route = "<" + proxy + ";transport=tls>";
                identity = identity + ";transport=tls";
            } else {
                route = "<" + proxy + ";transport=tcp>";
            }
            ProxyConfig prxCfg = core.createProxyConfig();
            prxCfg.setIdentityAddress(Factory.instance().createAddress(identity));
            prxCfg.setServerAddr(route);
            prxCfg.setQualityReportingInterval(10);
            prxCfg.setQualityReportingCollector(null);
            prxCfg.setQualityReportingEnabled(true);
            prxCfg.setPushNotificationAllowed(false);
            prxCfg.setRemotePushNotificationAllowed(false);
            core.addProxyConfig(prxCfg);
            // Only when asked is the new proxy made default; otherwise the core's default stays as
            // it was.
            if (isDefault) {
                core.setDefaultProxyConfig(prxCfg);
            }
            return prxCfg;
        }
        Log.e("LinphoneManager", "Fail to register sip account: Invalid Argument");
        return null;
    }

    public void unregisterTelecomAccount() {
        // Requires phoneAccount and telecomManager to be set; only Android M and later unregister
        // anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (phoneAccount.isEnabled()) {
                Logger2.warn("[Telecom Helper] Unregistering phone account handler from telecom manager");
                telecomManager.unregisterPhoneAccount(phoneAccount.getAccountHandle());
            } else {
                Logger2.warn("[Telecom Helper] Account wasn't enabled, skipping...");
            }
        }
    }

    public int getRingType() {
        return ringType;
    }

    public final synchronized void replaceConfigValue(String configPath, String key, String newValue) {
        // Rewrites the file line by line: any line containing the key text anywhere becomes
        // "key=value". For key auto_net_state_mon, a line "auto_net_state_mon=0" becomes
        // "auto_net_state_mon=1". A read error, such as a missing file, is printed and nothing is
        // written.
        List<String> concurrentList = new ArrayList<String>();
        try {
            File inFile = new File(configPath);
            FileReader fileReader = new FileReader(inFile);
            BufferedReader br = new BufferedReader(fileReader);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(key)) {
                    line = key + "=" + newValue;
                }
                concurrentList.add(line);
            }
            fileReader.close();
            br.close();

            FileWriter fileWriter = new FileWriter(inFile);
            BufferedWriter br2 = new BufferedWriter(fileWriter);
            for (String uLine : concurrentList) {
                br2.write(uLine);
                br2.newLine();
            }
            br2.flush();
            br2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void requestAudioFocus() {
        // Voice-call focus is requested once; a denied request leaves the flag false so the next
        // connected call asks again. resetAudio abandons it when no calls remain.
        if (!audioFocusGranted) {
            int result = audioManager.requestAudioFocus(
                    null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Logger2.debug("Audio focus requested: "
                    + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGranted = true;
            }
        }
    }

    public final boolean getBoolPref(int resId, boolean defaultValue) {
        return preferences.getBoolean(resources.getString(resId), defaultValue);
    }

    public void restoreVolumes() {
        // Does nothing while a header-driven ring volume is saved, so restorePreviousRingVolume
        // stays in charge of the ring stream.
        if (savedAcuteVolume != -1) {
            Logger2.debug("Already have volume control header so no need to update otherwise\n");
            return;
        }
        logVolumeState();

        NotificationManager notificationManager = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Volumes and ringer mode are written only when do-not-disturb access is not needed or has
        // been granted, since changing them under do-not-disturb needs that access. The saved
        // values are cleared either way.
        if (!PermissionChecker.needsDndAccess() ||
                (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted())) {
            if (savedDtmfVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, savedDtmfVolume, 0);
            }
            if (savedRingVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            }
            if (savedSystemVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
            }
            if (savedVoiceVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVoiceVolume, 0);
            }
            if (savedAlarmVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
            }
            if (savedNotificationVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
            }
            if (savedMusicVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            }
            if (savedRingerMode >= 0) {
                audioManager.setRingerMode(savedRingerMode);
            }
        }

        savedDtmfVolume = -1;
        savedRingVolume = -1;
        savedSystemVolume = -1;
        savedVoiceVolume = -1;
        savedAlarmVolume = -1;
        savedNotificationVolume = -1;
        savedMusicVolume = -1;
        savedRingerMode = -1;
    }

    public final boolean getBoolPrefByKey(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void resetAudio() {
        // Acts only when the core holds no calls: focus is given up if held, the speaker turned
        // off and the audio mode set back to normal.
        if (!CallManager.hasCoreCalls()) {
            Logger2.debug("Resetting audio");
            if (audioFocusGranted) {
                audioManager.abandonAudioFocus(null);
                audioFocusGranted = false;
            }
            Logger2.debug("setSpeakerphoneOn is now false");
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public final int getExtraAccountCount() {
        // Defaults to 1, which makes configureAllAccounts read only the main account.
        return preferences.getInt(getResString(R.string.pref_extra_accounts), 1);
    }

    public void restorePreviousRingVolume() {
        Logger2.debug("previousAcuteRingtoneLevel is " + savedAcuteVolume);

        NotificationManager notificationManager
                = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved ring volume is written only with do-not-disturb access (or none needed) and is
        // cleared to -1 in every case.
        if (!PermissionChecker.needsDndAccess() ||
                (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted())) {

            if (savedAcuteVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedAcuteVolume, 0);
            }
        }

        savedAcuteVolume = -1;
    }

    public final int getIntPref(int resId, int defaultValue) {
        return preferences.getInt(resources.getString(resId), defaultValue);
    }

    public final void resetRingtonePending() {
    }

    public final String getStringPref(int keyId, int defaultId) {
        return preferences.getString(resources.getString(keyId), resources.getString(defaultId));
    }

    public void setAllRingToMax() {
        // Sets the normal ringer mode and raises only the stream in ringStream to its maximum; for
        // -1 or a stream not listed only the ringer mode changes.
        if (savedAcuteVolume != -1) {
            Logger2.debug("Already have volume control header so no need to update otherwise\n");
            return;
        }
        Logger2.debug("Setting all ring to max");
        NotificationManager notificationManager = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (!PermissionChecker.needsDndAccess() ||
                (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted())) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            switch (ringStream) {
                case AudioManager.STREAM_VOICE_CALL:
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    break;
                case AudioManager.STREAM_SYSTEM:
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    break;
                case AudioManager.STREAM_RING:
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    break;
                case AudioManager.STREAM_MUSIC:
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                case AudioManager.STREAM_ALARM:
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    break;
                case AudioManager.STREAM_NOTIFICATION:
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    break;
                case AudioManager.STREAM_DTMF:
                    audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0);
                    break;
            }
        }
    }

    public final String getStringPrefDefault(int resId, String defaultValue) {
        return preferences.getString(resources.getString(resId), defaultValue);
    }

    public final String getStringPrefByKey(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public final void enableDebugMode(Core lc, boolean enable) {
        // Sets the app debug flag in the core config, switches log collection and debug mode of
        // the factory, and tags logs with the app name.
        lc.getConfig().setBool("app", "debug", enable);
        Factory.instance().enableLogCollection(enable ? LogCollectionState.Enabled : LogCollectionState.Disabled);
        Factory.instance().setDebugMode(enable, getResString(R.string.app_name));
    }

    public final <T> List<T> getListenersOf(Class<T> listenerClass) {
        // The unchecked cast is safe because isInstance has been checked for each entry.
        List<T> outList = new ArrayList<>();
        for (CoreListeners listener : listeners) {
            if (listenerClass.isInstance(listener)) {
                outList.add((T) listener);
            }
        }
        return outList;
    }

    public final void clearRingtonePending() {
    }

    public final String getResString(int stringId) {
        return resources.getString(stringId);
    }

    public final void clearAudioSetup() {
    }

    public synchronized void handleRinging(Call call) {
        // Entry point for ringing a call. Bluetooth routing comes first; then, unless
        // do-not-disturb blocks a non-urgent call, it beeps when a call or cellular call is
        // already active and otherwise plays a full ring.
        CallAnswerer.Companion routing = CallAnswerer.Companion;
        if (routing.isBluetoothOn()) {
            routing.routeToBluetooth(call, true);
        }

        // Types 2 and 3 are urgent. An urgent call with call waiting flagged, urgent ringing
        // supported and the always-ring preference on (default true) gets a full ring even during
        // another call.
        boolean isUrgent = ringType == 2 || ringType == 3;
        if (!dndEnabled || isUrgent) {
            updateGsmCallState();

            boolean activeCalls = hasActiveCalls();
            boolean isAlwaysRingForUrgent = preferences
                    .getBoolean(getResString(R.string.pref_always_ring_for_urgent_call), true);
            boolean checkForUrgent = isCallWaitingEnabled() &&
                    DeviceFeatures.supportsUrgentRing() && isUrgent && isAlwaysRingForUrgent;
            if (activeCalls && !checkForUrgent) {
                startToneRinging();
            } else {
                // On this one device model the MediaPlayer path rings, and the listener's Ringtone
                // is played and stopped once right away; any error there is only logged.
                if (Build.MANUFACTURER.equalsIgnoreCase("vivo") &&
                        Build.MODEL.equalsIgnoreCase("V2041")) {
                    Logger2.debug("This is Vivo V2041 device. Use startRingingWithMediaPlayer()");
                    startRingingWithMediaPlayer2();

                    try {
                        Logger2.debug("Debugging mRingtonePlayer");
                        Ringtone rt = listenerProxy.getRingtone();
                        Logger2.debug("mRingtonePlayer initialized.");

                        if (rt != null) {
                            Logger2.debug("mRingtonePlayer will play.");
                            rt.play();
                            Logger2.debug("mRingtonePlayer is playing. Stopping...");
                            rt.stop();
                            Logger2.debug("mRingtonePlayer is stopped.");
                        } else {
                            Logger2.debug("mRingtonePlayer is null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.info("Experienced error when trying to use Ringtone in Vivo device. %s", e.getMessage());
                    }

                } else {
                    Logger2.debug("Normal device. Use startRinging()");
                    startRinging2();
                }
            }
        }
    }

    public final void clearCallUi() {
    }

    public void notifyInfoReceived(Core lc, Call call, InfoMessage infoMessage) {
        // Passes the INFO message to each info listener in registration order.
        Logger2.debug("in infoReceived,  call is " + call + " info is " + infoMessage + " lc is " + lc);
        for (CoreListeners.InfoMessageListener listener : coreListeners) {
            listener.onInfoMessage(lc, call, infoMessage);
        }
    }

    public final void initCoreSetup() {
        clearAudioSetup();
        clearCallUi();
        clearRingtonePending();
        clearVideoSetup();
    }

    /**
     * Parses the configuration specified in {@code accountPrefix} account prefix and registers
     * account on SIP server. Depending on {@code isDefault} flag, sets the account as default.
     *
     * @param accountPrefix the account prefix from where the account must be configured
     * @param isDefault     whether the given account must be set as default
     * @throws CoreException if the configuration is wrong
     */
    public final void configureAccount(String accountPrefix, boolean isDefault)
            throws CoreException {
        // Preference keys are the base key plus the prefix: "" for the first account, then "1",
        // "2" and so on for extras.
        String username = getStringPrefByKey(getResString(R.string.pref_username_key) + accountPrefix, null);
        String passwd = getStringPrefByKey(getResString(R.string.pref_passwd_key) + accountPrefix, null);
        String domain = getStringPrefByKey(getResString(R.string.pref_domain_key) + accountPrefix, null);

        // A missing username or password ends quietly without touching the core.
        if (username == null || username.length() <= 0 || passwd == null) {
            return;
        }

        // creates the authentication, basing on the configuration of the preferences
        AuthInfo authInfo = Factory.instance().createAuthInfo(username, username, passwd, (String) null, null, domain);
        // Credentials are added before the domain check, so an account without a domain still gets
        // auth info but no proxy.
        core.addAuthInfo(authInfo);

        // add parameters to the proxy and adds it to core
        if (domain == null || domain.length() <= 0) {
            return;
        }

        String port = getStringPrefDefault(R.string.pref_server_port_key, "");

        String identity = "sip:" + username + "@" + domain;

        if (port.length() > 0)
            identity += ":" + port;

        // The proxy preference falls back to the domain and gains "sip:" when missing. Example:
        // proxy "pbx.example.com", port "5060" and tcp give route
        // "<sip:pbx.example.com:5060;transport=tcp>".
        String proxy = getStringPrefByKey(getResString(R.string.pref_proxy_key) + accountPrefix, null);
        if (proxy == null || proxy.length() == 0) {
            proxy = "sip:" + domain;
        }
        if (!proxy.startsWith("sip:")) {
            proxy = "sip:" + proxy;
        }

        if (port.length() > 0) {
            proxy += ":" + port;
        }

        String route = proxy;
        if ("tls".equals(PreferenceManager.getDefaultSharedPreferences(application).getString(getResString(R.string.pref_protocol_key), ""))) {
            identity = identity + ";transport=tls";
            route = "<" + route + ";transport=tls>";
        } else {
            route = "<" + route + ";transport=tcp>";
        }

        ProxyConfig prxCfg = core.createProxyConfig();
        prxCfg.setIdentityAddress(Factory.instance().createAddress(identity));
        prxCfg.setServerAddr(route);
        prxCfg.setQualityReportingInterval(10);
        prxCfg.setQualityReportingCollector(null);
        prxCfg.setQualityReportingEnabled(true);
        prxCfg.setPushNotificationAllowed(false);
        prxCfg.setRemotePushNotificationAllowed(false);

        core.addProxyConfig(prxCfg);

        // The route is set again after adding the proxy, and done() applies the pending changes.
        prxCfg.setRoute(route);
        prxCfg.done();
        if (isDefault) {
            core.setDefaultProxyConfig(prxCfg);
        }
    }

    /**
     * Main method responsible for configuring the whole accounts available in preferences.
     *
     * @throws CoreException if there is a problem in registering an account
     */
    public void configureAllAccounts() throws CoreException {
        // Rebuilds accounts from scratch: all auth info and proxies are cleared, then each enabled
        // account index is configured. Example: with a count of 3 and default index 1, prefixes
        // "", "1" and "2" are read and account "1" becomes default.
        core.clearAllAuthInfo();
        core.clearProxyConfig();

        for (int n = 0; n < getExtraAccountCount(); n++) {
            String prefix = n == 0 ? "" : String.valueOf(n);
            if (!getBoolPrefByKey(getResString(R.string.pref_disable_account_key) + prefix, false)) {
                boolean useAsDefault = n == getIntPref(R.string.pref_default_account_key, 0);
                configureAccount(prefix, useAsDefault);
            }
        }

        // Dial prefix, plus escaping and quality reporting are applied only to the default proxy.
        ProxyConfig defaultConfig = core.getDefaultProxyConfig();
        if (defaultConfig != null) {
            String userPrefix = getStringPrefDefault(R.string.pref_prefix_key, null);
            if (userPrefix != null) {
                defaultConfig.setDialPrefix(userPrefix);
            }

            // escapes the + char?
            boolean escapePlus = getBoolPref(R.string.pref_escape_plus_key, false);
            defaultConfig.setDialEscapePlus(escapePlus);

            defaultConfig.setQualityReportingInterval(10);
            defaultConfig.setQualityReportingCollector(null);
            defaultConfig.setQualityReportingEnabled(true);
        }
    }

    /**
     * Configures only a single default SIP profile.
     *
     * @throws CoreException if configuring the account fails
     */
    public void configureDefaultAccount() throws CoreException {

        // Same clearing as configureAllAccounts, but only the main account (empty prefix) is
        // configured, as default.
        core.clearAllAuthInfo();
        core.clearProxyConfig();

        configureAccount("", true);

        ProxyConfig default_config = core.getDefaultProxyConfig();
        if (default_config != null) {
            String userPrefix = getStringPrefDefault(R.string.pref_prefix_key, null);
            if (userPrefix != null) {
                default_config.setDialPrefix(userPrefix);
            }

            // escapes the + char?
            boolean escapePlus = getBoolPref(R.string.pref_escape_plus_key, false);
            default_config.setDialEscapePlus(escapePlus);

            default_config.setQualityReportingInterval(10);
            default_config.setQualityReportingCollector(null);
            default_config.setQualityReportingEnabled(true);
        }
    }

    public void setHealthCareFeature(boolean enable) {
        healthCareFeature = enable;
        if (enable) {
            setVideoUiIfUnset(application, core, false);
        }
    }

    /**
     * Pull values from preferences to configure LinphoneCore.
     *
     * @throws LinphoneConfigException if the configuration is wrong
     */
    public void applyTransportConfig() throws LinphoneConfigException {

        // With "tls" only TLS is open and TCP is off; otherwise only TCP is open. UDP is off in
        // both cases. makeCall reads a TLS port of -1 to mark dialled addresses as TLS.
        String tprot = PreferenceManager.getDefaultSharedPreferences(application).getString(getResString(R.string.pref_protocol_key), "");
        Transports transports = Factory.instance().createTransports();
        transports.setUdpPort(0);
        transports.setTcpPort("tls".equals(tprot) ? 0 : (-1));
        transports.setTlsPort("tls".equals(tprot) ? (-1) : 0);
        core.setTransports(transports);

        // Applies media encryption from preferences before the video policy and codecs.
        applyEncryption();

        VideoActivationPolicy vap = Factory.instance().createVideoActivationPolicy();
        vap.setAutomaticallyInitiate(isAutoInitiateVideo());
        vap.setAutomaticallyAccept(isAutoAcceptVideo());
        core.setVideoActivationPolicy(vap);

        configurePortsAndVideo();

        // Incoming calls may ring for up to 65535 seconds before the core times them out.
        core.setIncTimeout(65535);

        // disable all audio codecs
        for (final PayloadType pt : core.getAudioPayloadTypes()) {
            pt.enable(false);
        }

        // enables the used audio codecs
        if (CodecSupport.isIlbcEnabled(application)) {
            PayloadType ilbc = core.getPayloadType("iLBC", -1, -1);
            if (ilbc != null)
                ilbc.enable(true);
        }

        if (CodecSupport.isG722Enabled(application)) {
            PayloadType pt = core.getPayloadType("G722", -1, -1);
            if (pt != null)
                pt.enable(true);
        }

        if (CodecSupport.isG729Enabled(application)) {
            PayloadType pt = core.getPayloadType("G729", -1, -1);
            if (pt != null)
                pt.enable(true);
        }

        if (CodecSupport.isPcmuEnabled(application)) {
            PayloadType pt = core.getPayloadType("PCMU", -1, -1);
            if (pt != null)
                pt.enable(true);
        }

        if (CodecSupport.isPcmaEnabled(application)) {
            PayloadType pt = core.getPayloadType("PCMA", -1, -1);
            if (pt != null)
                pt.enable(true);
        }

        // configures the video codecs from the preferences
        for (final PayloadType pt : core.getVideoPayloadTypes()) {
            configurePayload(pt);
        }

        // disable STUN servers
        core.setStunServer(null);

        getStringPrefDefault(R.string.pref_display_name_key, getResString(R.string.pref_display_name_default));
        String userName = getStringPrefDefault(R.string.pref_user_name_key, getResString(R.string.pref_user_name_default));
        // The user-name preference becomes the core's primary contact; the display-name preference
        // is not applied here.
        core.setPrimaryContact(userName);

        // configures all the accounts registered in the app
        try {
            // Account errors are wrapped in LinphoneConfigException with the wrong-settings
            // message.
            configureAllAccounts();
        } catch (CoreException e) {
            throw new LinphoneConfigException(getResString(R.string.wrong_settings), e);
        }
    }

    public void setVideoAllowed(boolean isVideoAllowed) {
        this.videoAllowed = isVideoAllowed;
    }

    public void applyEncryption() {
        // "srtp" turns on SRTP; any other value, including the empty default, disables media
        // encryption.
        String encEngine = getStringPrefDefault(R.string.pref_encryption_key, "");
        core.setMediaEncryption("srtp".equals(encEngine) ? MediaEncryption.SRTP : MediaEncryption.None);
    }

    public void setRingType(int ringType) {
        this.ringType = ringType;
    }

    public final PhoneAccount findOrCreatePhoneAccount(Context context) {
        // Looks up an existing account first so a restart does not register a second one.
        PhoneAccount phoneAccount = findExistingPhoneAccount(context);
        if (phoneAccount == null) {
            Logger2.info("[Telecom Helper] Phone account not found, let's create it");
            return createPhoneAccount(context);
        }
        return phoneAccount;
    }

    public final void resetRingtoneStatic() {
    }

    public void applyAcuteRingVolume(Call call) {
        // Reads X-NC-RingtoneVolume: "max" sets the ring stream to its maximum and "half" to half
        // of it with integer division, so a maximum of 7 gives 3. Any other value only switches to
        // the normal ringer mode. Without remote params nothing changes; without the header the
        // saved value is reset to -1.
        CallParams remoteCallParams = call.getRemoteParams();
        if (remoteCallParams == null) {
            return;
        }
        String headerValue = remoteCallParams.getCustomHeader("X-NC-RingtoneVolume");
        if (headerValue == null) {
            savedAcuteVolume = -1;
            Logger2.debug("Acute ring header X-NC-RingtoneVolume is null");
            return;
        }

        Logger2.debug("Setting Acute ring to %s", headerValue);

        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!PermissionChecker.needsDndAccess() ||
                (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted())) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            // The current ring volume is saved before changing it so restorePreviousRingVolume can
            // put it back when ringing stops.
            savedAcuteVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            Logger2.debug("streamMaxVolume: " + streamMaxVolume);

            switch (headerValue) {
                case "max":
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
                    break;
                case "half":
                    streamMaxVolume /= 2;
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
                    break;
            }

            Logger2.debug("streamMaxVolume: " + streamMaxVolume);
        }
    }

    public void initSupportedPayloads() {
        // Writes codec and transport preferences to match CodecSupport; commit writes them
        // synchronously before returning.
        if (getCore() == null) {
            return;
        }
        Logger2.debug("Initializing supported payloads");
        SharedPreferences.Editor editor = preferences.edit();
        Version.hasFastCpu();
        editor.putBoolean(getResString(R.string.pref_transport_tcp_key), true);
        editor.putBoolean(getResString(R.string.pref_transport_udp_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_gsm_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_pcma_key), CodecSupport.isPcmaEnabled(application));
        editor.putBoolean(getResString(R.string.pref_codec_pcmu_key), CodecSupport.isPcmuEnabled(application));
        editor.putBoolean(getResString(R.string.pref_codec_speex8_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_g722_key), CodecSupport.isG722Enabled(application));
        editor.putBoolean(getResString(R.string.pref_codec_g729_key), CodecSupport.isG729Enabled(application));
        editor.putBoolean(getResString(R.string.pref_codec_speex16_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_speex32_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_ilbc_key), CodecSupport.isIlbcEnabled(application));
        editor.putBoolean(getResString(R.string.pref_codec_amr_key), false);
        editor.putBoolean(getResString(R.string.pref_codec_amrwb_key), false);
        editor.commit();
    }

    public final void clearVideoSetup() {
    }

    /**
     * Adjust mic gain to prevent loud audio output during a call on the HMD Nokia 7.2.
     */
    public final void adjustMicVolumeGain() {
        Logger2.debug("DAUDIO, adjustMicVolumeGain() - Build.MANUFACTURER: " + Build.MANUFACTURER + ", Build.MODEL: " + Build.MODEL);

        // On that device the microphone gain is +10 dB with the speaker on and +5 dB otherwise;
        // other devices keep the core's gain.
        if (isHmdNokia()) {
            if (CallAnswerer.Companion.isSpeakerOn(null)) {
                Logger2.debug("DAUDIO, adjustMicVolumeGain(), speaker enabled, calling mLc.setMicrophoneGain(10.0f)");
                core.setMicGainDb(10.0f);
            } else {
                Logger2.debug("DAUDIO, adjustMicVolumeGain(), speaker not enabled, calling mLc.setMicrophoneGain(5.0f)");
                core.setMicGainDb(5.0f);
            }
        }
    }

    public void initializeTelecomManager() {
        Logger2.info("initializeTelecomManager");

        // Both values are static, so the Telecom setup is shared by any code that reads them.
        telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        phoneAccount = findOrCreatePhoneAccount(application);
    }

    public void setVideoUiEnabled(Context context, Core core, boolean callVideoUiEnabled) {
        // The video UI preference and the H264 codec are switched together, so turning the UI off
        // also stops H264 negotiation.
        String callVideoUiEnabledKey = context.getString(R.string.pref_enable_disable_video_ui);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(callVideoUiEnabledKey, callVideoUiEnabled).apply();

        PayloadType h264 = core.getPayloadType("H264", -1, -1);
        if (h264 != null) {
            h264.enable(callVideoUiEnabled);
        }
    }

    /** Answers the ringing call with video on (auto-answer of a video call). */
    public void acceptVideoCall() {
        // Accepts the first ringing call with video turned on; with none ringing it only logs a
        // warning.
        List<Call> ringing = CallUtils.getRingingCalls(core);
        if (ringing.isEmpty()) {
            Logger2.warn("No ringing call to accept with video");
            return;
        }
        Call call = ringing.get(0);
        CallParams params = core.createCallParams(call);
        params.setVideoEnabled(true);
        acceptCall(call, params);
    }

    /** Whether push-to-talk runs beside calls on this device. */
    public void setPushToTalkEnabled(boolean enabled) {
        pushToTalkEnabled = enabled;
    }

    /** The call service is up: the stored accounts are registered. */
    public void onServiceReady() {
        try {
            // Errors are logged, leaving registration to a later configureAllAccounts call.
            configureAllAccounts();
        } catch (CoreException e) {
            Logger2.warnException(e, "no account ready yet");
        }
    }

    /** Starts the engine if it is not running (it does nothing when it is). */
    public void startCore() {
        core.start();
    }

    /** Restarts the engine and registers the stored accounts again, e.g. after the domain changed. */
    public void restartCore() throws CoreException {
        core.stop();
        core.start();
        configureAllAccounts();
    }

    /** Answers the call with the given parameters; false when there is no call to answer. */
    public boolean acceptCallWithParams(Call call, CallParams params) {
        // Returns false only for a null call; otherwise the call is accepted and true is returned.
        if (call == null) {
            return false;
        }
        acceptCall(call, params);
        return true;
    }

    public void acceptCall(Call call, CallParams params) {
        // Ringing stops before the call is accepted so the ring does not play over the call audio.
        stopRingingAll();
        resetRingtoneStatic();
        call.acceptWithParams(params);
    }

    public void adjustVolume(int i) {
        // Any value below 0 lowers, 0 or above raises; voice and music each move by one step
        // without showing the volume panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
    }

    public boolean makeCall(SipTarget target, boolean withVideo) {
        // Returns false without a default proxy or a reachable network; the latter also shows a
        // toast. The destination is normalized by the default proxy, given the display name when
        // non-empty, and forced to TLS when applyTransportConfig left the TLS port at -1. Video is
        // asked for only on video-capable devices.
        startBackgroundCleanup();
        callTarget = null;

        Transports transports = core.getTransports();
        Logger2.debug(transports.toString());
        String dest = target.getText().toString();
        target.getServer();

        if (core.getDefaultProxyConfig() == null) {
            return false;
        }

        Address address = core.getDefaultProxyConfig().normalizeSipUri(dest);
        if (target.getDisplayedName() != null && !target.getDisplayedName().isEmpty())
            address.setDisplayName(target.getDisplayedName());
        if (transports.getTlsPort() == -1) {
            address.setTransport(TransportType.Tls);
        }

        if (core.isNetworkReachable()) {
            try {
                if (Version.isVideoCapable()) {
                    if (withVideo) {
                        CallManager.getInstance().placeCall(address, true);
                    } else {
                        CallManager.getInstance().placeCall(address, false);
                    }
                } else {
                    CallManager.getInstance().placeCall(address, false);
                }

                return true;
            } catch (CoreException e) {
                // A failure placing the call notifies onStreamReady and returns false.
                listenerProxy.onStreamReady();
                return false;
            }
        }
        Toast.makeText(application, getResString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
        return false;
    }

    public void setVideoUiIfUnset(Context context, Core core, boolean callVideoUiEnabled) {
        String callVideoUiEnabledKey = context.getString(R.string.pref_enable_disable_video_ui);
        // The default is applied only if the key has never been written, so a value the user chose
        // later is kept.
        boolean callVideoUiKeyValueIsset =
                PreferenceManager.getDefaultSharedPreferences(context).contains(callVideoUiEnabledKey);
        if (!callVideoUiKeyValueIsset) {
            setVideoUiEnabled(context, core, callVideoUiEnabled);
        }
    }

    public final void adjustStreamVolumes(int direction) {
        int voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int voiceVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int voiceFlags;
        int musicFlags;

        // Show the volume UI on only one of the two adjusted streams
        if (voiceVolume >= voiceVolumeMax || voiceVolume <= 1 && musicVolume > 1) {
            voiceFlags = 0;
            musicFlags = AudioManager.FLAG_SHOW_UI;
        } else {
            voiceFlags = AudioManager.FLAG_SHOW_UI;
            musicFlags = 0;
        }

        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, voiceFlags);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, musicFlags);
    }

    public final void startBackgroundCleanup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                resetRingtoneStatic();
            }
        }).start();
    }

    public final void broadcastVoicemailCount(int count) {
        // The count travels as a string under NEW_VOICEMAIL_COUNT_EXTRA_KEY.
        Map<String, String> extras = new HashMap<String, String>();
        extras.put(NEW_VOICEMAIL_COUNT_EXTRA_KEY, "" + count);
        AppUtils.sendLocalBroadcast(application, "com.welsanor.call.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST", extras);
    }

    public final synchronized void restoreMaxCalls() {
        // 0 means no saved value, so there is nothing to put back.
        if (savedMaxCalls == 0) {
            Logger2.debug("SIP calls are already allowed as no GSM call knowned to be running");
            return;
        }
        core.setMaxCalls(savedMaxCalls);
        savedMaxCalls = 0;
    }

    public boolean isAutoAcceptVideo() {
        return getBoolPref(R.string.pref_video_automatically_accept_video_key, true);
    }

    public final void setPlayerAudioAttributes(MediaPlayer ringToneMediaPlayer, int streamType) {
        // On Android O and later the stream is mapped to an audio usage and content type; DTMF and
        // ring both use the ringtone usage, and streams not listed get no attributes. Earlier
        // versions set the legacy stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (streamType) {
                case AudioManager.STREAM_VOICE_CALL:
                    ringToneMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    break;
                case AudioManager.STREAM_DTMF:
                    ringToneMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    break;
                case AudioManager.STREAM_RING:
                    ringToneMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    break;
                case AudioManager.STREAM_MUSIC:
                    ringToneMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    break;
                case AudioManager.STREAM_ALARM:
                    ringToneMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    break;
            }
        } else {
            ringToneMediaPlayer.setAudioStreamType(streamType);
        }
    }

    public boolean isAutoInitiateVideo() {
        return getBoolPref(R.string.pref_video_initiate_call_with_video_key, true);
    }

    public final synchronized void startToneRinging() {
        // Beeps only when AppSettings allows ringing. Vibration is added only when no call is
        // active and the ringer settings allow it; then voice-call focus is taken and a
        // full-volume generator on the voice stream plays the beep sequence on a new thread.
        if (!AppSettings.getInstance().isRingAllowed(application)) {
            return;
        }
        boolean soundEnabled = isRingAudible();
        int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        updateGsmCallState();
        if (!hasActiveCalls() && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
            if (vibrator != null && soundEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    uiHandler.postDelayed(vibrateRunnable, 1000L);
                } else {
                    vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 1);
                }
            }
        }
        requestAudioFocus();
        ringToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        beeping = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                playBeepSequence();
            }
        }).start();
    }

    public final void setRingtoneAudioAttributes(Ringtone ringtone, int streamType) {
        // A null Ringtone is logged and left alone. Streams not listed in the switch keep their
        // current attributes.
        if (ringtone == null) {
            Logger2.info("ringtonePlayer is null");
            return;
        }
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                break;
            case AudioManager.STREAM_RING:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                break;
            case AudioManager.STREAM_ALARM:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                break;
            case AudioManager.STREAM_DTMF:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                break;
        }
    }

    public void startHeadsetRinging() {

        // Needs currentCall to be set. RingtoneUtils is told whether the call carries Alert-Info
        // "<External>", which decides the ringtone URI below.
        RingtoneUtils.setPstnCall(
                currentCall.getRemoteParams() != null && Objects.equals(currentCall.getRemoteParams().getCustomHeader("Alert-Info"), "<External>"));

        AudioManager bluetoothManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

        boolean needRinging = bluetoothManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
        bluetoothManager.isWiredHeadsetOn();

        // Normal mode with speaker and Bluetooth SCO on, so the ring plays through the headset.
        bluetoothManager.setMode(AudioManager.MODE_NORMAL);

        bluetoothManager.setSpeakerphoneOn(true);
        bluetoothManager.startBluetoothSco();
        bluetoothManager.setBluetoothScoOn(true);

        Logger2.debug("need Ringing : %s", needRinging);

        // A silent ringer skips the player and leaves ringing false, so stopRingingAll then has
        // nothing to do.
        if (needRinging) {
            headsetRingtonePlayer = new MediaPlayer();
            headsetRingtonePlayer.setOnPreparedListener(mp -> startPreparedPlayer(mp));
            headsetRingtonePlayer.setLooping(true);
            headsetRingtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);

            try {
                Uri uri = RingtoneUtils.getPstnRingtoneUri(application);
                Logger2.debug("start ringtone with %s", uri);
                headsetRingtonePlayer.setDataSource(application, uri);
                // prepareAsync keeps this thread free; startPreparedPlayer starts playback when
                // ready. Any error releases the player and nulls the field.
                headsetRingtonePlayer.prepareAsync();
            } catch (Exception e) {
                Logger2.logException(e);
                if (headsetRingtonePlayer != null) {
                    headsetRingtonePlayer.release();
                    headsetRingtonePlayer = null;
                }
            }
            ringing = true;
        }
    }

    public final void pauseIfNeeded(Call call) {
        // Calls that CallUtils lists as pausable are put on hold.
        if (CallUtils.getPausableCalls().contains(call)) {
            call.pause();
        }
    }

    public final boolean isHmdNokia() {
        return Build.MANUFACTURER.equalsIgnoreCase("HMD Global") &&
                Build.MODEL.equalsIgnoreCase("Nokia 7.2");
    }

    public final synchronized void initCore(Context context, String userAgentType) {
        // Order matters: files are copied before the config is read, the log listener is added
        // before the core exists so its creation is logged, the auto_net_state_mon lines are
        // rewritten before the config loads, and the listener is attached before start. Any
        // exception is logged, not thrown, so createInstance still returns an instance.
        try {
            // copy config files from resources
            copyRawFiles();

            // sets the log as the first step
            Factory.instance().getLoggingService().addListener(loggingListener);

            // enables the auto net state monitoring
            replaceConfigValue(hiddenLinphoneRcPath, "auto_net_state_mon", "1");
            replaceConfigValue(linphoneRcPath, "auto_net_state_mon", "1");

            final Config lpConfig = Factory.instance().createConfigWithFactory(hiddenLinphoneRcPath, linphoneRcPath);
            // Clears any video display type from the config before the core is created.
            lpConfig.setString("video", "displaytype", null);

            core = Factory.instance().createCoreWithConfig(lpConfig, context);

            if (CallUtils.needsCoreSetup()) {
                initCoreSetup();
            }

            core.addListener(coreListener);

            // The core does not store credentials in its config; configureAllAccounts adds them
            // again from preferences.
            core.getConfig().setInt("sip", "store_auth_info", 0);
            enableDebugMode(core, true);

            // Fallback version, replaced by the package version name when the package lookup
            // works; the user agent becomes the type plus "/Android" with that version.
            String versionName = "3.1.13";
            try {
                application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                versionName = getAppVersionName();
            } catch (Throwable throwable) {
            }

            core.reloadVideoDevices();
            core.setUserAgent(userAgentType + "/Android", versionName);

            // applies IPv6 if it's enabled
            core.setIpv6Enabled(getBoolPref(R.string.pref_ipv6_key, false));

            core.setZrtpSecretsFile(filesPath + "/zrtp_secrets");

            // The core plays no ring file of its own; ringing is done by this class. Ringback and
            // root certificates use the copied files.
            core.setRing(null);
            core.setRingback(ringbackPath);
            core.setRootCa(rootCaPath);
            core.setPlayFile(null);

            // video settings are applied
            if (AppUtils.isKyoceraNp501() || DeviceFeatures.isHealthCareVariant() || DeviceFeatures.isTabletLayout()) {
                setVideoUiIfUnset(application, core, false);
            }

            // applies user preferences
            try {
                // applyTransportConfig throws LinphoneConfigException, a LinphoneException, when
                // accounts cannot be configured; that is logged and start-up goes on.
                applyTransportConfig();
            } catch (LinphoneException cex) {
                Logger2.warnException(cex, "no config ready yet");
            }

            core.setAutoIterateEnabled(true);

            // register to receivers
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Both receivers are registered on the local broadcast manager, so they receive only
            // intents sent through it inside this app.
            LocalBroadcastManager.getInstance(application).registerReceiver(keepAliveReceiver, filter);

            IntentFilter filter2 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter2.addAction(Intent.ACTION_HEADSET_PLUG);
            LocalBroadcastManager.getInstance(application).registerReceiver(headsetReceiver, filter2);

            // enables the debug mode - for logs
            enableDebugMode(core, true);

            // sets the video and audio port ranges
            core.setAudioPortRange(10000, 20000);
            core.setVideoPortRange(10000, 20000);

            // never time out on missing RTP packets
            core.setNortpTimeout(Integer.MAX_VALUE);

            // verify the server's certificates
            core.verifyServerCertificates(true);

            // verify the server's common name in the certificate
            core.verifyServerCn(true);

            // enables the video support
            core.setVideoPreviewEnabled(true);
            core.setVideoCaptureEnabled(true);
            core.setVideoDisplayEnabled(true);

            for (PayloadType pt : core.getVideoPayloadTypes()) {
                if ("H264".equals(pt.getMimeType())) {
                    // H264 is given payload number 109 in SDP.
                    pt.setNumber(109);
                }
            }

            // Call rate preference defaults to 1 on phones and 0 on tablet layouts.
            int bandwidth = preferences.getInt(application.getString(R.string.pref_call_rate), !DeviceFeatures.isTabletLayout() ? 1 : 0);

            // applies the bandwidth to the call rate
            CodecHelper.applyBandwidth(bandwidth, core);

            // Pattern 0 ms delay, 1000 ms on, 1000 ms off, repeating from index 1, so it cycles on
            // and off until the vibrator is cancelled.
            vibrateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (vibrator != null) {
                        long dot = 1000;
                        long pause = 1000;
                        long[] pattern = {
                                0,    // Start immediately
                                dot, pause
                        };
                        vibrator.vibrate(pattern, 1);
                    }

                }
            };

            core.start();

            if (PreferenceManager.getDefaultSharedPreferences(application)
                    .getBoolean(getResString(R.string.pref_headset_call_control), true)) {
                // Telecom is set up at start only when headset call control is on (default true).
                initializeTelecomManager();
            }

            // Set native ringing to true to enable native ringing by default
            core.setNativeRingingEnabled(true);
            // Set ring to null to disable linphone ringing
            core.setRing(null);
            // The ring is not played while an incoming call is in early media.
            core.setRingDuringIncomingEarlyMedia(false);

            // Text to speech init
            Logger2.info("TTS Initialize ");
            Logger2.info("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            // Created last, so TtsController callbacks can reach ttsListener only once the core is
            // up.
            ttsController = new TtsController(application, ttsListener);

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(e, "Cannot start linphone");
        } finally {
            // Runs even when start-up failed.
            if (DeviceFeatures.isHealthCareVariant() || DeviceFeatures.isTabletLayout()) {
                setVideoUiIfUnset(application, core, false);
            }
        }
    }

    public final void storeCallParams(Call call) {
        // Needs remote params. The X-NC-Ringtone header is cached for the remote user and, when
        // non-empty, parsed into ringType; for example "2" makes the call urgent.
        CallParams remoteParams = call.getRemoteParams();
        String username = call.getRemoteAddress().getUsername();
        CallHeaderCache.getInstance().putHeader(username, "X-NC-Ringtone", remoteParams.getCustomHeader("X-NC-Ringtone"));
        if (!CallHeaderCache.getInstance().getHeader(username, "X-NC-Ringtone").equals("")) {
            ringType = Integer.parseInt(CallHeaderCache.getInstance().getHeader(username, "X-NC-Ringtone"));
        }
    }

    public synchronized void startRinging2() {
        // Do-not-disturb stops a non-urgent ring here. The ring itself needs AppSettings to allow
        // ringing.
        boolean isUrgent = ringType == 2 || ringType == 3;
        if (dndEnabled && !isUrgent) {
            return;
        }
        boolean ringAudible = AppSettings.getInstance().isRingAllowed(application);

        // Workaround for the 702SH when Do Not Disturb is in Manner Mode
        boolean kyocera702shDndActivated = false;
        // On this one device model, when the interruption filter is ALL or unavailable, a global
        // zen_mode above 3 forces vibration.
        boolean isKyoceraWorkAround = Build.MODEL.equalsIgnoreCase("702SH") && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notifManager = application.getSystemService(NotificationManager.class);
            if (notifManager == null || notifManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {

                Logger2.debug(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
                if (isKyoceraWorkAround) {
                    try {
                        int zenDndMode = Settings.Global.getInt(application.getContentResolver(), "zen_mode");
                        Logger2.debug("zen_mode = " + zenDndMode);
                        kyocera702shDndActivated = zenDndMode > 3;
                        if (kyocera702shDndActivated) {
                            Logger2.debug("zen_mode > 3, unknown. (" + zenDndMode + "). Standard Manner mode on");
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Logger2.info("Cannot find zen_mode");
                        e.printStackTrace();
                    }
                }
            }
        }

        // Vibration follows the vibrate-for-call setting, unless the workaround above forces it;
        // on the health-care variant the AppSettings vibrate flag decides instead.
        boolean shouldVibrateForCall = (kyocera702shDndActivated || CallManager.isVibrateForCallEnabled(application));

        // Check setting in NC when in health care
        if (DeviceFeatures.isHealthCareVariant())
            shouldVibrateForCall = (AppSettings.getInstance().isVibrateAllowed(application));

        try {
            int vibrateSetting =
                    audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            updateGsmCallState();

            // Vibration starts in vibrate mode, or in normal mode when the vibrate setting is on
            // or only-silent.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
                    (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            (vibrateSetting == AudioManager.VIBRATE_SETTING_ON ||
                                    vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
                if (vibrator != null && shouldVibrateForCall) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        uiHandler.postDelayed(vibrateRunnable, 1000);
                    } else {
                        vibrator.vibrate(new long[]{0, 1000, 1000}, 1);
                    }
                }
            }
            boolean isAlwaysRingForUrgent = preferences.getBoolean(getResString(R.string.pref_always_ring_for_urgent_call), true);

            // RingtoneUtils is told whether currentCall carries Alert-Info "<External>".
            RingtoneUtils.setPstnCall(
                    currentCall != null && currentCall.getRemoteParams() != null && Objects.equals(currentCall.getRemoteParams().getCustomHeader("Alert-Info"), "<External>"));

            // A ring starts only when none is running and ringing is allowed; volumes are saved
            // first so restoreVolumes can put them back. Without a Ringtone from the listener it
            // returns early, before ringType is reset.
            if (ringtone == null && ringAudible) {
                saveRingVolumes();
                ringtone = listenerProxy.getRingtone();
                if (ringtone == null) {
                    Logger2.info("Ringtone Player is not available");
                    return;
                }
                ringStream = AudioManager.STREAM_RING;
                // Urgent calls with call waiting flagged and always-ring on use the alarm stream.
                if (isCallWaitingEnabled() && DeviceFeatures.supportsUrgentRing()
                        && isUrgent && isAlwaysRingForUrgent) {
                    ringStream = AudioManager.STREAM_ALARM;
                }
                // The audio mode is switched to ringtone, through normal first, only when the core
                // has no ringing call and no cellular call is in progress.
                boolean isRingStatus = CallUtils.getRingingCalls(core).size() > 0;
                if (!isRingStatus && !CallManager.isGsmCallInProgress(application)) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                // Some devices need the speaker routing kept while another call is ringing
                if (!DeviceFeatures.isSpeakerRoutingRequired(application) || !isRingStatus) {
                    setRingtoneAudioAttributes(ringtone, ringStream);
                }
                // With the health-care feature, urgent always-ring calls get their stream at
                // maximum; other calls get the saved volumes written back.
                if (healthCareFeature) {
                    if (isUrgent && isAlwaysRingForUrgent) {
                        setAllRingToMax();
                    } else {
                        restoreVolumes();
                    }
                }

                if (ringtone != null) {
                    ringing = true;
                    // playRingtone blocks in a loop until ringing turns false, so it runs on its
                    // own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playRingtone();
                        }
                    }).start();
                }
            } else {
                Logger2.debug("already ringing");
            }
        } catch (Exception e) {
            Logger2.error(e, "cannot handle incoming call");
        }
        // ringType is used once per ring attempt.
        this.ringType = 0;
    }

    public void updateGsmCallState() {
        // Without the permission checked here, or without an instance, the state is left as it
        // was.
        if (!PermissionChecker.hasPermission(application, 12)) {
            return;
        }

        LinphoneManager lm = instance;
        if (lm == null) {
            return;
        }

        TelephonyManager telephonyManager = ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            lm.gsmCallActive = false;
        } else {
            lm.gsmCallActive = true;
        }
        // Call waiting is flagged only while the telephony state is ringing.
        setCallWaitingEnabled(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING);
    }

    public synchronized void startRingingWithMediaPlayer2() {
        // Same checks and vibration as startRinging2 (plus no vibration while a call is active),
        // but plays a MediaPlayer handed to the composite listener before prepare().
        boolean isUrgent = ringType == 2 || ringType == 3;
        if (dndEnabled && !isUrgent) {
            return;
        }
        boolean ringAudible = AppSettings.getInstance().isRingAllowed(application);

        // Workaround for the 702SH when Do Not Disturb is in Manner Mode
        boolean kyocera702shDndActivated = false;
        boolean isKyoceraWorkAround = Build.MODEL.equalsIgnoreCase("702SH") && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notifManager = application.getSystemService(NotificationManager.class);
            if (notifManager == null || notifManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {

                Logger2.debug(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
                if (isKyoceraWorkAround) {
                    try {
                        int zenDndMode = Settings.Global.getInt(application.getContentResolver(), "zen_mode");
                        Logger2.debug("zen_mode = " + zenDndMode);
                        kyocera702shDndActivated = zenDndMode > 3;
                        if (kyocera702shDndActivated) {
                            Logger2.debug("zen_mode > 3, unknown. (" + zenDndMode + "). Standard Manner mode on");
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Logger2.info("Cannot find zen_mode");
                        e.printStackTrace();
                    }
                }
            }
        }

        boolean shouldVibrateForCall = (kyocera702shDndActivated || CallManager.isVibrateForCallEnabled(application));

        // Check setting in NC when in health care
        if (DeviceFeatures.isHealthCareVariant())
            shouldVibrateForCall = (AppSettings.getInstance().isVibrateAllowed(application));

        try {
            int vibrateSetting =
                    audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            updateGsmCallState();

            boolean activeCalls = hasActiveCalls();

            if (!activeCalls &&
                    (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
                            (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                                    (vibrateSetting == AudioManager.VIBRATE_SETTING_ON ||
                                            vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT)))) {
                if (vibrator != null && shouldVibrateForCall) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        uiHandler.postDelayed(vibrateRunnable, 1000);
                    } else {
                        vibrator.vibrate(new long[]{0, 1000, 1000}, 1);
                    }
                }
            }

            boolean isAlwaysRingForUrgent = preferences.getBoolean(getResString(R.string.pref_always_ring_for_urgent_call), true);

            if (ringtonePlayer == null && ringAudible) {
                saveRingVolumes();
                ringtonePlayer = new MediaPlayer();
                ringStream = AudioManager.STREAM_RING;
                if (isCallWaitingEnabled() && DeviceFeatures.supportsUrgentRing()
                        && isUrgent && isAlwaysRingForUrgent) {
                    ringStream = AudioManager.STREAM_ALARM;
                }
                boolean newStartAudioCallAvailable = CallUtils.getRingingCalls(core).size() > 0;
                if (!newStartAudioCallAvailable && !CallManager.isGsmCallInProgress(application)) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                // Some devices need the speaker routing kept while another call is ringing
                if (!DeviceFeatures.isSpeakerRoutingRequired(application) || !newStartAudioCallAvailable) {
                    setPlayerAudioAttributes(ringtonePlayer, ringStream);
                }
                if (healthCareFeature) {
                    if (isUrgent && isAlwaysRingForUrgent) {
                        setAllRingToMax();
                    } else {
                        restoreVolumes();
                    }
                }
                listenerProxy.onMediaPlayerPrepared(ringtonePlayer);

                // With other calls active the file plays twice: the first start sets loopCount to
                // 1, one completion restarts it and sets 2, and the next completion stops since 2
                // is not below 2. Otherwise it repeats without limit.
                if (activeCalls) {
                    maxLoops = 2;
                } else {
                    maxLoops = Integer.MAX_VALUE;
                }
                loopCount = 0;
                ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (loopCount < maxLoops) {
                            ringtonePlayer.start();
                            loopCount++;
                        }
                    }
                });
                // prepare() is synchronous; it and start() run on the calling thread.
                ringtonePlayer.prepare();
                ringtonePlayer.start();
                loopCount++;
            } else {
                Logger2.debug("already ringing");
            }
        } catch (Exception e) {
            Logger2.error(e, "cannot handle incoming call");
        }
        // ringing is set even when no new player was created, so a later stopRingingAll still runs
        // its cleanup.
        ringing = true;
        this.ringType = 0;
    }

    public void clearAllSipAccounts() {
        Log.d("LinphoneManager", "clearAllSipAccount");
        // Each proxy has publishing, quality reporting and registration turned off and applied
        // before auth info and proxies are cleared.
        for (ProxyConfig config : core.getProxyConfigList()) {
            config.edit();
            config.setPublishEnabled(false);
            config.setQualityReportingEnabled(false);
            config.setRegisterEnabled(false);
            config.done();
        }
        core.clearAllAuthInfo();
        core.clearProxyConfig();
    }

    public boolean hasActiveCalls() {
        Core lc = core;
        // Incoming-ringing calls are not in the list, so a call that is only ringing does not
        // count. A running cellular call counts as active.
        List<Call> coreCalls = lc == null ? null :
                CallUtils.getCallsInStates(lc,
                        Arrays.asList(Call.State.StreamsRunning,
                                Call.State.OutgoingInit,
                                Call.State.OutgoingProgress,
                                Call.State.OutgoingRinging,
                                Call.State.Connected,
                                Call.State.OutgoingEarlyMedia,
                                Call.State.IncomingEarlyMedia));

        return !isGsmCallIdle() || (coreCalls != null && coreCalls.size() > 0);
    }

    public final void stopBeepAndVibrate() {
        // The generator is released only while beeping, and beeping is cleared first so the beep
        // thread exits; vibration and the pending vibrate are cancelled in every case.
        if (ringToneGenerator != null && beeping) {
            beeping = false;
            ringToneGenerator.stopTone();
            ringToneGenerator.release();
            ringToneGenerator = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        uiHandler.removeCallbacks(vibrateRunnable);
    }

    public final boolean shouldUseTunnel(final NetworkInfo networkInfo) {
        // No network means no tunnel. The "always" mode is true everywhere, the 3G-only mode is
        // true on any non-Wi-Fi network, and any other mode is false.
        if (networkInfo == null) {
            Logger2.debug("No connectivity: tunnel should be disabled");
            return false;
        }
        String pref = getStringPref(R.string.pref_tunnel_mode_key,
                R.string.default_tunnel_mode_entry_value);
        if (getResString(R.string.tunnel_mode_entry_value_always).equals(pref)) {
            return true;
        }
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI &&
                getResString(R.string.tunnel_mode_entry_value_3G_only).equals(pref)) {
            Logger2.debug("need tunnel: 'no wifi' connection");
            return true;
        }
        return false;
    }

    public synchronized void stopRingingAll() {
        // Returns at once when nothing is ringing, so vibration cancelling, route reset and volume
        // restore happen only after a ring started.
        if (!ringing) {
            return;
        }

        if (ringtonePlayer != null) {
            resetRingtonePending();
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (headsetRingtonePlayer != null) {
            headsetRingtonePlayer.stop();
            headsetRingtonePlayer.release();
            headsetRingtonePlayer = null;
        }

        ringing = false;
        if (ringtone != null) {
            // The field is nulled before the stop so playRingtone's loop sees no ringtone and the
            // next ring can fetch a fresh one; the stop runs on a worker thread.
            final Ringtone stoppedRingtone = ringtone;
            ringtone = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debug("Stop Ringing..");
                    stoppedRingtone.stop();
                }
            }).start();
        }

        if (healthCareFeature) {
            Logger2.info("mHasHealthCareFeature: " + healthCareFeature);
            restoreVolumes();
        }

        if (vibrator != null) {
            vibrator.cancel();
        }
        uiHandler.removeCallbacks(vibrateRunnable);
        /* Reset back routing even if we are not on CallActivity */
        CallAnswerer.Companion.resetRouting(null, true);
        restorePreviousRingVolume();
    }

    public final void copyRawFiles() throws IOException {
        // linphonerc is rewritten at each start; the other files are copied only if missing.
        // copyRawResource writes by file name into the files directory, which matches filesPath.
        int oldphoneMono = R.raw.oldphone_mono;
        copyRawResourceIfMissing(oldphoneMono, oldPhoneWavPath);
        copyRawResourceIfMissing(R.raw.ringback, ringbackPath);
        int toyMono = R.raw.toy_mono;
        copyRawResourceIfMissing(toyMono, toyWavPath);
        copyRawResourceIfMissing(oldphoneMono, oldPhoneMonoPath);
        copyRawResourceIfMissing(toyMono, toyMonoPath);
        copyRawResource(R.raw.linphonerc, new File(linphoneRcPath).getName());
        copyRawResourceIfMissing(R.raw.rootca, new File(rootCaPath).getName());
    }

    public final boolean isRingAudible() {
        // Workaround needed for the 702SH when Do Not Disturb is in standard Manner Mode
        boolean kyocera702shDndActivated = false;
        // Returns true when the vibrate-for-call setting is on or the device workaround fires; on
        // the health-care variant the AppSettings vibrate flag decides. Both callers use it to
        // decide whether to vibrate.
        boolean isKyoceraWorkAround = Build.MODEL.equalsIgnoreCase("702SH") && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notifManager = application.getSystemService(NotificationManager.class);
            if (notifManager == null || notifManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                Logger2.debug(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
                if (isKyoceraWorkAround) {
                    try {
                        int zenDndMode = Settings.Global.getInt(application.getContentResolver(),
                                "zen_mode");
                        Logger2.debug("zen_mode = " + zenDndMode);
                        kyocera702shDndActivated = zenDndMode > 3;
                        if (kyocera702shDndActivated) {
                            Logger2.debug("zen_mode > 3, unknown. (" + zenDndMode + "). Standard Manner mode on");
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Logger2.info("Cannot find zen_mode");
                        e.printStackTrace();
                    }
                }
            }
        }

        boolean ringAudible = (kyocera702shDndActivated || CallManager.isVibrateForCallEnabled(application));

        // Check setting in NC when in health care
        if (DeviceFeatures.isHealthCareVariant())
            ringAudible = (AppSettings.getInstance().isVibrateAllowed(application));
        return ringAudible;
    }

    public final void copyRawResource(int resourceId, String fileName) throws IOException {
        // Copies the raw resource in chunks into a private file in the app's files directory,
        // replacing any earlier content.
        FileOutputStream outputStream = application.openFileOutput(fileName, Context.MODE_PRIVATE);
        InputStream inputStream = resources.openRawResource(resourceId);
        byte[] buffer = new byte[8048];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    public final void startPreparedPlayer(MediaPlayer mediaPlayer) {
        try {
            // Errors starting playback are logged, leaving the prepared player silent until
            // stopRingingAll releases it.
            headsetRingtonePlayer.start();
        } catch (Throwable e) {
            Logger2.logException(e);
        }
    }

    public final void resetVideoState() {
    }

    public final void copyRawResourceIfMissing(int resourceId, String target) throws IOException {
        File file = new File(target);
        // Copies only when the target file does not exist yet.
        if (!file.exists()) {
            copyRawResource(resourceId, file.getName());
        }
    }

    public void logVolumeState() {
        Logger2.debug("previousDTMFRingLevel is " + savedDtmfVolume
                + "\n previousRINGRingLevel is" + savedRingVolume
                + "\n previousSYSTEMRingLevel is " + savedSystemVolume
                + "\n previousVOICERingLevel is " + savedVoiceVolume
                + "\n previousALARMRingLevel is " + savedAlarmVolume
                + "\n previousNOTIFICATIONRingLevel is " + savedNotificationVolume
                + "\n previousMUSICRingLevel is  " + savedMusicVolume
                + "\n previousMode is  " + savedRingerMode);
    }

    public final PhoneAccount createPhoneAccount(Context context) {
        // Android N MR1 and later only. The account is self-managed, bound to
        // TelecomConnectionService with the package name as its ID. The address is the default
        // account's identity, else the primary contact, else a fixed fallback SIP URI. Any
        // exception returns null, which leaves Telecom off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                Logger2.info("[Telecom Helper] createAccount");

                TelecomPrep.ensureReady();
                final PhoneAccountHandle handle = new PhoneAccountHandle(
                        new ComponentName(context, TelecomConnectionService.class),
                        context.getPackageName());

                String address = null;

                // Try using the same sip uri for the phone account just like the primary contact
                final Account account = core.getDefaultAccount();
                if (account != null) {
                    final Address identityAddress = account.getParams().getIdentityAddress();
                    if (identityAddress != null) address = identityAddress.asStringUriOnly();
                }
                if (address == null) {
                    final Address coreContact = core.createPrimaryContactParsed();
                    if (coreContact != null) address = coreContact.asStringUriOnly();
                }
                // Fallback address
                if (address == null) address = "sip:linphone.android@sip.linphone.org";

                Logger2.info("[Telecom Helper] final identity : %s", address);
                final Uri addressUri = Uri.parse(address);
                final PhoneAccount phoneAccount = PhoneAccount.builder(handle, context.getString(R.string.app_name))
                        .setAddress(addressUri)
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .setHighlightColor(context.getColor(R.color.colorPrimary))
                        .setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_SIP))
                        .build();

                telecomManager.registerPhoneAccount(phoneAccount);
                Logger2.debug("[Telecom Helper] Phone account created: %s", phoneAccount);
                return phoneAccount;
            } catch (UnsupportedOperationException uoe) {
                Logger2.info("[Telecom Helper] Unsupported Operation Exception: %s", uoe);
                return null;
            } catch (Exception ex) {
                Logger2.info("[Telecom Helper] Exception: %s", ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Refreshes the current tunnel status.
     *
     * @param networkInfo the network connectivity information.
     */
    public void updateTunnel(NetworkInfo networkInfo) {
        // Needs a core with tunnel support; otherwise nothing happens.
        if (core == null) {
            return;
        }

        if (!core.tunnelAvailable()) {
            return;
        }

        if (shouldUseTunnel(networkInfo)) {
            Logger2.debug("Tunnel need to be activated");
            core.getTunnel().setSipEnabled(true);
        } else {
            Logger2.debug("Tunnel should not be used");
            String tunnelMode = getStringPref(R.string.pref_tunnel_mode_key,
                    R.string.default_tunnel_mode_entry_value);
            core.getTunnel().setSipEnabled(false);
            getResString(R.string.tunnel_mode_entry_value_auto).equals(tunnelMode);
        }
    }

    public final void addTelecomIncomingCall(final Call call) {
        // Telecom receives the remote URI, Call-ID and display name through buildCallExtras,
        // together with this app's phone account handle.
        if (isTelecomEnabled()) {
            Logger2.verbose("[Telecom Helper] Incoming call received from %s, using account handle %s",
                    call.getRemoteAddress().asStringUriOnly(),
                    phoneAccount.getAccountHandle());

            final Bundle extras = new Bundle();
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, buildCallExtras(call));
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount.getAccountHandle());
            telecomManager.addNewIncomingCall(phoneAccount.getAccountHandle(), extras);
        }
    }

    public void onDestroy() {
    }

    public boolean onVolumeKey(int keyCode) {
        // Volume keys are handled here only with a wired headset plugged; true means the key was
        // consumed.
        if (!AppUtils.isWiredHeadsetPlugged(application)) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustStreamVolumes(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustStreamVolumes(-1);
            return true;
        }
        return false;
    }

    public final void placeTelecomCall(Call call) {
        // Telecom places the call to the remote SIP URI with the outgoing extras and this app's
        // account handle.
        if (isTelecomEnabled()) {
            Logger2.verbose("[Telecom Helper] Outgoing call started to %s, using account handle  %s",
                    call.getRemoteAddress().asStringUriOnly(),
                    phoneAccount.getAccountHandle());
            final Bundle extras = new Bundle();
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, buildCallExtras(call));
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount.getAccountHandle());
            telecomManager.placeCall(Uri.parse(call.getRemoteAddress().asStringUriOnly()), extras);
        }
    }

    /** Headset call control runs through the Telecom phone account, which handles headset buttons. */
    public void enableHeadsetCallControl() {
        initializeTelecomManager();
    }

    public void disableHeadsetCallControl() {
        disableTelecomManager();
    }

    public void disableTelecomManager() {
        // Requires telecomManager to have been set by initializeTelecomManager.
        Logger2.info("disableTelecomManager");

        if (isTelecomEnabled()) {
            unregisterTelecomAccount();
            phoneAccount = null;
        }
        isTelecomEnabled();
    }

    public final void playBeepSequence() {
        // Three rounds of two beeps: each beep waits 500 ms and starts the tone for beepDuration,
        // and each round ends with a 2 s pause, about 9 s in all. It stops early once beeping
        // turns false.
        try {
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 2; ++j) { // 2 beeps
                    if (!beeping)
                        return;
                    Thread.sleep(500);
                    if (ringToneGenerator != null && beeping)
                        ringToneGenerator.startTone(beepTone, beepDuration);
                }
                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            Logger2.info("playBeep interrupted");
            e.printStackTrace();
        }
    }

    public final void stopCore() {
        // Whatever fails while stopping, the finally block unregisters both receivers, shuts down
        // text-to-speech and clears the core and static instance, so getInstance returns null
        // afterwards.
        try {
            stopping = true;

            core.stop();
            core.removeListener(coreListener);
            Factory.instance().getLoggingService().removeListener(loggingListener);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(instance.keepAliveReceiver);
            LocalBroadcastManager.getInstance(application).unregisterReceiver(headsetReceiver);
            if (ttsController != null) ttsController.shutdown();
            core = null;
            instance = null;
        }
    }

    public void playDtmfTone(ContentResolver contentResolver, char c) {
        // A system setting of 0 turns the tone off; an unset setting lets it play. A duration of
        // -1 asks the core to play until it is told to stop.
        try {
            if (Settings.System.getInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING) == 0) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
        }
        final Core mLc = getCore();
        if (mLc == null) {
            return;
        }
        mLc.playDtmf(c, -1);
    }

    public void addPendingTone(String callId) {
        pendingTones.add(callId);
    }

    public void playEndCallTone(String callId) {
        // Created once at volume 60 on the voice-call stream and kept for later calls.
        if (endCallToneGenerator == null) {
            endCallToneGenerator = new ToneGenerator(
                    AudioManager.STREAM_VOICE_CALL, 60);
        }
        // A non-empty call ID found in pendingTones skips the tone; otherwise the phone may
        // vibrate 500 ms without repeat and a 500 ms confirm tone plays. The ID is removed
        // afterwards so only one end is skipped.
        if (!callId.isEmpty() && pendingTones.contains(callId)) {
            Logger2.debug("Won't play end call tone");
        } else {
            boolean soundEnabled = isRingAudible();
            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
                    (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            (vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                                    || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
                if (vibrator != null && soundEnabled) {
                    vibrator.vibrate(new long[]{0, 500}, -1);
                }
            }
            endCallToneGenerator.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 500);
            Logger2.debug("Played end call tone");
        }

        if (!callId.isEmpty()) {
            pendingTones.remove(callId);
        }
    }

    public void configurePayload(PayloadType pt) {
        String type = pt.getMimeType();

        // H264 is enabled when the device supports it natively, or when both the video UI
        // preference and codec support are on; every other video codec is disabled.
        boolean enableVideo = DeviceFeatures.supportsH264Natively(application) ||
                (preferences.getBoolean(getResString(R.string.pref_enable_disable_video_ui), false)
                        && CodecSupport.isH264Enabled(application));

        pt.enable("H264".equals(type) ? enableVideo : false);
    }

    public final void playRingtone() {
        // Runs on a worker thread: every 2 s it starts the Ringtone again if it stopped, until
        // ringing turns false. The field is read into a local because stopRingingAll nulls it from
        // another thread.
        Logger2.debug("Play Ringtone");
        try {
            while (true) {
                Ringtone rt = ringtone;
                if (rt != null && ringing && !rt.isPlaying()) {
                    ringtone.play();
                }
                Logger2.debug("Ringning..., isRinging: " + ringing);
                if (!ringing) {
                    return;
                }
                Thread.sleep(2000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TelecomConnection findPhoneAccount(String callId) {
        // Linear search by call ID; null before Android N MR1 or when nothing matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            for (TelecomConnection phoneAccount : phoneAccounts) {
                if (phoneAccount.getCallId().equals(callId)) {
                    return phoneAccount;
                }
            }
        }
        return null;
    }

    public final Bundle buildCallExtras(Call call) {
        Bundle extras = new Bundle();

        Address address = call.getRemoteAddress();
        // Outgoing calls put the remote URI as the call-back number, incoming calls as the
        // incoming address Uri. Call-ID and display name are added for both.
        if (call.getDir() == Call.Dir.Outgoing) {
            extras.putString(TelecomManager.EXTRA_CALL_BACK_NUMBER, call.getRemoteAddress().asStringUriOnly());
        } else {
            extras.putParcelable("android.telecom.extra.INCOMING_CALL_ADDRESS", Uri.parse(address.asStringUriOnly()));
        }
        extras.putString("Call-ID", call.getCallLog().getCallId());
        extras.putString("DisplayName", call.getRemoteAddress().getDisplayName());

        return extras;
    }

    public final PhoneAccount findExistingPhoneAccount(Context context) {

        // Android O and later with the permission checked here: returns the first self-managed
        // account whose component is TelecomConnectionService, otherwise null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionChecker.hasPermission(application, 12)) {
                try {
                    final List<PhoneAccountHandle> handles = telecomManager.getSelfManagedPhoneAccounts();
                    final ComponentName componentName = new ComponentName(context, TelecomConnectionService.class);
                    PhoneAccount phoneAccount = null;
                    for (PhoneAccountHandle handle : handles) {
                        PhoneAccount candidate = telecomManager.getPhoneAccount(handle);
                        if (componentName.equals(handle.getComponentName())) {
                            phoneAccount = candidate;
                            Logger2.verbose("[Telecom Helper] Found existing phone account: $phoneAccount");
                            break;
                        }
                    }
                    if (phoneAccount == null) {
                        Logger2.warn("[Telecom Helper] Existing phone account not found");
                    }
                    return phoneAccount;
                } catch (SecurityException se) {
                    Logger2.warn("[Telecom Helper] Can't check phone accounts: %s", se.toString());
                    return null;
                }
            }
            Logger2.info("[Telecom Helper] Can't search for existing phone account, missing permission(s)");
        }
        return null;
    }

    public void saveRingVolumes() {
        Logger2.debug("Getting all ring level");

        /* Save all ringer levels to be restored later */
        savedDtmfVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        savedVoiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        savedNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedRingerMode = audioManager.getRingerMode();

        logVolumeState();
    }

    public void endGsmCall() {
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // Any reflection failure is ignored, so the cellular call then keeps running.
        try {
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephony = (ITelephony) m.invoke(telephonyManager);
            telephony.getClass().getMethod("endCall").invoke(telephony); // hidden, absent from newer SDKs
        } catch (Exception e) {
        }
    }

    public RegistrationState getRegistrationState() {
        // Registration state of the default account, as filtered in onRegistrationStateChanged.
        return registrationState;
    }

    public final void configurePortsAndVideo() throws NumberFormatException {
        // Defaults come from string resources. A range such as "7078-7080" is split on '-', and a
        // non-numeric part there throws NumberFormatException to the caller, while a malformed
        // single value is ignored.
        int audioPort = Integer.parseInt(getResString(R.string.default_audio_port));
        int videoPort = Integer.parseInt(getResString(R.string.default_video_port));
        String audioPortPref = getStringPrefDefault(R.string.pref_audio_port_key, String.valueOf(audioPort));
        String videoPortPref = getStringPrefDefault(R.string.pref_video_port_key, String.valueOf(videoPort));

        // The configured ports are only parsed; fixed ranges are applied below
        if (audioPortPref.contains("-")) {
            Integer.parseInt(audioPortPref.split("-")[0]);
            Integer.parseInt(audioPortPref.split("-")[1]);
        } else {
            try {
                Integer.parseInt(audioPortPref);
            } catch (NumberFormatException ecx) {
            }
        }
        if (videoPortPref.contains("-")) {
            Integer.parseInt(videoPortPref.split("-")[0]);
            Integer.parseInt(videoPortPref.split("-")[1]);
        } else {
            try {
                Integer.parseInt(videoPortPref);
            } catch (NumberFormatException ecx) {
            }
        }

        core.setAudioPortRange(10000, 20000);
        core.setVideoPortRange(10000, 20000);
    }

    /**
     * Sends events to the single composite listener and to matching entries of the static
     * listeners list. Call state events are posted to uiHandler; the rest are delivered on the
     * calling thread.
     */
    public class ListenerProxy implements CoreListeners.CompositeListener {
        public final CoreListeners.CompositeListener listener;

        public ListenerProxy(CoreListeners.CompositeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCallMediaChanged(Call call, boolean encrypted, String authenticationToken) {
            if (listener != null) {
                listener.onCallMediaChanged(call, encrypted, authenticationToken);
            }
            for (CoreListeners.CallMediaListener encryptionListener : getListenersOf(CoreListeners.CallMediaListener.class)) {
                encryptionListener.onCallMediaChanged(call, encrypted, authenticationToken);
            }
        }

        @Override
        public void onCallStateChanged2(Call call, Call.State state, String message) {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallStateChanged2(call, state, message);
                    }
                });
            }
            for (CoreListeners.CallStateListener stateListener : getListenersOf(CoreListeners.CallStateListener.class)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stateListener.onCallStateChanged2(call, state, message);
                    }
                });
            }
        }

        @Override
        public void onRegistrationDetail(ProxyConfig proxy, RegistrationState state, String message) {
            Logger2.debug("Linphone2 registrationState = %s", state.toString());
            if (listener != null) {
                listener.onRegistrationDetail(proxy, state, message);
            }
            // Registration listeners get only the proxy and state, not the message.
            for (CoreListeners registrationListener : listeners) {
                if (registrationListener instanceof CoreListeners.RegistrationListener) {
                    ((CoreListeners.RegistrationListener) registrationListener).onRegistrationChanged(proxy, state);
                }
            }
        }

        @Override
        public void onStreamReady() {
            if (listener != null) {
                listener.onStreamReady();
            }
        }

        @Override
        public void onMediaPlayerPrepared(MediaPlayer player) {
            if (listener != null) {
                listener.onMediaPlayerPrepared(player);
            }
        }

        @Override
        public Ringtone getRingtone() {
            if (listener != null) {
                return listener.getRingtone();
            }
            return null;
        }

        @Override
        public void onGlobalStateChanged2(GlobalState state, String message) {
            if (listener != null) {
                listener.onGlobalStateChanged2(state, message);
            }
        }
    }

    /**
     * What makeCall dials: getText is the destination, and getDisplayedName, when non-empty,
     * becomes the display name of the address.
     */
    public interface SipTarget {
        String getDisplayedName();

        String getServer();

        CharSequence getText();
    }

    /**
     * Thrown by applyTransportConfig when account setup fails, wrapping the CoreException.
     */
    public static class LinphoneConfigException extends LinphoneException {
        public LinphoneConfigException() {
        }

        public LinphoneConfigException(String message, Throwable cause) {
            super(message, cause);
        }

        public LinphoneConfigException(String detailMessage) {
            super(detailMessage);
        }

        public LinphoneConfigException(Throwable cause) {
            super(cause);
        }
    }
}
