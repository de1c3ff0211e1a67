/*
 * Queues a request that deletes one time slot by its id and reports through
 * DeleteTimeSlotCallback. The id travels in the fourth SettingsRequest argument. The third
 * argument, which the create call fills with slot fields, stays null.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class DeleteTimeSlotApi {
    public static final DeleteTimeSlotApi instance;
    
    static {
        instance = new DeleteTimeSlotApi();
    }
    
    public final void deleteTimeSlot(final Context context, final String timeSlotId, final DeleteTimeSlotCallback deleteTimeSlotCallback) {
        final NetworkManager instance = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction deleteTimeSlot = SettingsRequest.SettingsAction.DeleteTimeSlot;
        // A null manager throws NullPointerException before the request is built.
        Objects.requireNonNull(instance);
        // The id goes under the key timeSlotId, the same key EditTimeSlotApi uses for the slot it
        // changes.
        final SettingsRequest settingsRequest = new SettingsRequest(instance, deleteTimeSlot, null, MapsKt.mapOf(TuplesKt.to("timeSlotId", timeSlotId)), new DeleteTimeSlotSuccessListener(deleteTimeSlot, deleteTimeSlotCallback), new DeleteTimeSlotErrorListener(context, instance, deleteTimeSlot, deleteTimeSlotCallback));
        instance.addToRequestQueue(settingsRequest);
    }
    
    public interface DeleteTimeSlotCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
