/*
 * Backs the forgot-password screen. It holds the server host, username and email the user typed,
 * checks them, and POSTs them to a reset script on that host through the shared request queue.
 * Replies come back through ForgotPasswordResponseHandler and the Volley error listener and land
 * in LiveData that the screen observes. Field problems go to per-field error LiveData, and
 * anything unrecognised is shown as a toast. After a successful request a 61-second countdown
 * runs, and timerFinished reports when it has ended.
 */
package org.linphone.setup

import android.app.Application
import android.os.CountDownTimer
import android.util.Patterns
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.Request
import com.android.volley.Response
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.messaging.common.Messaging
import welsanor.com.root.R
import kotlinx.coroutines.launch
import unnamed.FrsipJsonRequest
import unnamed.Logger2
import unnamed.NetworkManager

class RootForgotPasswordViewModel(context: Application) :
    ViewModel() {
    val application: Application = context

    var serverHost: String = ""
    var username: String = ""
    var email: String = ""

    val serverError = MutableLiveData<String>()
    val usernameError = MutableLiveData<String>()
    val emailError = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>().apply {
        value = false
    }
    val successMessage = MutableLiveData<String>()
    val countdown = MutableLiveData<Long>()

    var timerFinished = false
        private set

    /**
     * Ticks every 1000 ms and publishes the remaining milliseconds, starting just under 61000 and
     * ending with 0 from onFinish.
     */
    private val timer: CountDownTimer = object : CountDownTimer(61000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            countdown.value = millisUntilFinished
        }

        override fun onFinish() {
            countdown.value = 0
            timerFinished = true
        }
    }


    override fun onCleared() {
        super.onCleared()
        timer.cancel()
        // CountDownTimer.cancel does not call onFinish, so it is called by hand to leave countdown
        // at 0 and timerFinished true.
        timer.onFinish()
    }


    /**
     * viewModelScope runs on the main dispatcher, so the LiveData value assignments here and in
     * both callbacks are allowed. validateInputs is not called here, so callers check first.
     */
    fun requestForgotPassword() {
        viewModelScope.launch {
            loading.value = true
            Logger2.log("** Call Forgot Password API **")

            val params: MutableMap<String, String> = HashMap()
            // Both values are trimmed before sending, while validateInputs checks the untrimmed
            // text.
            params["username"] = username.trim()
            params["email"] = email.trim()


            val url = " https://" + serverHost.trim() + "/tools/resetAclPassword.php"
            Logger2.log("url : $url")

            // The !! turns a null instance into a NullPointerException inside the coroutine.
            val frsipRequest = NetworkManager.getInstance(application)!!
            frsipRequest.addToRequestQueue(
                FrsipJsonRequest(
                    frsipRequest,
                    Request.Method.POST,
                    url,
                    params,
                    ForgotPasswordResponseHandler(this@RootForgotPasswordViewModel, FrsipRequest.FrsipAction.ForgotPassword),
                    Response.ErrorListener { error ->
                        loading.value = false
                        Logger2.logError("Volley Error : %s", error.message)
                        // A Volley error with no message only clears loading, and nothing else is
                        // shown to the user.
                        error.message?.let {
                            handleError(it)
                        }
                    }
                )
            )
            Messaging.getInstance().setRequestQueue(frsipRequest)
        }
    }

    fun restartTimer() {
        // The flag is reset before start, so it stays false until the next onFinish.
        timerFinished = false
        timer.start()
    }

    /**
     * Checks run in order (host, username, email, email format) and stop at the first failure, so
     * at most one error LiveData is set per call. For example, a host of "ab" passes isEmpty but
     * fails the trimmed length check. Earlier error values are never cleared here.
     */
    fun validateInputs(): Boolean {
        if (serverHost.isEmpty()) {
            serverError.value = application.getString(R.string.err_field_required)
            return false
        }
        if (serverHost.trim().length < 3) {
            serverError.value = application.getString(R.string.err_field_required)
            return false
        }
        if (username.isEmpty()) {
            usernameError.value = application.getString(R.string.err_field_required)
            return false
        }
        if (email.isEmpty()) {
            emailError.value = application.getString(R.string.err_field_required)
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.value = application.getString(R.string.invalid_email)
            return false
        }
        return true
    }

    /**
     * Matches are case-insensitive substrings of the server or Volley text. The two account
     * messages mark both username and email, UnknownHostException marks the server field, and any
     * other text is toasted as received.
     */
    fun handleError(errorMessage: String) {
        if (errorMessage.contains("invalid user ID and E-mail address", true)) {
            usernameError.value = application.getString(R.string.err_invalid_uid_email)
            emailError.value = application.getString(R.string.err_invalid_uid_email)
        }
        else if (errorMessage.contains("User does not enter the E-mail address, please contact the administrator!", true)) {
            emailError.value = application.getString(R.string.err_invalid_uid_email)
            usernameError.value = application.getString(R.string.err_invalid_uid_email)
        }
        else if (errorMessage.contains("UnknownHostException", true)) {
            serverError.value = application.getString(R.string.err_invalid_server)
        } else {
            Toast.makeText(application, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    companion object
}
