/*
 * Queues a request that updates an existing time slot and reports through EditTimeSlotCallback.
 * editTimeSlot sends the slot's id, name, description and detail as fields in the third
 * SettingsRequest argument. It also sends the id again under timeSlotId in the fourth argument, so
 * the id appears in both maps. The success and error listeners both answer through the one
 * callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;
import unnamed.TimeSlot2;

public final class EditTimeSlotApi {
    public static final EditTimeSlotApi instance;
    
    static {
        instance = new EditTimeSlotApi();
    }
    
    public final void editTimeSlot(final Context context, final TimeSlot2 timeSlot, final EditTimeSlotCallback editTimeSlotCallback) {
        try {
            final NetworkManager instance = NetworkManager.getInstance(context);
            final SettingsRequest.SettingsAction editTimeSlot = SettingsRequest.SettingsAction.EditTimeSlot;
            // A null manager throws NullPointerException here, so nothing is queued.
            Objects.requireNonNull(instance);
            // Detail is sent as its toString text, so a null detail throws before the request is
            // created.
            final SettingsRequest settingsRequest = new SettingsRequest(instance, editTimeSlot, kotlin.collections.MapsKt.mapOf(TuplesKt.to("id", timeSlot.getId()), TuplesKt.to("slot_name", timeSlot.getName()), TuplesKt.to("slot_desc", timeSlot.getDescription()), TuplesKt.to("detail", timeSlot.getDetail().toString())), MapsKt.mapOf(TuplesKt.to("timeSlotId", timeSlot.getId())), new EditTimeSlotSuccessListener(editTimeSlot, editTimeSlotCallback), new EditTimeSlotErrorListener(context, instance, editTimeSlot, editTimeSlotCallback));
            instance.addToRequestQueue(settingsRequest);
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    
    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
    
    public interface EditTimeSlotCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
