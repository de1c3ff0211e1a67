/*
 * Reads the JSON reply to a delete-status request after the base response handling has run. It
 * maps the success flag to DeleteStatusCallback.onSuccess, or to onError with forbidden false and
 * a fixed message. With a null callback the result is dropped.
 */
package com.welsanor.settings.network.http;

import org.json.JSONObject;

public final class DeleteStatusSuccessListener extends SettingsRequest.ActionResponseListener
{
    public final DeleteStatusApi.DeleteStatusCallback callback;
    
    public DeleteStatusSuccessListener(final SettingsRequest.SettingsAction settingsAction, final DeleteStatusApi.DeleteStatusCallback callback) {
        super(settingsAction);
        this.callback = callback;
    }
    
    @Override
    public void onResponse(final JSONObject jsonObject) {
        try {
            super.onResponse(jsonObject);
            // A missing or non-boolean success key makes getBoolean throw JSONException, which
            // escapes unchecked instead of reaching onError.
            if (jsonObject.getBoolean("success")) {
                final DeleteStatusApi.DeleteStatusCallback callback = this.callback;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
            else {
                final DeleteStatusApi.DeleteStatusCallback callback2 = this.callback;
                if (callback2 != null) {
                    callback2.onError(false, "success != true");
                }
            }
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    
    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
