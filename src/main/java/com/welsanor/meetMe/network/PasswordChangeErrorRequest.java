/*
 * Error listener for password change requests; onErrorResponse hands each error to the inherited
 * auto sign-out handling, which was built with the action name and a sign-out broadcast runnable.
 */
package com.welsanor.meetMe.network;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;

public final class PasswordChangeErrorRequest extends ConferenceRequest.AutoSignOutRequest {

    public PasswordChangeErrorRequest(Context context,
                               NetworkManager networkManager,
                               ConferenceRequest.ConferenceAction conferenceAction,
                               ConferencePasswordManager.PasswordChangeCallback callback) {
        super(context, networkManager, conferenceAction);
    }

    @Override
    public void onErrorResponse(@NonNull VolleyError error) {
        super.onErrorResponse(error);
    }
}
