/*
 * Builds Volley JSON requests against the app's server and turns their callbacks into coroutine
 * results. The constructor resolves relative action URLs against the server URL and stores the
 * parameter map. enqueue hands the request to the session's queue, and getHeaders attaches content
 * type, user agent, app token and a timestamp in seconds. On the listener side,
 * ErrorLoggingListener logs failures, CoroutineResponseListener resumes a Continuation with a
 * parsed value or a failure, and JsonResponseAdapter supplies the parsing as a function.
 */
package com.welsanor.virtualmeeting.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException;

import java.util.HashMap;
import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import unnamed.AppUtils;
import kotlin.text.StringsKt;

public class VirtualMeetingBaseRequest extends FrsipRequest {
    public static final Companion Companion = new Companion(null);

    public static final String getServerUrl(Context context) {
        return FrsipRequest.getBaseUrl(context);
    }

    public VirtualMeetingBaseRequest(NetworkManager queue, int method, String url, Map<String, String> map, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The URL is resolved before the superclass constructor runs, so the null check on url
        // below comes after url has already been used.
        super(queue, method, Companion.resolveUrl(Companion, queue.getContext(), url), null, listener, errorListener);
        Intrinsics.checkNotNullParameter(url, "url");
        params = map;
    }

    public final void enqueue() {
        // Hands this request to the session's queue; nothing is sent before this call.
        session.addToRequestQueue(this);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Content-Type", "application/x-www-form-urlencoded");
        Logger2.debug("Header: Content-Type = application/x-www-form-urlencoded");
        String userAgent = NetworkManager.getUserAgent(context);
        hashMap.put("User-Agent", userAgent);
        Logger2.debug("User-Agent: " + userAgent);
        String mobile = session.getToken();
        hashMap.put("X-frSIP-App-Token", mobile);
        Logger2.debug("Header: X-frSIP-Mobile = [hidden]");
        // Whole seconds by integer division, for example 12345678 ms gives "12345", with the
        // milliseconds dropped.
        String time = "" + (AppUtils.getCurrentTimeMillis() / 1000);
        hashMap.put("X-Client-Timestamp", time);
        Logger2.debug("Header: X-Client-Timestamp = " + time);
        return hashMap;
    }

    public VirtualMeetingBaseRequest(NetworkManager queue, int method, String url, Map<String, String> map, ErrorLoggingListener listener) {
        // The same listener object serves as both success and error callback, which is why
        // ErrorLoggingListener implements both Volley interfaces.
        this(queue, method, url, map, listener, listener);
    }

    // Resumes the suspended caller with the parsed response or with the failure
    public static abstract class CoroutineResponseListener<T> extends ErrorLoggingListener {
        public final Continuation<T> continuation;

        public abstract T parseResponse(JSONObject jSONObject) throws Throwable;

        public CoroutineResponseListener(Continuation<? super T> continuation) {
            Intrinsics.checkNotNullParameter(continuation, "con");
            // Stored unchecked as Continuation<T> so that resumeWith can receive the parsed value
            // of type T.
            this.continuation = (Continuation<T>) continuation;
        }

        @Override
        public final void onErrorResponse(VolleyError e) {
            // Logs the failure first, then resumes the caller exceptionally with whatever
            // toException builds from the Volley error.
            super.onErrorResponse(e);
            Continuation<T> continuation = this.continuation;
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(ResultKt.createFailure(toException(e)));
        }

        public Throwable toException(VolleyError e) {
            VMNetworkException.Companion companion = VMNetworkException.Companion;
            // A null error yields a null response; mask 2 leaves the second argument of
            // fromResponse at its default.
            NetworkResponse networkResponse = e != null ? e.networkResponse : null;
            return VMNetworkException.Companion.fromResponse$default(companion, networkResponse, null, 2, null);
        }

        @Override
        public final void onResponse(JSONObject response) {
            try {
                Continuation<T> continuation = this.continuation;
                Result.Companion companion = Result.Companion;
                // The result of parseResponse goes straight to resumeWith as a successful value;
                // if parsing throws, the catch below resumes the caller with a failure instead.
                continuation.resumeWith(parseResponse(response));
            } catch (Throwable e) {
                Continuation<T> continuation2 = this.continuation;
                Result.Companion companion2 = Result.Companion;
                continuation2.resumeWith(ResultKt.createFailure(e));
            }
        }
    }

    public static abstract class ErrorLoggingListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse networkResponse = error.networkResponse;
            // The status code prints as null when the error carries no network response.
            Logger2.error("VirtualMeetingResponse onErrorResponse status code:" + (networkResponse != null ? Integer.valueOf(networkResponse.statusCode) : null) + ", localizedMessage:" + error.getLocalizedMessage());
        }
    }

    public static class JsonResponseAdapter<T> extends CoroutineResponseListener<T> {
        public final Function1<JSONObject, T> listener;

        public JsonResponseAdapter(Continuation<? super T> completion, Function1<? super JSONObject, ? extends T> listener) {
            super(completion);
            Intrinsics.checkNotNullParameter(completion, "con");
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.listener = (Function1<JSONObject, T>) listener;
        }

        @Override
        public T parseResponse(JSONObject response) {
            // Delegates parsing to the supplied function, so any exception it throws reaches the
            // catch in onResponse and fails the coroutine.
            return this.listener.invoke(response);
        }
    }

    public static abstract class ContinuationHelper<T> extends ErrorLoggingListener {
        public static final Continuation getContinuation(ContinuationHelper helper) {
            throw null;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public static final String resolveUrl(Companion companion, Context context, String actionUrl) {
            return companion.buildUrl(context, actionUrl);
        }

        // Relative action URLs are prefixed with the server URL
        public final String buildUrl(Context context, String actionUrl) {
            // Case-sensitive prefix test, with false meaning no ignoreCase: "meetings/list" gets
            // the server URL prepended with no separator added, while any value starting with
            // "http" is returned unchanged.
            if (!StringsKt.startsWith(actionUrl, "http", false)) {
                return VirtualMeetingBaseRequest.getServerUrl(context) + actionUrl;
            }
            return actionUrl;
        }
    }
}
