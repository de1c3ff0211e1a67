package unnamed;

/**
 * The history entry of one finished call, as LinphoneManager.buildCallRecord makes it from the
 * SIP engine's call log: dates in the server's "yyyy-MM-dd HH:mm:ss" form, duration in seconds,
 * each party as SIP URI, display name and domain, direction "CallIncoming"/"CallOutgoing",
 * status "Incoming"/"Outgoing"/"Missed", the label shown for the other party, and whether the
 * call had video. client names the app the call was made with.
 */
public class CallHistoryRecord {
    public final String callId;
    public final String date;
    public final String client;
    public final int duration;
    public final String fromUri;
    public final String fromName;
    public final String fromDomain;
    public final String toUri;
    public final String toName;
    public final String toDomain;
    public final String direction;
    public final String status;
    public final String startDate;
    public final String label;
    public final boolean video;

    public CallHistoryRecord(String callId, String date, String client, int duration, String fromUri,
                             String fromName, String fromDomain, String toUri, String toName, String toDomain,
                             String direction, String status, String startDate, String label, boolean video) {
        this.callId = callId;
        this.date = date;
        this.client = client;
        this.duration = duration;
        this.fromUri = fromUri;
        this.fromName = fromName;
        this.fromDomain = fromDomain;
        this.toUri = toUri;
        this.toName = toName;
        this.toDomain = toDomain;
        this.direction = direction;
        this.status = status;
        this.startDate = startDate;
        this.label = label;
        this.video = video;
    }
}
