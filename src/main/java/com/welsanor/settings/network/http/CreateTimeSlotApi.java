/*
 * Queues a request that creates a time slot owned by a number and reports the result later.
 * createTimeSlot sends the number id as slot_owner, together with the slot's name, description and
 * detail. It wraps them in a SettingsRequest for the CreateTimeSlot action and queues it on the
 * shared NetworkManager. Its success and error listeners both answer through the one
 * CreateTimeSlotCallback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import unnamed.NetworkManager;
import kotlin.TuplesKt;
import unnamed.TimeSlot2;

public final class CreateTimeSlotApi {
    public static final CreateTimeSlotApi instance;
    
    static {
        instance = new CreateTimeSlotApi();
    }
    
    public final void createTimeSlot(final Context context, final String numberId, final TimeSlot2 timeSlot, final CreateTimeSlotCallback createTimeSlotCallback) {
        try {
            final NetworkManager instance = NetworkManager.getInstance(context);
            final SettingsRequest.SettingsAction createTimeSlot = SettingsRequest.SettingsAction.CreateTimeSlot;
            // Throws NullPointerException when no manager comes back, so nothing is queued.
            Objects.requireNonNull(instance);
            // Detail is sent as its toString text, so a null detail throws before the request
            // exists.
            final SettingsRequest settingsRequest = new SettingsRequest(instance, createTimeSlot, kotlin.collections.MapsKt.mapOf(TuplesKt.to("slot_owner", numberId), TuplesKt.to("slot_name", timeSlot.getName()), TuplesKt.to("slot_desc", timeSlot.getDescription()), TuplesKt.to("detail", timeSlot.getDetail().toString())), null, new CreateTimeSlotSuccessListener(createTimeSlot, createTimeSlotCallback), new CreateTimeSlotErrorListener(context, instance, createTimeSlot, createTimeSlotCallback));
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
    
    public interface CreateTimeSlotCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
