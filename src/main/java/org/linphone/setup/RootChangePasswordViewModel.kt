/*
 * Backs a change-password screen: the UI writes the three password fields, validateInputs checks
 * them locally and posts per-field errors, and changePassword sends the change through
 * AccountService. Results come back as LiveData for loading, success and each field's error
 * message. changePassword does not call validateInputs itself, so a caller wanting local checks
 * runs validateInputs first. Server-side field errors are routed into the same error LiveData by
 * applyServerErrors.
 */
package org.linphone.setup

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.LiveData
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.frsiplibrary.profile.DatabaseHandler
import com.welsanor.frsiplibrary.profile.Profile
import welsanor.com.root.R
import org.json.JSONException
import org.json.JSONObject
import unnamed.AccountService
import androidx.lifecycle.AndroidViewModel
import unnamed.Logger2
import unnamed.NetworkManager
import androidx.lifecycle.MutableLiveData

class RootChangePasswordViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    /**
     * Only stored and returned by setEnabled and isEnabled; nothing else in this class reads it.
     */
    private var enabled = false
    var currentPassword = ""
    var newPassword = ""
    var verifyPassword = ""

    /**
     * Mutable backing values stay private; the UI observes them through the read-only getters
     * below. setValue must run on the main thread.
     */
    private val _isLoading by lazy { MutableLiveData<Boolean>(false) }
    private val _isSuccess by lazy { MutableLiveData<Boolean>(false) }
    private val _currentPasswordValidationErr by lazy { MutableLiveData<String>() }
    private val _newPasswordValidationErr by lazy { MutableLiveData<String>() }
    private val _verifyPasswordValidationErr by lazy { MutableLiveData<String>() }

    val currentPasswordErr: LiveData<String> get() = _currentPasswordValidationErr
    val newPasswordErr: LiveData<String> get() = _newPasswordValidationErr
    val verifyPasswordErr: LiveData<String> get() = _verifyPasswordValidationErr
    val isLoading: LiveData<Boolean> get() = _isLoading
    val isSuccess: LiveData<Boolean> get() = _isSuccess

    /**
     * getJSONObject throws JSONException when "errors" is absent, which changePassword catches.
     * optString yields "" for a missing key, so that field's error is left unchanged. The server's
     * "password" message goes to the new-password field; the verify field is never set from here.
     */
    fun applyServerErrors(response: JSONObject) {
        val currentPasswordMsg = response.getJSONObject("errors").optString("current_password")
        val passwordMsg = response.getJSONObject("errors").optString("password")

        if (!currentPasswordMsg.isNullOrEmpty()) {
            _currentPasswordValidationErr.setValue(currentPasswordMsg)
        }
        if (!passwordMsg.isNullOrEmpty()) {
            _newPasswordValidationErr.setValue(passwordMsg)
        }
    }

    fun changePassword(keepSession: Boolean = true) {
        _isLoading.setValue(true)
        val messagingClient = NetworkManager.getInstance(app)
        // Every pending request on the shared NetworkManager is cancelled before this one is sent,
        // not only earlier password changes.
        messagingClient.cancelAll()
        AccountService.changePassword(
            app,
            currentPassword,
            newPassword,
            keepSession,
            object : FrsipRequest.FrsipResponseListener(FrsipRequest.FrsipAction.ChangePassword) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // Loading is cleared before parsing, so a malformed response still ends the
                    // spinner.
                    _isLoading.setValue(false)
                    Logger2.log("Response: $response")
                    try {
                        // getBoolean throws if "success" is missing or not a boolean, landing in
                        // the catch below.
                        if (response.getBoolean("success")) run {
                            Toast.makeText(
                                app,
                                app.getString(R.string.your_password_changed_successfully),
                                Toast.LENGTH_SHORT
                            ).show()
                            Logger2.log(app.getString(R.string.password_changed_successfully))
                            // The new password signs in from now on: the profile follows, and so
                            // does its saved profile where that keeps the PIN.
                            Profile.setPassword(app, newPassword)
                            val profiles = DatabaseHandler.getInstance(app)
                            // Only a stored profile for the current server and username that
                            // already has an encrypted PIN is updated and saved; with no match
                            // nothing is written.
                            profiles.getProfile(Profile.getLoginServer(app), Profile.getUsername(app))
                                ?.takeIf { it.encryptedPin != null }
                                ?.let { it.setPin(newPassword); profiles.saveProfile(it, true) }
                            // Success is posted only after the local password and profile are
                            // updated.
                            _isSuccess.setValue(true)
                        } else run {
                            applyServerErrors(response)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Logger2.log(app.getString(R.string.password_change_exception))
                    }
                }
            })
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Checks run in order and stop at the first failure. A field's error is cleared only once that
     * field passes, so a stale error on a later field stays until it is reached.
     */
    fun validateInputs(): Boolean {
        if (currentPassword.isEmpty()) {
            _currentPasswordValidationErr.setValue(app.getString(R.string.err_field_required))
            return false
        }
        _currentPasswordValidationErr.setValue(null)

        if (newPassword.isEmpty()) {
            _newPasswordValidationErr.setValue(app.getString(R.string.err_field_required))
            return false
        }

        // "Abcdefghij1" has 11 characters and fails here.
        if (newPassword.length < 12) {
            _newPasswordValidationErr.setValue(app.getString(R.string.err_password_too_short))
            return false
        }

        val prohibitedCharactersRegex = Regex("['\" `^:;=?()%!\\\\/-]")
        // The hyphen sits last in the class, so it is matched literally rather than as a range.
        if (prohibitedCharactersRegex.containsMatchIn(newPassword)) {
            _newPasswordValidationErr.setValue(app.getString(R.string.err_password_pattern_mismatch2))
            return false
        }
        // Lookaheads demand a lowercase letter, an uppercase letter and a digit. The class admits
        // any non-whitespace, so a tab fails here. "Passw0rdTest" passes; "passwordtest1" fails
        // for lack of an uppercase letter.
        val passwordPattern =
            "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d\\S]{12,}\$"
        val passwordRegex = Regex(passwordPattern)
        if (!passwordRegex.containsMatchIn(newPassword)) {
            _newPasswordValidationErr.setValue(app.getString(R.string.err_password_pattern_mismatch))
            return false
        }
        // Reached only after the new password is well formed, so reuse is reported last.
        if (currentPassword == newPassword) {
            _newPasswordValidationErr.setValue(app.getString(R.string.err_password_not_same))
            return false
        }
        _newPasswordValidationErr.setValue(null)

        if (verifyPassword.isEmpty()) {
            _verifyPasswordValidationErr.setValue(app.getString(R.string.err_field_required))
            return false
        }
        if (verifyPassword != newPassword) {
            _verifyPasswordValidationErr.setValue(app.getString(R.string.err_password_mismatch))
            return false
        }
        _verifyPasswordValidationErr.setValue(null)

        return true
    }
}
