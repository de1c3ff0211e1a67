package org.linphone.setup

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import unnamed.DeviceFeatures
import java.text.DateFormat
import java.util.Date

/**
 * State of the two-factor screen: the first login step's values handed over in the intent, the
 * address the code was mailed to, when it was sent, and whether the last code was wrong.
 */
class RootTwoFactorAuthenticationViewModel : ViewModel() {

    enum class OtpPageState { INITIAL_STATE, WRONG_STATE }

    var address: String = ""
    var username: String = ""
    var password: String = ""
    var isQrCode: Boolean = false
    var isCompanion: Boolean = false
    var isHealthcare: Boolean = false
    var registrationId: String = ""

    val otpPageState = MutableLiveData(OtpPageState.INITIAL_STATE)
    val userEmail = MutableLiveData<String>()
    /** When the code was sent, shown as a time of day. */
    val verificationTime = MutableLiveData<String>()

    fun loadFromIntent(intent: Intent) {
        address = intent.getStringExtra(RootTwoFactorAuthenticationActivity.addressKey) ?: ""
        username = intent.getStringExtra(RootTwoFactorAuthenticationActivity.usernameKey) ?: ""
        password = intent.getStringExtra(RootTwoFactorAuthenticationActivity.passwordKey) ?: ""
        isQrCode = intent.getBooleanExtra(RootTwoFactorAuthenticationActivity.isQrCodeKey, false)
        registrationId = intent.getStringExtra(RootTwoFactorAuthenticationActivity.registrationIdKey) ?: ""
        isHealthcare = DeviceFeatures.isHealthcareBuild()
        isCompanion = false
        userEmail.value = intent.getStringExtra(RootTwoFactorAuthenticationActivity.emailKey) ?: ""
        // The code was sent by the login step just before this screen opened.
        val millis = System.currentTimeMillis()
        verificationTime.value = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis))
    }

    fun onOtpInvalid() {
        otpPageState.value = OtpPageState.WRONG_STATE
    }

    fun resetOtpState() {
        otpPageState.value = OtpPageState.INITIAL_STATE
    }
}
