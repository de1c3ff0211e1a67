/*
 * Queues a request that updates an existing call status and reports through EditStatusCallback.
 * editStatus sends the status's id, name, description, step and busy step as fields in the third
 * SettingsRequest argument. It also sends the id again under statusId in the fourth argument, so
 * the id appears in both maps. The success and error listeners both answer through the same
 * callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import unnamed.CallStatus;
import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class EditStatusApi {
    public static final EditStatusApi instance;
    
    static {
        instance = new EditStatusApi();
    }
    
    public final void editStatus(final Context context, final CallStatus callStatus, final EditStatusCallback editStatusCallback) {
        try {
            final NetworkManager instance = NetworkManager.getInstance(context);
            final SettingsRequest.SettingsAction editStatus = SettingsRequest.SettingsAction.EditStatus;
            // A null manager throws NullPointerException here, before the request is created.
            Objects.requireNonNull(instance);
            // getStep and getBusyStep are converted with toString, so if either is null the call
            // throws and no request is queued.
            final SettingsRequest settingsRequest = new SettingsRequest(instance, editStatus, kotlin.collections.MapsKt.mapOf(TuplesKt.to("id", callStatus.getId()), TuplesKt.to("status_name", callStatus.getName()), TuplesKt.to("status_desc", callStatus.getDescription()), TuplesKt.to("step", callStatus.getStep().toString()), TuplesKt.to("busystep", callStatus.getBusyStep().toString())), MapsKt.mapOf(TuplesKt.to("statusId", callStatus.getId())), new EditStatusSuccessListener(editStatus, editStatusCallback), new EditStatusErrorListener(context, instance, editStatus, editStatusCallback));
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
    
    public interface EditStatusCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
