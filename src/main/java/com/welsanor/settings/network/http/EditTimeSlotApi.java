package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import unnamed.MapUtils;
import unnamed.NetworkManager2;
import unnamed.Pair2;
import unnamed.TimeSlot2;

/**
 * Holds no state. Every call through the shared instance queues its own request.
 */
public final class EditTimeSlotApi {
    public static final EditTimeSlotApi instance;
    
    static {
        instance = new EditTimeSlotApi();
    }
    
    /**
     * Queues one EditTimeSlot request keyed by the slot's id. Unlike create, no slot_owner is
     * sent.
     */
    public final void editTimeSlot(final Context context, final TimeSlot2 timeSlot, final EditTimeSlotCallback editTimeSlotCallback) {
        try {
            final NetworkManager2 instance = NetworkManager2.getInstance(context);
            final SettingsRequest.SettingsAction editTimeSlot = SettingsRequest.SettingsAction.EditTimeSlot;
            Objects.requireNonNull(instance);
            // The id goes twice, as the "id" field and as "timeSlotId" in the separate map. Both
            // come from getId(), so they match. A null detail throws before anything is queued.
            final SettingsRequest settingsRequest = new SettingsRequest(instance, editTimeSlot, kotlin.collections.d.j(Pair2.of("id", timeSlot.getId()), Pair2.of("slot_name", timeSlot.getName()), Pair2.of("slot_desc", timeSlot.getDescription()), Pair2.of("detail", timeSlot.getDetail().toString())), MapUtils.mapOf(Pair2.of("timeSlotId", timeSlot.getId())), new EditTimeSlotSuccessListener(editTimeSlot, editTimeSlotCallback), new EditTimeSlotErrorListener(context, instance, editTimeSlot, editTimeSlotCallback));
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
        void onError(final boolean p0, final String p1);
        
        void onSuccess();
    }
}
