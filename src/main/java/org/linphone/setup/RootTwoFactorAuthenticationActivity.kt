/*
 * Runs the screen where a user enters a one-time code to finish a two-factor login, then hands the
 * resulting SIP credentials back to the calling screen as an activity result. onCreate binds the
 * views, gets the view model, starts a 60-second countdown, loads the login details from the
 * launching intent, and observes the page state and the verification time. Pressing verify sends
 * the code, along with the stored address, username, password and flags, through ServerLogin. The
 * listener then hides the loader, passes an invalid code to the view model, or returns the
 * credentials with RESULT_OK and finishes. When the countdown ends, the timer label becomes a
 * retry control that repeats the login and restarts the countdown.
 */
package org.linphone.setup

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity

import welsanor.com.root.R

import kotlin.jvm.internal.Ref

import org.linphone.RootApplication

import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.PlayServicesChecker
import unnamed.ServerLogin

open class RootTwoFactorAuthenticationActivity : FrsipBaseActivity() {

    /**
     * The first seven keys are static getters for Java callers. The last four name the extras
     * written into the result intent after a successful login.
     */
    companion object {
        @JvmStatic
        val addressKey = "address"
        @JvmStatic
        val usernameKey = "username"
        @JvmStatic
        val passwordKey = "password"
        @JvmStatic
        val isQrCodeKey = "isQrCode"
        @JvmStatic
        val registrationIdKey = "registrationId"
        @JvmStatic
        val emailKey = "email"
        @JvmStatic
        val expiryTimeKey = "expiryTime"

        val finalUsernameKey = "finalUsername"
        val sipUsernameKey = "sipUsername"
        val sipPasswordKey = "sipPassword"
        val addressResultKey = "addressResult"
    }

    lateinit var editTextTwoFACode: EditText
    lateinit var backButton: ImageButton
    lateinit var twoFAVerifyButton: Button
    lateinit var timerTextView: TextView
    lateinit var mRelativeLayoutLoading: RelativeLayout
    lateinit var loadingText: TextView
    lateinit var spinningWheelHolder: ImageView
    lateinit var verificationTimeTextView: TextView

    /**
     * The address, username, password, flags and registration id are read from the view model each
     * time the user verifies or retries, not copied into the activity.
     */
    lateinit var viewModel: RootTwoFactorAuthenticationViewModel

    override fun getLayoutId() = R.layout.activity_generic_two_factor_authentication

    protected open fun getPrimaryColor() = R.color.colorPrimaryDark

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        // If a subclass returns 0 as its layout id, the generic two-factor layout is used.
        setContentView(if (layoutId == 0) R.layout.activity_generic_two_factor_authentication else layoutId)

        editTextTwoFACode = findViewById(R.id.etTwoFACode)
        backButton = findViewById(R.id.btnBack)
        twoFAVerifyButton = findViewById(R.id.btnVerifyTwoFACode)
        timerTextView = findViewById(R.id.tvTimer)
        mRelativeLayoutLoading = findViewById(R.id.loading_view)
        loadingText = findViewById(R.id.loading_text)
        spinningWheelHolder = findViewById(R.id.spinner)
        verificationTimeTextView = findViewById(R.id.tvVerificationCodeSent)

        viewModel = ViewModelProviders.of(this).get(RootTwoFactorAuthenticationViewModel::class.java)

        // The views must be bound before this call, because the countdown writes to timerTextView.
        // The countdown starts before the intent data is loaded.
        startTimer()

        viewModel.loadFromIntent(intent)

        viewModel.otpPageState.observe(this) { updateOtpPageState(it) }
        // The message combines the new verification time with whatever userEmail holds at that
        // moment. It is rebuilt only when verificationTime changes.
        viewModel.verificationTime.observe(this) { verificationTimeTextView.text = getString(R.string.verification_code_has_been_sent_to, it, viewModel.userEmail.value) }

        val primaryColor = getPrimaryColor()
        // A subclass can return 0 to leave the status bar colour unchanged.
        if (primaryColor != 0) {
            AppUtils.setStatusBarColor(this@RootTwoFactorAuthenticationActivity,
                primaryColor)
        }

        backButton.setOnClickListener { onBackPressed() }

        twoFAVerifyButton.setOnClickListener { verifyOtp() }

        editTextTwoFACode.setOnClickListener {
            // In the wrong-code state the verify button is disabled. Tapping the field clears the
            // old code and asks the view model to reset. The button is enabled again only when
            // updateOtpPageState receives INITIAL_STATE.
            if (viewModel.otpPageState.value == RootTwoFactorAuthenticationViewModel.OtpPageState.WRONG_STATE) {
                editTextTwoFACode.text.clear()
                viewModel.resetOtpState()
            }
        }

        timerTextView.setOnClickListener {
            Logger2.log("Retry Clicked")
            // The retry sends the same credentials with a callback that ignores every outcome. The
            // user then types the newly sent code and presses verify.
            ServerLogin.loginWithoutFallback(this, viewModel.address, viewModel.username,
                viewModel.password, viewModel.isQrCode, viewModel.isCompanion, viewModel.isHealthcare,
                createEmptyLoginCallback())
            startTimer()
        }
    }

    private fun verifyOtp() {
        // Any pending network requests are cancelled before a new check starts.
        NetworkManager.getInstance(baseContext).cancelAll()
        setLoadingState(true, baseContext.getString(R.string.checking_otp))

        val otp = editTextTwoFACode.text.toString()
        val loginListener = createLoginCallback(viewModel.username)

        // An empty code only hides the loader that was just shown. No request is sent and the
        // listener goes unused.
        if (otp.isEmpty()) { setLoadingState(false, ""); return }

        ServerLogin.validateTwoFactorOtp(baseContext, viewModel.address, viewModel.username,
            viewModel.password, viewModel.isQrCode, viewModel.isCompanion, viewModel.isHealthcare,
            viewModel.registrationId, otp, loginListener)
    }

    private fun startTimer() {
        // Each call creates a new counter set to 60 and disables the label until that countdown
        // reaches zero.
        val timeRemaining = Ref.IntRef()
        timeRemaining.element = 60
        timerTextView.isEnabled = false

        TimerThread(timeRemaining, this).start()
    }

    private class TimerThread(private val timeRemaining: Ref.IntRef,
                              private val activity: RootTwoFactorAuthenticationActivity
    ) : Thread() {

        companion object {
            private fun updateTimerText(activity: RootTwoFactorAuthenticationActivity, timeRemaining: Ref.IntRef) {
                // The pre-decrement means the first tick shows 59 and the last shows 0. The loop
                // stops once the counter hits 0, so about 60 one-second ticks run.
                activity.timerTextView.text = activity.getString(R.string.time_placeholder, --timeRemaining.element)
            }

            private fun enableRetry(activity: RootTwoFactorAuthenticationActivity) {
                activity.timerTextView.isEnabled = true
                activity.timerTextView.setText(R.string.retry)
            }
        }

        override fun run() {
            try {
                // The worker thread reads the counter here, but the UI thread decrements it. The
                // one-second sleep usually lets each posted update run before the next check.
                while (timeRemaining.element > 0) {
                    activity.runOnUiThread { updateTimerText(activity, timeRemaining) }
                    sleep(1000)
                }
                activity.runOnUiThread { enableRetry(activity) }
            } catch (e: InterruptedException) {
                Logger2.log("Timer Thread Interrupted: " + e.message)
            }
        }
    }

    /**
     * Only INITIAL_STATE and WRONG_STATE change the field and the button. Any state always hides
     * the loading overlay.
     */
    private fun updateOtpPageState(state: RootTwoFactorAuthenticationViewModel.OtpPageState) {
        if (state == RootTwoFactorAuthenticationViewModel.OtpPageState.INITIAL_STATE) {
            editTextTwoFACode.setTextColor(Color.BLACK)
            twoFAVerifyButton.background = ContextCompat.getDrawable(this, R.drawable.new_login_sign_in_bg)
            twoFAVerifyButton.text = getString(R.string.verify)
            twoFAVerifyButton.isEnabled = true
        } else if (state == RootTwoFactorAuthenticationViewModel.OtpPageState.WRONG_STATE) {
            editTextTwoFACode.setTextColor(ContextCompat.getColor(this, R.color.two_fa_page_wrong_state_color))
            twoFAVerifyButton.setBackgroundColor(ContextCompat.getColor(this,
                R.color.two_fa_page_wrong_state_color))
            twoFAVerifyButton.text = getString(R.string.wrong_code)
            twoFAVerifyButton.isEnabled = false
        }

        setLoadingState(false, "")
    }

    private fun setLoadingState(loading: Boolean, text: String) {
        // A new animation drawable is loaded on every call. Loading shows the overlay with the
        // given text and starts the spinner. Otherwise the overlay is hidden and the image
        // cleared.
        val spinningAnimation = ContextCompat.getDrawable(this,
            R.drawable.black_spining_progress_indicator) as AnimationDrawable

        if (loading) {
            mRelativeLayoutLoading.visibility = View.VISIBLE
            loadingText.text = text
            spinningWheelHolder.setImageDrawable(spinningAnimation)
            spinningAnimation.start()
        } else {
            mRelativeLayoutLoading.visibility = View.GONE
            spinningAnimation.stop()
            spinningWheelHolder.setImageDrawable(null)
        }
    }

    /**
     * finalUsername is the username captured from the view model when verify was pressed, and it
     * is returned unchanged in the result.
     */
    private fun createLoginCallback(finalUsername: String?): ServerLogin.OtpListener {

        return object : ServerLogin.OtpListener {
            override fun onLoginError(errorMsg: String) {
                setLoadingState(false, "")

                Logger2.log("Login onFailure errorMsg: %s", errorMsg)
            }

            /**
             * On success the app's event dispatcher is started, the loader is hidden and Play
             * Services availability is checked before the screen closes.
             */
            override fun onLoginSuccess(sipUsername: String, sipPassword: String, addressResult: String) {
                Logger2.debug("SUCCESSFUL LOGIN ADDRESS = $addressResult")

                (application as RootApplication).initEventDispatcher()
                setLoadingState(false, "")
                PlayServicesChecker.checkAvailability()

                // The caller reads these four extras under the companion keys. addressResult comes
                // from the server response, not from the address the user entered.
                val returnIntent = Intent()
                returnIntent.putExtra(finalUsernameKey, finalUsername)
                returnIntent.putExtra(sipUsernameKey, sipUsername)
                returnIntent.putExtra(sipPasswordKey, sipPassword)
                returnIntent.putExtra(addressResultKey, addressResult)
                setResult(Activity.RESULT_OK, returnIntent)

                finish()
            }

            override fun onOtpInvalid() {
                // The loader stays visible here unless the view model changes otpPageState, which
                // makes updateOtpPageState hide it.
                viewModel.onOtpInvalid()
            }
        }
    }

    private fun createEmptyLoginCallback() = EmptyLoginCallback()

    // Results of a retried login are ignored.
    class EmptyLoginCallback : ServerLogin.TwoFactorListener {
        override fun onLoginError(errorMsg: String?) {}

        override fun onLoginSuccess(sipUsername: String?, sipPassword: String?, addressResult: String?) {}

        // Even a second two-factor request from the retried login is dropped. The screen already
        // waiting for a code stays in use.
        override fun onTwoFactorRequired(username: String?, password: String?, address: String?, isQrCode: Boolean, email: String?, registrationId: String?, expiryTime: Long?) {}
    }
}
