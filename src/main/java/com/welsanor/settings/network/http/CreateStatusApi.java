/*
 * Queues a request that creates a call status for a number and reports the outcome later.
 * createStatus builds a string map from the number id and the status's name, description, step and
 * busy step. It wraps that map in a SettingsRequest for the CreateStatus action and hands it to
 * the shared NetworkManager queue. The success and error listeners built here both report back
 * through the one CreateStatusCallback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import unnamed.CallStatus;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class CreateStatusApi {
    public static final CreateStatusApi instance;
    
    static {
        instance = new CreateStatusApi();
    }
    
    public final void createStatus(final Context context, final String numberId, final CallStatus callStatus, final CreateStatusCallback createStatusCallback) {
        try {
            final NetworkManager instance = NetworkManager.getInstance(context);
            final SettingsRequest.SettingsAction createStatus = SettingsRequest.SettingsAction.CreateStatus;
            // A null manager throws NullPointerException here, before any request is built or
            // queued.
            Objects.requireNonNull(instance);
            // Step and busy step go out as their toString text, so a null value for either throws
            // before queueing.
            final SettingsRequest settingsRequest = new SettingsRequest(instance, createStatus, kotlin.collections.MapsKt.mapOf(TuplesKt.to("number_id", numberId), TuplesKt.to("status_name", callStatus.getName()), TuplesKt.to("status_desc", callStatus.getDescription()), TuplesKt.to("step", callStatus.getStep().toString()), TuplesKt.to("busystep", callStatus.getBusyStep().toString())), null, new CreateStatusSuccessListener(createStatus, createStatusCallback), new CreateStatusErrorListener(context, instance, createStatus, createStatusCallback));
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
    
    public interface CreateStatusCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
