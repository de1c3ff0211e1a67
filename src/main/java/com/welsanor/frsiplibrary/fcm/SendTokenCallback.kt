/*
 * Receives the result of registering the push token with the backend and only logs it; the error
 * message is not used.
 */
package com.welsanor.frsiplibrary.fcm

import com.welsanor.frsiplibrary.network.DeviceRegistration

import unnamed.Logger2

class SendTokenCallback : DeviceRegistration.RegistrationCallback {
    override fun onSuccess() {
        Logger2.debug("Send to backend successful.")
    }

    override fun onError(message: String) {
        Logger2.debug("Send to backend failed.")
    }

}
