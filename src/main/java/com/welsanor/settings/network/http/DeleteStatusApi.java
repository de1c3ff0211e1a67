/*
 * Queues a request that deletes one call status by its id and reports through
 * DeleteStatusCallback. The id travels in the fourth SettingsRequest argument. The third argument,
 * which the create call fills with fields, stays null.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Objects;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class DeleteStatusApi {
    public static final DeleteStatusApi instance;
    
    static {
        instance = new DeleteStatusApi();
    }
    
    public final void deleteStatus(final Context context, final String statusId, final DeleteStatusCallback deleteStatusCallback) {
        final NetworkManager instance = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction deleteStatus = SettingsRequest.SettingsAction.DeleteStatus;
        // A null manager throws NullPointerException before the request is built.
        Objects.requireNonNull(instance);
        // The id goes under the key statusId, the same key EditStatusApi uses for the status it
        // changes.
        final SettingsRequest settingsRequest = new SettingsRequest(instance, deleteStatus, null, MapsKt.mapOf(TuplesKt.to("statusId", statusId)), new DeleteStatusSuccessListener(deleteStatus, deleteStatusCallback), new DeleteStatusErrorListener(context, instance, deleteStatus, deleteStatusCallback));
        instance.addToRequestQueue(settingsRequest);
    }
    
    public interface DeleteStatusCallback
    {
        void onError(final boolean isForbidden, final String message);
        
        void onSuccess();
    }
}
