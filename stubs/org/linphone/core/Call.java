// Stand-in for the Linphone SDK type org.linphone.core.Call, written for this app's callers:
// only the members they use.
package org.linphone.core;

/**
 * One call of the core. Its state moves as the caller acts on it (accept, pause, resume, update,
 * transfer, terminate) and as the far end answers, and each move is reported to the core's
 * listeners. The far end of this stand-in answers every outgoing call and carries no media.
 */
public class Call {
    public enum State {
        Idle,
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        Resuming,
        Updating,
        Error,
        End,
        PausedByRemote,
        UpdatedByRemote,
        IncomingEarlyMedia,
        Released
    }

    public enum Dir {
        Outgoing,
        Incoming
    }

    public enum Status {
        Success,
        Aborted,
        Missed,
        Declined
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final CallLog callLog;
    private CallParams currentParams;
    private CallParams remoteParams;
    private volatile State state = State.Idle;
    private long connectedAtMillis;
    private boolean microphoneMuted;
    private boolean cameraEnabled = true;
    private float zoomFactor = 1f;
    private float zoomCx = 0.5f;
    private float zoomCy = 0.5f;
    Conference conference;

    Call(Core core, Dir dir, Address remoteAddress, Address localAddress, CallParams params) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.currentParams = params;
        this.callLog = dir == Dir.Outgoing
                ? new CallLog(dir, localAddress, remoteAddress)
                : new CallLog(dir, remoteAddress, localAddress);
    }

    public Core getCore() {
        return core;
    }

    public Dir getDir() {
        return dir;
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public CallParams getCurrentParams() {
        return currentParams;
    }

    /** What the far end sent; null until it has answered the offer. */
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    /** The call this one replaces (attended transfer towards us); never the case here. */
    public Call getReplacedCall() {
        return null;
    }

    public Conference getConference() {
        return conference;
    }

    /** Seconds since the call was connected; 0 before. */
    public int getDuration() {
        if (connectedAtMillis == 0L) {
            return 0;
        }
        if (isOver()) {
            return callLog.duration;
        }
        return (int) ((System.currentTimeMillis() - connectedAtMillis) / 1000L);
    }

    /** Quality from 0 to 5 while media flows (loss-free here), -1 otherwise. */
    public float getCurrentQuality() {
        return state == State.StreamsRunning ? 5.0f : -1.0f;
    }

    public CallStats getAudioStats() {
        return new CallStats();
    }

    public boolean getMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(boolean muted) {
        microphoneMuted = muted;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    public void zoom(float zoomFactor, float cx, float cy) {
        this.zoomFactor = zoomFactor;
        this.zoomCx = cx;
        this.zoomCy = cy;
    }

    /** The far end of this stand-in takes INFO requests without acting on them. */
    public void sendInfoMessage(InfoMessage info) {
    }

    /** DTMF tones sent on this call, in order. */
    private final StringBuilder sentDtmfs = new StringBuilder();

    /** Sends one DTMF tone (0-9, *, #, A-D) to the far end. */
    public void sendDtmf(char dtmf) {
        sentDtmfs.append(dtmf);
    }

    String sentDtmfs() {
        return sentDtmfs.toString();
    }

    public void acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) {
            return;
        }
        currentParams = params != null ? params.copy() : core.createCallParams(null);
        remoteParams = currentParams.copy();
        // The engine holds the running call when another is answered.
        Call running = core.getCurrentCall();
        if (running != null && running != this) {
            running.pause();
        }
        core.setCurrentCall(this);
        core.later(() -> {
            if (state == State.IncomingReceived || state == State.IncomingEarlyMedia) {
                connected();
            }
        });
        core.later(() -> {
            if (state == State.Connected) {
                setState(State.StreamsRunning, "Streams running");
            }
        });
    }

    public void decline(Reason reason) {
        end(Status.Declined, "Call declined (" + reason + ")");
    }

    public void terminate() {
        Status status;
        if (connectedAtMillis != 0L) {
            status = Status.Success;
        } else {
            status = dir == Dir.Outgoing ? Status.Aborted : Status.Declined;
        }
        end(status, "Call terminated");
    }

    public void pause() {
        if (state != State.StreamsRunning) {
            return;
        }
        core.clearCurrentCall(this);
        setState(State.Pausing, "Pausing call");
        core.later(() -> {
            if (state == State.Pausing) {
                setState(State.Paused, "Call paused");
            }
        });
    }

    public void resume() {
        if (state != State.Paused) {
            return;
        }
        core.setCurrentCall(this);
        setState(State.Resuming, "Resuming call");
        core.later(() -> {
            if (state == State.Resuming) {
                setState(State.StreamsRunning, "Streams running");
            }
        });
    }

    /** Offers new parameters; the far end takes them as they are. */
    public void update(CallParams params) {
        if (params != null) {
            currentParams = params.copy();
            if (remoteParams != null) {
                remoteParams.setVideoEnabled(currentParams.isVideoEnabled());
            }
        }
        core.later(() -> {
            if (state == State.StreamsRunning) {
                setState(State.StreamsRunning, "Call updated");
            }
        });
    }

    /** Blind transfer: the far end is sent to referTo, then this call ends. */
    public void transfer(String referTo) {
        this.referTo = referTo;
        transferTo(null);
    }

    private String referTo;

    /** Where the last transfer of this call sent the far end; null when never transferred. */
    public String getReferTo() {
        return referTo;
    }

    /** Attended transfer: the far end of this call is joined to the far end of dest; both calls end. */
    public void transferToAnother(Call dest) {
        transferTo(dest);
    }

    private void transferTo(Call dest) {
        if (state != State.StreamsRunning && state != State.Paused) {
            core.notifyTransferState(this, State.Error);
            return;
        }
        core.later(() -> core.notifyTransferState(this, State.OutgoingProgress));
        core.later(() -> {
            if (isOver()) {
                return;
            }
            core.notifyTransferState(this, State.Connected);
            terminate();
            if (dest != null) {
                dest.terminate();
            }
        });
    }

    /** The far end's INVITE arrived with its offer: the call rings. */
    void invited(CallParams offer) {
        remoteParams = offer;
        setState(State.IncomingReceived, "Incoming call");
    }

    /** The far end hangs up; an incoming call it cancels before the answer is a missed call. */
    void remoteHangUp() {
        Status status;
        if (connectedAtMillis != 0L) {
            status = Status.Success;
        } else {
            status = dir == Dir.Outgoing ? Status.Declined : Status.Missed;
        }
        end(status, "Call ended by remote");
    }

    void connected() {
        connectedAtMillis = System.currentTimeMillis();
        callLog.status = Status.Success;
        setState(State.Connected, "Connected");
    }

    /** Moves the outgoing call on as the far end answers: progress, ringing, answer, media. */
    void proceedOutgoing() {
        core.later(() -> {
            if (state == State.OutgoingInit) {
                setState(State.OutgoingProgress, "Outgoing call in progress");
            }
        });
        core.later(() -> {
            if (state == State.OutgoingProgress) {
                remoteParams = currentParams.copy();
                setState(State.OutgoingRinging, "Remote ringing");
            }
        });
        core.later(() -> {
            if (state == State.OutgoingRinging) {
                connected();
            }
        });
        core.later(() -> {
            if (state == State.Connected) {
                setState(State.StreamsRunning, "Streams running");
            }
        });
    }

    private boolean isOver() {
        return state == State.End || state == State.Released || state == State.Error;
    }

    private void end(Status status, String message) {
        if (isOver()) {
            return;
        }
        callLog.status = status;
        callLog.duration = getDuration();
        core.removeCall(this);
        setState(State.End, message);
        core.later(() -> setState(State.Released, "Call released"));
        core.afterCallEnded(this);
    }

    void setState(State newState, String message) {
        state = newState;
        core.notifyCallState(this, newState, message);
    }

    @Override
    public String toString() {
        return "Call " + callLog.getCallId() + " " + dir + " " + remoteAddress.asStringUriOnly() + " [" + state + "]";
    }
}
