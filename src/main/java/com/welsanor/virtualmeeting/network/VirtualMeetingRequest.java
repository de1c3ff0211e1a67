package com.welsanor.virtualmeeting.network;

import java.util.Map;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkManager;

/**
 * Builds a request whose JSON reply is mapped by listener and delivered to the suspended caller
 * through a JsonResponseAdapter.
 */
public final class VirtualMeetingRequest<T> extends com.welsanor.virtualmeeting.network.VirtualMeetingBaseRequest {
    public VirtualMeetingRequest(NetworkManager queue, VirtualMeetingRequestAction action, Continuation continuation, Map map, boolean sendNow, Function1 listener, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Mask bit 8 makes the parameter map null and bit 16 sets sendNow to true, so by default the
        // request is queued as soon as it is built.
        this(queue, action, continuation, (mask & 8) != 0 ? null : map, (mask & 16) != 0 ? true : sendNow, listener);
    }

    public VirtualMeetingRequest(NetworkManager queue, int method, String actionUrl, Continuation<? super T> continuation, Map<String, String> map, boolean sendNow, Function1<? super JSONObject, ? extends T> listener) {
        super(queue, method, actionUrl, map, new com.welsanor.virtualmeeting.network.VirtualMeetingBaseRequest.JsonResponseAdapter(continuation, listener));
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(actionUrl, "actionUrl");
        Intrinsics.checkNotNullParameter(continuation, "con");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Requests are sent right away unless the caller opts out
        if (sendNow) {
            // Queued before the constructor returns; with sendNow false nothing is sent until enqueue()
            // is called.
            enqueue();
        }
    }

    public VirtualMeetingRequest(NetworkManager queue, int method, String actionUrl, Continuation continuation, Map map, boolean sendNow, Function1 listener, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Same defaults as the action-based form, one bit higher: 16 clears the map, 32 enqueues.
        this(queue, method, actionUrl, continuation, (mask & 16) != 0 ? null : map, (mask & 32) != 0 ? true : sendNow, listener);
    }

    public VirtualMeetingRequest(NetworkManager queue, VirtualMeetingRequestAction action, Continuation<? super T> continuation, Map<String, String> map, boolean sendNow, Function1<? super JSONObject, ? extends T> listener) {
        // Both the HTTP method and the URL come from the action.
        this(queue, action.getMethod(), action.getActionUrl(), continuation, map, sendNow, listener);
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(continuation, "con");
        Intrinsics.checkNotNullParameter(listener, "listener");
    }
}
