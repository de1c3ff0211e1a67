/*
 * Links token deletion to a new fetch: after a successful delete it fetches a new token and sends
 * it to the backend, and otherwise it passes on the failure.
 */
package com.welsanor.frsiplibrary.fcm

import android.content.Context

class ReenableFcmCallback(private val context: Context,
                          private val callback: FirebaseHelper.TokenResultCallback)
    : FirebaseHelper.DisableFcmCallback {

    override fun onSuccess() {
        FirebaseHelper.fetchPushToken(context, true, callback)
    }

    override fun onFailure() {
        callback.onFailure()
    }
}
