/*
 * Static helpers check for Google Play services and manage the Firebase Cloud Messaging token.
 * fetchPushToken asks FirebaseMessaging for the token. On success it turns auto-init back on, can
 * register the token with the backend through DeviceRegistration, and then passes it to the
 * caller. resetPushToken chains two steps: first it turns off auto-init and deletes the token,
 * then ReenableFcmCallback fetches a new one and sends it to the backend. All results come back
 * later through Task completion listeners, not as return values.
 */
package com.welsanor.frsiplibrary.fcm

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.welsanor.frsiplibrary.network.DeviceRegistration
import com.welsanor.frsiplibrary.profile.Profile
import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import unnamed.Logger2
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class FirebaseHelper {

    /**
     * Gets the result of fetchPushToken; onTokenReceived only ever gets a non-empty token.
     */
    interface TokenResultCallback {
        fun onTokenReceived(token: String)
        fun onFailure()
    }

    /**
     * Reports whether deleting the FCM token finished successfully; ReenableFcmCallback uses it to
     * chain a fresh token fetch.
     */
    interface DisableFcmCallback {
        fun onSuccess()
        fun onFailure()
    }

    companion object {

        @JvmStatic
        fun isPlayServicesAvailable(context: Context): Boolean {
            val api = GoogleApiAvailability.getInstance()
            // Any result other than SUCCESS makes this method return false; the package lookup
            // below only logs details.
            val resultCode = api.isGooglePlayServicesAvailable(context, 1000000)

            if (resultCode != ConnectionResult.SUCCESS) {
                Logger2.warn("This device is not supported.")
                try {
                    // Looks up the Play services package only to log its version code; if the
                    // package is missing, the error is logged and the method still returns false.
                    val pInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
                    val versionCode = pInfo.versionCode
                    Logger2.debug("GP service apk version is $versionCode")
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger2.debug("No GP service found")
                    e.printStackTrace()
                }

                return false
            }

            return true
        }

        @JvmStatic
        fun disableFcm() {
            disableFcmWithCallback()
        }

        /**
         * Turns off auto-init before deleting the token. A null callback means nobody is told the
         * outcome, which is how disableFcm uses it.
         */
        fun disableFcmWithCallback(callback: DisableFcmCallback? = null) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false)
            Logger2.debug("FCM disabled")

            // delete instance id
            CoroutineScope(Dispatchers.Main + Job()).launch {
                try {
                    val taskResult = FirebaseMessaging.getInstance().deleteToken()
                    // The outcome arrives later through this Task listener, not when launch
                    // returns.
                    taskResult.addOnCompleteListener {
                        if (it.isSuccessful) {
                            Logger2.debug("InstanceId deleted")
                            callback?.onSuccess()
                        } else {
                            Logger2.debug("failed disabling FCM")
                            callback?.onFailure()
                        }
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    Logger2.debug("failed disabling FCM")
                    callback?.onFailure()
                }
            }
        }

        @JvmStatic
        fun enableFcm() {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
            Logger2.debug("FCM enabled")
        }


        @JvmStatic
        fun fetchPushToken(context: Context, sendToBackend: Boolean,
                           callback: TokenResultCallback?) {

            Logger2.debug("fetching FCM token; send to backend = $sendToBackend")
            // A failed, null or empty result calls onFailure and leaves the FCM settings as they
            // are.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful() || task.getResult() == null
                                || TextUtils.isEmpty(task.getResult() as String?)) {
                            Logger2.debug("fetching failed. " + task.getException())
                            callback?.onFailure()
                        } else {
                            Logger2.debug("fetching successful")
                            // The result is non-null and non-empty here because of the check
                            // above.
                            val token = task.getResult() as String? ?: ""

                            // Turns auto-init back on, since a reset through
                            // disableFcmWithCallback may have turned it off.
                            enableFcm()

                            Logger2.debug("token fetched")
                            // Backend registration runs on its own; SendTokenCallback only logs
                            // its result, and it does not change the callback below.
                            if (sendToBackend) {
                                sendTokenToServer(context, token)
                            }
                            callback?.onTokenReceived(token)
                        }
                    }
        }

        @JvmStatic
        fun isFcmSupported(context: Context): Boolean {
            return isPlayServicesAvailable(context)
        }

        @JvmStatic
        fun resetPushToken(context: Context, fetchPushTokenResult: TokenResultCallback) {
            disableFcmWithCallback(ReenableFcmCallback(context, fetchPushTokenResult))
        }

        fun sendTokenToServer(context: Context, token: String) {
            Logger2.debug("sending token to server.")
            // Registers the token under the username read from Profile; SendTokenCallback only
            // logs the result.
            DeviceRegistration.registerDeviceInternal(context,
                    Profile.getUsername(context), "", token, true, true,
                    SendTokenCallback())
        }
    }
}
