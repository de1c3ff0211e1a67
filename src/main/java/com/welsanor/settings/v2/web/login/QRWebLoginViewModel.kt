/*
 * Runs a two-step web login from scanned QR text. webLogin stores the text and asks WebLoginApi
 * for a login token, and on success loginWithToken sends that token with the stored text for
 * approval. Results go out through two LiveData fields: loginSuccess becomes true only after
 * approval, while a failure at either step sets it false, puts a fixed message in xErrorMessage
 * and logs the detailed message.
 */
package com.welsanor.settings.v2.web.login

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.Logger2

/**
 * The layer between the [WebLoginApi] & the UI([QrScannerActivity])
 */
class QRWebLoginViewModel(context: Application) : ViewModel() {

    private val application = context
    val loginManager: WebLoginApi = WebLoginApi(application)
    val loginSuccess = MutableLiveData<Boolean>(false)
    /**
     * Empty means no error. Assigning the same message again still notifies observers, so each
     * failure reopens the activity's dialog.
     */
    val xErrorMessage = MutableLiveData<String>("")
    /**
     * Holds the most recent scan, which loginWithToken reads when the token arrives.
     */
    private var qrData: String? = null

    fun webLogin(data: String) {
        qrData = data
        viewModelScope.launch {
            loginManager.requestLoginToken(object : WebLoginApi.WebLoginCallback {
                override fun onSuccess(data: JSONObject) {
                    loginWithToken(data)
                }

                override fun onFailure(message: String) {
                    // Setting the error message makes the activity show its dialog when the token
                    // request fails.
                    loginSuccess.value = false
                    xErrorMessage.value = "Web Login Failed"
                    Logger2.error(message)
                }
            })
        }
    }

    private fun loginWithToken(data: JSONObject) {
        // optString returns an empty string when "token" is missing, so a reply without a token
        // still reaches approval instead of failing here.
        loginManager.approveWebLogin(data.optString("token"), qrData!!, object : WebLoginApi.WebLoginCallback {
            override fun onSuccess(data: JSONObject) {
                // Assigning value must happen on the main thread, so these callbacks are expected
                // there.
                loginSuccess.value = true
            }

            override fun onFailure(message: String) {
                loginSuccess.value = false
                xErrorMessage.value = "Web Login Failed"
                Logger2.error(message)
            }
        })
    }

}
