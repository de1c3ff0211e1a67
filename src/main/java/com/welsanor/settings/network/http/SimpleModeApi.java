/*
 * Sends one request that sets the mode to "simple" or "advanced". setSimpleMode and
 * setAdvancedMode check their arguments and delegate to setMode. setMode builds the parameter map,
 * wires SimpleModeResponseHandler and SimpleModeErrorHandler to the caller's callback and queues
 * the request. Both modes use the same SetSimpleMode action and differ only in the "mode" value
 * and whether a status id is sent.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class SimpleModeApi {
    public static final SimpleModeApi instance = new SimpleModeApi();

    public interface SimpleModeCallback {
        void onSuccess();

        void onError(boolean forbidden, String message);
    }

    /**
     * Public, but does no null checks itself; direct callers bypass the checks in the two wrappers
     * below.
     */
    public final void setMode(
            Context context,
            boolean isAdvancedMode,
            String statusId,
            SimpleModeCallback callback) {

        NetworkManager networkManager = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.SetSimpleMode;

        Map simpleModeParams;
        // Advanced mode sends only "mode", so statusId is ignored; simple mode also sends it, for
        // example setSimpleMode(ctx, "7", cb) sends mode=simple and number_status_id=7.
        if (isAdvancedMode) {
            simpleModeParams = MapsKt.mapOf(TuplesKt.to("mode", "advanced"));
        } else {
            simpleModeParams = MapsKt.mapOf(
                    TuplesKt.to("mode", "simple"),
                    TuplesKt.to("number_status_id", statusId)
            );
        }
        SimpleModeResponseHandler onResponseReceived = new SimpleModeResponseHandler(action, callback);
        SimpleModeErrorHandler onRequestFailed = new SimpleModeErrorHandler(context, networkManager, action, callback);

        // The map goes in the third slot with null in the fourth, as in the other set calls here.
        SettingsRequest request = new SettingsRequest(networkManager, action, simpleModeParams, null,
                onResponseReceived, onRequestFailed);
        networkManager.addToRequestQueue(request);
    }

    public final void setSimpleMode(
            Context context,
            String statusId,
            SimpleModeCallback callback) {
        // Context and statusId must be non-null here because simple mode sends statusId.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(statusId, "statusId");

        setMode(context, false, statusId, callback);
    }

    public final void setAdvancedMode(
            Context context,
            SimpleModeCallback callback) {
        // Only context is checked; the status id is not needed for advanced mode.
        Intrinsics.checkNotNullParameter(context, "context");

        // statusId is just a dummy value here; will not be used
        setMode(context, true, "", callback);
    }
}
