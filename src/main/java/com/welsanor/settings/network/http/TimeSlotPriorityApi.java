/*
 * Sends a new priority order for time slots in one request. toJsonArray turns each TimeSlot2 into
 * a JSON object, and the array is serialized to a string under the single parameter "matching".
 * The request is queued with TimeSlotPriorityResponseHandler and TimeSlotPriorityErrorHandler,
 * which report to the caller's callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;
import unnamed.TimeSlot2;

public final class TimeSlotPriorityApi {
    public static final TimeSlotPriorityApi instance = new TimeSlotPriorityApi();

    public interface TimeSlotPriorityCallback {
        void onSuccess();

        void onError(boolean forbidden, String message);
    }

    /**
     * Keeps list order with one object per slot; an empty list yields an empty array, which
     * serializes as "[]".
     */
    public final JSONArray toJsonArray(List<? extends TimeSlot2> timeSlots) {
        try {
            JSONArray array = new JSONArray();
            for ( TimeSlot2 timeSlot : timeSlots){
                JSONObject timeSlotJson = new JSONObject();
                timeSlotJson.put("time_slot_id", timeSlot.getId());
                timeSlotJson.put("time_slot_priority", timeSlot.getPriority());
                // Reads the id through the slot's status; a null status throws
                // NullPointerException, which the catch passes on unchanged.
                timeSlotJson.put("number_status_id", timeSlot.getStatus().getId());
                array.put(timeSlotJson);
            }
            return array;
        } catch (Throwable undeclaredThrowable) {
            throw rethrow(undeclaredThrowable);
        }
    }

    public final void setTimeSlotPriority(
            Context context,
            List<? extends TimeSlot2> timeSlots,
            TimeSlotPriorityCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null list throws here; a null callback is allowed and later ignored by the handlers.
        Intrinsics.checkNotNullParameter(timeSlots, "timeSlots");

        NetworkManager networkManager = NetworkManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.SetTimeSlotPriority;

        // Two slots give a string shaped like
        // [{"time_slot_id":…,"time_slot_priority":…,"number_status_id":…},{…}], all sent under the
        // one key.
        Map timeSlotPriorityParams = MapsKt.mapOf(TuplesKt.to("matching", toJsonArray(timeSlots).toString()));
        TimeSlotPriorityResponseHandler onResponseReceived = new TimeSlotPriorityResponseHandler(action, callback);
        TimeSlotPriorityErrorHandler onRequestFailed = new TimeSlotPriorityErrorHandler(context, networkManager, action, callback);

        // The map goes in the third slot with null in the fourth, as in the other set calls.
        SettingsRequest request = new SettingsRequest(networkManager, action, timeSlotPriorityParams, null,
                onResponseReceived, onRequestFailed);
        networkManager.addToRequestQueue(request);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original object, so no wrapping occurs.
        throw (T) thrown;
    }
}
