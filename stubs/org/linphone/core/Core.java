// Stand-in for the Linphone SDK type org.linphone.core.Core, written for this app's callers:
// only the members they use.
package org.linphone.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP/media engine. It holds the accounts, credentials, calls, call history and media
 * settings the app gives it, and reports every change of global, registration and call state to
 * the listeners added with addListener. Steps that the network would bring later (registration
 * answers, the far end ringing and answering, held calls settling) are posted to the main
 * thread, as the engine's own iteration would deliver them. There is no network and no media:
 * an account registers when credentials for its user were added, and the far end answers every
 * outgoing call.
 */
public class Core {
    private static final String LOG_DOMAIN = "linphone-stand-in";

    private final Config config;
    private final Context context;
    private final Handler handler;
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<CallLog> callLogs = new CopyOnWriteArrayList<>();
    private volatile ProxyConfig defaultProxyConfig;
    private volatile Call currentCall;
    private Conference conference;
    private boolean started;

    private Transports transports = new Transports();
    private VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("PCMU", 8000, 1, 0),
            new PayloadType("PCMA", 8000, 1, 8),
            new PayloadType("G722", 8000, 1, 9),
            new PayloadType("G729", 8000, 1, 18),
            new PayloadType("iLBC", 8000, 1, 97),
    };
    private final PayloadType[] videoPayloadTypes = {
            new PayloadType("H264", 90000, 0, 102),
    };
    private final AudioDevice[] audioDevices = {
            new AudioDevice("Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice("Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice("Microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
    };
    private AudioDevice outputAudioDevice = audioDevices[0];
    private AudioDevice defaultOutputAudioDevice = audioDevices[0];
    private AudioDevice defaultInputAudioDevice = audioDevices[2];
    private final String[] videoDevices = {"Camera 0", "Camera 1", "StaticImage: Static picture"};
    private String videoDevice = videoDevices[0];
    private final Tunnel tunnel = new Tunnel();

    private boolean videoCaptureEnabled;
    private boolean videoDisplayEnabled;
    private boolean videoPreviewEnabled;
    private boolean echoCancellationEnabled = true;
    private boolean echoLimiterEnabled;
    private boolean ipv6Enabled;
    private boolean autoIterateEnabled;
    private boolean verifyServerCertificates;
    private boolean verifyServerCn;
    private boolean nativeRingingEnabled;
    private boolean ringDuringIncomingEarlyMedia;
    private int incTimeout;
    private int maxCalls = 5;
    private int nortpTimeout;
    private int audioPortMin;
    private int audioPortMax;
    private int videoPortMin;
    private int videoPortMax;
    private int deviceRotation;
    private float micGainDb;
    private String stunServer;
    private String primaryContact;
    private String userAgentName;
    private String userAgentVersion;
    private String zrtpSecretsFile;
    private String ring;
    private String ringback;
    private String rootCa;
    private String playFile;
    private Object nativeVideoWindowId;
    private Object nativePreviewWindowId;

    Core(Config config, Context context) {
        this.config = config;
        this.context = context;
        Looper main = Looper.getMainLooper();
        this.handler = main != null ? new Handler(main) : null;
    }

    // ---- life cycle and listeners

    public void addListener(CoreListenerStub listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /** Starts the engine; accounts that register are registered. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        log("Core started");
        // The SDK reports Startup before On; this stub sends On alone, with no Startup step.
        for (CoreListenerStub l : listeners) {
            l.onGlobalStateChanged(this, GlobalState.On, "Started");
        }
        for (ProxyConfig cfg : proxyConfigs) {
            applyRegistration(cfg);
        }
    }

    /** Ends every call, unregisters and stops the engine. */
    public void stop() {
        if (!started) {
            return;
        }
        terminateAllCalls();
        for (ProxyConfig cfg : proxyConfigs) {
            if (cfg.state == RegistrationState.Ok || cfg.state == RegistrationState.Progress) {
                setRegistration(cfg, RegistrationState.Cleared, "Unregistration done");
            }
        }
        started = false;
        log("Core stopped");
        for (CoreListenerStub l : listeners) {
            // The SDK reports Shutdown before Off; this stub sends Off alone.
            l.onGlobalStateChanged(this, GlobalState.Off, "Off");
        }
    }

    public Config getConfig() {
        return config;
    }

    private boolean networkReachable = true;

    /** The app tells the engine whether the network can be reached (connectivity, doze). */
    public void setNetworkReachable(boolean reachable) {
        // Only stored and logged. The SDK also tells listeners through onNetworkReachable and acts
        // on registrations when reachability changes. This stub fires no event and leaves
        // registrations and calls as they are.
        networkReachable = reachable;
        log("Network reachable: " + reachable);
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    // ---- accounts and registration

    public void addAuthInfo(AuthInfo info) {
        for (AuthInfo old : authInfos) {
            if (same(old.username, info.username) && same(old.domain, info.domain)) {
                authInfos.remove(old);
            }
        }
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    /** Adds the account; on a started core it registers at once. */
    public void addProxyConfig(ProxyConfig cfg) {
        if (proxyConfigs.contains(cfg)) {
            return;
        }
        cfg.core = this;
        proxyConfigs.add(cfg);
        applyRegistration(cfg);
    }

    public void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    /** Removes every account; registered ones are reported Cleared first. */
    public void clearProxyConfig() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (cfg.state == RegistrationState.Ok || cfg.state == RegistrationState.Progress) {
                setRegistration(cfg, RegistrationState.Cleared, "Unregistration done");
            }
            cfg.core = null;
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public Account getDefaultAccount() {
        ProxyConfig cfg = defaultProxyConfig;
        return cfg == null ? null : cfg.getAccount();
    }

    private boolean keepAliveEnabled = true;

    /** Whether the engine sends keep-alive packets to keep its NAT bindings open. */
    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setKeepAliveEnabled(boolean enabled) {
        // Stored only; this stub sends no keep-alive packets.
        keepAliveEnabled = enabled;
    }

    /** Registers every account that registers again, even those already registered. */
    public void refreshRegisters() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (started && cfg.registerEnabled) {
                register(cfg);
            }
        }
    }

    /** Registers the accounts that register but are not registered now. */
    public void ensureRegistered() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (started && cfg.registerEnabled && cfg.state != RegistrationState.Ok
                    && cfg.state != RegistrationState.Progress) {
                register(cfg);
            }
        }
    }

    void applyRegistration(ProxyConfig cfg) {
        if (!proxyConfigs.contains(cfg)) {
            return;
        }
        if (!cfg.registerEnabled) {
            if (cfg.state == RegistrationState.Ok || cfg.state == RegistrationState.Progress) {
                setRegistration(cfg, RegistrationState.Cleared, "Unregistration done");
            }
        } else if (started && cfg.state != RegistrationState.Ok && cfg.state != RegistrationState.Progress) {
            register(cfg);
        }
    }

    private void register(ProxyConfig cfg) {
        setRegistration(cfg, RegistrationState.Progress, "Refresh registration");
        later(() -> {
            if (!proxyConfigs.contains(cfg) || !cfg.registerEnabled || cfg.state != RegistrationState.Progress) {
                return;
            }
            if (hasCredentialsFor(cfg)) {
                setRegistration(cfg, RegistrationState.Ok, "Registration successful");
            } else {
                setRegistration(cfg, RegistrationState.Failed, "Unauthorized");
            }
        });
    }

    private boolean hasCredentialsFor(ProxyConfig cfg) {
        Address identity = cfg.getIdentityAddress();
        if (identity == null || identity.getUsername() == null) {
            return false;
        }
        for (AuthInfo info : authInfos) {
            if (identity.getUsername().equals(info.username)
                    && (info.domain == null || info.domain.equals(identity.getDomain()))) {
                return true;
            }
        }
        return false;
    }

    private void setRegistration(ProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        log("Registration of " + (cfg.getIdentityAddress() == null ? "?" : cfg.getIdentityAddress().asStringUriOnly())
                + ": " + state + " (" + message + ")");
        for (CoreListenerStub l : listeners) {
            l.onRegistrationStateChanged(this, cfg, state, message);
            l.onAccountRegistrationStateChanged(this, cfg.getAccount(), state, message);
        }
    }

    // ---- calls

    public CallParams createCallParams(Call call) {
        if (call != null && call.getCurrentParams() != null) {
            return call.getCurrentParams().copy();
        }
        CallParams params = new CallParams();
        params.setVideoEnabled(isVideoEnabled() && videoActivationPolicy.automaticallyInitiate);
        return params;
    }

    public Call inviteAddress(Address address) {
        return inviteAddressWithParams(address, createCallParams(null));
    }

    /** Places an outgoing call; it is in getCalls() at once, in state OutgoingInit. */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Outgoing, address.clone(), localIdentity(),
                params != null ? params.copy() : createCallParams(null));
        calls.add(call);
        currentCall = call;
        for (CoreListenerStub l : listeners) {
            l.onCallCreated(this, call);
        }
        if (calls.size() == 1) {
            for (CoreListenerStub l : listeners) {
                l.onFirstCallStarted(this);
            }
        }
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        call.proceedOutgoing();
        return call;
    }

    /** A call the far end places to us (SipPeer): it is in getCalls() at once, ringing. */
    Call incomingCall(Address from, CallParams offer) {
        CallParams params = createCallParams(null);
        params.setVideoEnabled(offer.isVideoEnabled());
        Call call = new Call(this, Call.Dir.Incoming, from, localIdentity(), params);
        calls.add(call);
        for (CoreListenerStub l : listeners) {
            l.onCallCreated(this, call);
        }
        if (calls.size() == 1) {
            for (CoreListenerStub l : listeners) {
                l.onFirstCallStarted(this);
            }
        }
        call.invited(offer);
        return call;
    }

    /** Turns a typed number, user name or SIP address into an address of the default account. */
    public Address interpretUrl(String url) {
        ProxyConfig cfg = defaultProxyConfig;
        return (cfg != null ? cfg : new ProxyConfig()).normalizeSipUri(url);
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The call whose media is running (or being set up) now; null when all are held or none. */
    public Call getCurrentCall() {
        return currentCall;
    }

    public void terminateAllCalls() {
        for (Call call : calls) {
            call.terminate();
        }
    }

    /** Newest first. */
    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public int getMissedCallsCount() {
        int n = 0;
        for (CallLog log : callLogs) {
            if (log.getStatus() == Call.Status.Missed) {
                n++;
            }
        }
        return n;
    }

    public void setMaxCalls(int max) {
        // Stored and never read. The SDK refuses new calls beyond this count, while this stub
        // accepts any number.
        maxCalls = max;
    }

    public void setIncTimeout(int seconds) {
        // Stored only. The SDK ends an incoming call left unanswered for this many seconds; here
        // the call rings until it is answered or terminated.
        incTimeout = seconds;
    }

    public void setNortpTimeout(int seconds) {
        // Stored only. The SDK ends a call when no RTP arrives for this long; this stub has no
        // media, so no call ends this way.
        nortpTimeout = seconds;
    }

    public InfoMessage createInfoMessage() {
        return new InfoMessage();
    }

    public void playDtmf(char dtmf, int durationMs) {
        // no sound device behind this stand-in
    }

    // ---- conference

    public Conference getConference() {
        return conference;
    }

    public boolean isInConference() {
        Conference c = conference;
        return c != null && c.in;
    }

    public void enterConference() {
        if (conference != null) {
            conference.in = true;
        }
    }

    public void leaveConference() {
        if (conference != null) {
            conference.in = false;
        }
    }

    /** Joins the call to the local conference (made when there is none); the local user is in it. */
    public void addToConference(Call call) {
        if (call == null || call.conference != null) {
            return;
        }
        if (conference == null) {
            conference = new Conference();
        }
        conference.calls.add(call);
        conference.in = true;
        call.conference = conference;
    }

    /** Ends every call of the conference and the conference itself. */
    public void terminateConference() {
        Conference c = conference;
        if (c == null) {
            return;
        }
        conference = null;
        for (Call call : new ArrayList<>(c.calls)) {
            call.terminate();
        }
        for (CoreListenerStub l : listeners) {
            l.onConferenceStateChanged(this, c, Conference.State.Terminated);
        }
    }

    // ---- presence and events

    public Event createSubscribe(Address resource, String event, int expires) {
        return new Event(this, resource, event, expires);
    }

    /** SUBSCRIBEs sent, newest last. */
    private final List<Event> subscriptions = new CopyOnWriteArrayList<>();

    void subscribed(Event event) {
        subscriptions.add(event);
    }

    /** A NOTIFY about the user: in the newest live subscription to it, else outside a dialog. */
    void notifyReceived(String user, String eventName, Content body) {
        Event event = null;
        for (Event e : subscriptions) {
            if (e.isFor(user, eventName)) {
                event = e;
            }
        }
        if (event == null) {
            event = new Event(this, Address.parse("sip:" + user + "@" + localIdentity().getDomain()), eventName, 0);
        }
        for (CoreListenerStub l : listeners) {
            l.onNotifyReceived(this, event, eventName, body);
        }
    }

    /**
     * An incoming SUBSCRIBE of the event package to the user, with SIP headers given as name, value,
     * name, value...: reported as the engine reports a subscription it received.
     */
    void subscriptionReceived(String eventName, String... headers) {
        Event event = new Event(this, localIdentity(), eventName, 0);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            event.addCustomHeader(headers[i], headers[i + 1]);
        }
        for (CoreListenerStub l : listeners) {
            l.onSubscriptionStateChanged(this, event, SubscriptionState.IncomingReceived);
        }
    }

    public void setPrimaryContact(String contact) {
        primaryContact = contact;
    }

    /** The primary contact as an address; null when it is not a SIP address. */
    public Address createPrimaryContactParsed() {
        return Address.parse(primaryContact);
    }

    // ---- transports and security

    public void setTransports(Transports transports) {
        this.transports = transports;
    }

    public Transports getTransports() {
        return transports;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void setStunServer(String server) {
        stunServer = server;
    }

    public void setIpv6Enabled(boolean enabled) {
        ipv6Enabled = enabled;
    }

    public void setAudioPortRange(int min, int max) {
        audioPortMin = min;
        audioPortMax = max;
    }

    public void setVideoPortRange(int min, int max) {
        videoPortMin = min;
        videoPortMax = max;
    }

    public void setUserAgent(String name, String version) {
        userAgentName = name;
        userAgentVersion = version;
    }

    public void setZrtpSecretsFile(String file) {
        zrtpSecretsFile = file;
    }

    public void setRootCa(String path) {
        rootCa = path;
    }

    public void verifyServerCertificates(boolean yes) {
        verifyServerCertificates = yes;
    }

    public void verifyServerCn(boolean yes) {
        verifyServerCn = yes;
    }

    public void setAutoIterateEnabled(boolean enabled) {
        // Stored only. In the SDK, events are processed on their own only when this is on; this
        // stub posts its steps to the main looper either way.
        autoIterateEnabled = enabled;
    }

    /** This stand-in has no tunnel. */
    public boolean tunnelAvailable() {
        return false;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }

    // ---- bandwidth (kbit/s, 0 = no limit)

    private int uploadBandwidth;
    private int downloadBandwidth;

    public void setUploadBandwidth(int bandwidth) {
        uploadBandwidth = bandwidth;
    }

    public int getUploadBandwidth() {
        return uploadBandwidth;
    }

    public void setDownloadBandwidth(int bandwidth) {
        downloadBandwidth = bandwidth;
    }

    public int getDownloadBandwidth() {
        return downloadBandwidth;
    }

    // ---- codecs

    public PayloadType[] getAudioPayloadTypes() {
        // A fixed list of five audio codecs here; the SDK returns the codecs it was built with.
        return audioPayloadTypes.clone();
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    /** Finds a codec by MIME type; -1 for rate or channels matches any. Null when none matches. */
    public PayloadType getPayloadType(String type, int rate, int channels) {
        for (PayloadType[] list : new PayloadType[][]{audioPayloadTypes, videoPayloadTypes}) {
            for (PayloadType pt : list) {
                if (pt.getMimeType().equalsIgnoreCase(type)
                        && (rate == -1 || rate == pt.clockRate)
                        && (channels == -1 || channels == pt.channels)) {
                    return pt;
                }
            }
        }
        return null;
    }

    // ---- sound

    public void setRing(String path) {
        ring = path;
    }

    public void setRingback(String path) {
        ringback = path;
    }

    public void setPlayFile(String path) {
        playFile = path;
    }

    public void setNativeRingingEnabled(boolean enabled) {
        nativeRingingEnabled = enabled;
    }

    public void setRingDuringIncomingEarlyMedia(boolean enabled) {
        ringDuringIncomingEarlyMedia = enabled;
    }

    public void setMicGainDb(float gain) {
        micGainDb = gain;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    public void setEchoLimiterEnabled(boolean enabled) {
        echoLimiterEnabled = enabled;
    }

    /** Measures the echo delay; with no sound path behind this stand-in it finds no echo. */
    public void startEchoCancellerCalibration() {
        later(() -> {
            for (CoreListenerStub l : listeners) {
                l.onEcCalibrationResult(this, EcCalibratorStatus.DoneNoEcho, 0);
            }
        });
    }

    public AudioDevice[] getAudioDevices() {
        // A fixed list of three devices; the SDK lists the devices the phone actually has.
        return audioDevices.clone();
    }

    public AudioDevice[] getExtendedAudioDevices() {
        // The same list as getAudioDevices here. In the SDK, getAudioDevices keeps only the first
        // device of each type, and this extended list returns all of them.
        return audioDevices.clone();
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
        if (device != null) {
            for (CoreListenerStub l : listeners) {
                l.onAudioDeviceChanged(this, device);
            }
        }
    }

    public AudioDevice getDefaultOutputAudioDevice() {
        return defaultOutputAudioDevice;
    }

    public void setDefaultOutputAudioDevice(AudioDevice device) {
        defaultOutputAudioDevice = device;
    }

    public AudioDevice getDefaultInputAudioDevice() {
        return defaultInputAudioDevice;
    }

    public void setDefaultInputAudioDevice(AudioDevice device) {
        defaultInputAudioDevice = device;
    }

    // ---- video

    public boolean isVideoEnabled() {
        return videoCaptureEnabled || videoDisplayEnabled;
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        videoDisplayEnabled = enabled;
    }

    public void setVideoPreviewEnabled(boolean enabled) {
        videoPreviewEnabled = enabled;
    }

    public void setVideoActivationPolicy(VideoActivationPolicy policy) {
        videoActivationPolicy = policy;
    }

    /**
     * Empty here. The SDK rescans the cameras, but this stub's camera list is fixed.
     */
    public void reloadVideoDevices() {
    }

    public String[] getVideoDevicesList() {
        return videoDevices.clone();
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    public void setNativeVideoWindowId(Object id) {
        nativeVideoWindowId = id;
    }

    public void setNativePreviewWindowId(Object id) {
        nativePreviewWindowId = id;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    // ---- inside the stand-in

    /** Runs a step the engine's iteration would deliver later, on the main thread. */
    void later(Runnable step) {
        if (handler != null) {
            handler.post(step);
        } else {
            step.run();
        }
    }

    void setCurrentCall(Call call) {
        currentCall = call;
    }

    void clearCurrentCall(Call call) {
        if (currentCall == call) {
            currentCall = null;
        }
    }

    /** Takes an ended call out of the list and records it in the history. */
    void removeCall(Call call) {
        calls.remove(call);
        clearCurrentCall(call);
        Conference c = conference;
        if (c != null) {
            c.calls.remove(call);
        }
        call.conference = null;
        callLogs.add(0, call.getCallLog());
    }

    void afterCallEnded(Call call) {
        for (CoreListenerStub l : listeners) {
            l.onCallLogUpdated(this, call.getCallLog());
        }
        if (calls.isEmpty()) {
            for (CoreListenerStub l : listeners) {
                l.onLastCallEnded(this);
            }
        }
    }

    void notifyCallState(Call call, Call.State state, String message) {
        log("Call " + call.getCallLog().getCallId() + " with " + call.getRemoteAddress().asStringUriOnly() + ": " + state);
        for (CoreListenerStub l : listeners) {
            l.onCallStateChanged(this, call, state, message);
        }
    }

    void notifyTransferState(Call call, Call.State state) {
        for (CoreListenerStub l : listeners) {
            l.onTransferStateChanged(this, call, state);
        }
    }

    private Address localIdentity() {
        ProxyConfig cfg = defaultProxyConfig;
        if (cfg != null && cfg.getIdentityAddress() != null) {
            return cfg.getIdentityAddress().clone();
        }
        return Address.parse("sip:anonymous@anonymous.invalid");
    }

    private void log(String message) {
        Factory.instance().getLoggingService().write(LOG_DOMAIN, LogLevel.Message, message);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
