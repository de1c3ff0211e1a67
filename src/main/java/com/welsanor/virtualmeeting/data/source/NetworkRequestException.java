/*
 * An exception carrying a message plus the request action it concerns, readable through getAction;
 * in the masked constructor, bit 2 drops the given action so the exception holds null.
 */
package com.welsanor.virtualmeeting.data.source;

import com.welsanor.virtualmeeting.network.VirtualMeetingRequestAction;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NetworkRequestException extends Throwable {

    private final VirtualMeetingRequestAction action;

    public final VirtualMeetingRequestAction getAction() {
        return this.action;
    }

    public NetworkRequestException(String msg, VirtualMeetingRequestAction action) {
        super(msg);
        this.action = action;
    }

    public NetworkRequestException(String msg, VirtualMeetingRequestAction action, int mask, DefaultConstructorMarker marker) {
        this(msg, (mask & 2) != 0 ? null : action);
    }
}
