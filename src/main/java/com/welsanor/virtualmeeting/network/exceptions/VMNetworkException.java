/*
 * Turns a Volley network response into an exception that carries a message and a map of errors by
 * field. The Companion's fromResponse decodes the body as UTF-8 JSON and reads its "errors"
 * object. It stores each key with its string value and picks one of those values as the message,
 * falling back to the supplied function when none fits. fromResponse$default passes a null
 * fallback when bit 2 of its mask is set. Callers read the results back through getMessage and
 * getError.
 */
package com.welsanor.virtualmeeting.network.exceptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

import unnamed.Logger2;
import com.android.volley.NetworkResponse;

public final class VMNetworkException extends Exception {
    /**
     * Null when the body had no "errors" object; empty when that object had no keys.
     */
    private final Map<String, String> error;

    public VMNetworkException(String message, Map<String,String> error) {
        super(message);

        this.error = error;
    }

    public final Map<String, String> getError() {
        return error;
    }

    public static final class Companion {
        public static VMNetworkException fromResponse$default(Companion companion, NetworkResponse response, Function0 fallback, int mask, Object marker) {
            return companion.fromResponse(response, (mask & 2) != 0 ? null : fallback);
        }

        public final VMNetworkException fromResponse(NetworkResponse response, Function0<String> fallback) {
            // A null response yields text that is not JSON, so parsing below fails and the
            // fallback message is used.
            String error = response != null ? new String(response.data, Charsets.UTF_8) : "Unknown error";

            JSONObject responseObj = null;

            try {
                responseObj = new JSONObject(error);
            } catch (Exception ignored) { }

            JSONObject errorObj = responseObj != null ? responseObj.optJSONObject("errors") : null;
            Iterator errorKeys = errorObj != null ? errorObj.keys() : null;

            if (!(errorKeys instanceof Iterator)) {
                errorKeys = null;
            }

            // Reached when the body is not JSON or has no "errors" object; the exception then has
            // no error map at all.
            if (errorKeys == null) {
                return new VMNetworkException(fallback != null ? fallback.invoke() : null, null);
            }

            Map<String, String> errors = new HashMap<>();
            String errorMsg = null;
            while (errorKeys.hasNext()) {
                String key = (String) errorKeys.next();
                String msg = errorObj.optString(key);

                errors.put(key, msg);

                // The message ends up as the last non-empty value in key order: for
                // {"errors":{"email":"taken","name":""}} it is "taken".
                if (msg != null && msg.length() != 0) {
                    errorMsg = msg;
                }

                Logger2.log("VMNetworkException key:" + key + ", msg:" + msg);
            }

            // Covers an errors object that is empty or whose values are all empty; the map built
            // above is still kept.
            if (errorMsg == null) {
                errorMsg = fallback != null? fallback.invoke() : null;
            }

            return new VMNetworkException(errorMsg, errors);
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

}
