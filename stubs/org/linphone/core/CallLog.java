// Stand-in for the Linphone SDK type org.linphone.core.CallLog, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.UUID;

/** The history record of one call; the call fills it in as it goes. */
public class CallLog {
    private final String callId = UUID.randomUUID().toString();
    private final Call.Dir dir;
    private final Address fromAddress;
    private final Address toAddress;
    private final long startDate = System.currentTimeMillis() / 1000L;
    Call.Status status;
    int duration;

    CallLog(Call.Dir dir, Address fromAddress, Address toAddress) {
        this.dir = dir;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
    }

    public String getCallId() {
        return callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        return status;
    }

    /** Seconds since the epoch at which the call was created. */
    public long getStartDate() {
        return startDate;
    }

    /** Seconds the call was connected for. */
    public int getDuration() {
        return duration;
    }

    public Address getFromAddress() {
        return fromAddress;
    }

    public Address getToAddress() {
        return toAddress;
    }
}
