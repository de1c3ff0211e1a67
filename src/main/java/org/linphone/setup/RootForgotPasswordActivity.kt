/*
 * Drives a forgot-password screen: the activity inflates a layout, binds its fields and buttons,
 * and pushes the three entered values into RootForgotPasswordViewModel on submit. Everything shown
 * afterwards comes back through LiveData observers: the loading and success panels, per-field
 * errors, the success message and a resend countdown. Any edit to a field clears that field's
 * error and re-checks whether submit is enabled. A request is sent only after validateInputs
 * passes, and a resend only once the view model reports its timer finished.
 */
package org.linphone.setup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.textfield.TextInputLayout
import welsanor.com.root.R
import unnamed.AppUtils

/**
 * Subclasses must supply the status bar colour and may supply a layout id through getLayoutId.
 */
abstract class RootForgotPasswordActivity : FrsipBaseActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var cancelButton: ImageButton
    private lateinit var okButton: Button
    private lateinit var serverLayout: TextInputLayout
    private lateinit var userIdLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    private lateinit var successMessageView: TextView
    private lateinit var resendView: TextView
    private lateinit var loadingView: ConstraintLayout
    private lateinit var loadingText: TextView
    private lateinit var successView: ConstraintLayout

    /**
     * The factory ignores modelClass and always builds RootForgotPasswordViewModel with the
     * application. Because ViewModelProvider caches by class, the same instance outlives
     * configuration changes. It is first touched in initViews, after the layout exists.
     */
    val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RootForgotPasswordViewModel(application) as T
        }).get(RootForgotPasswordViewModel::class.java)
    }

    /**
     * Returning 0 leaves the status bar colour unchanged.
     */
    abstract fun getStatusBarColor(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        // A getLayoutId of 0 falls back to the default layout, so a subclass that returns 0 gets
        // activity_forgot_password.
        val layout = if (layoutId == 0) R.layout.activity_forgot_password else layoutId
        setContentView(layout)
        // Must follow setContentView: findViewById needs the inflated layout, and the lateinit
        // fields throw if read before initViews assigns them.
        initViews()
    }

    private fun initViews() {
        val statusBarColor = getStatusBarColor()
        if (statusBarColor != 0) AppUtils.setStatusBarColor(this, statusBarColor)

        backButton = findViewById(R.id.btnBack)
        cancelButton = findViewById(R.id.btnCancel)
        okButton = findViewById(R.id.btnOk)
        serverLayout = findViewById(R.id.til_server)
        userIdLayout = findViewById(R.id.til_user_id)
        emailLayout = findViewById(R.id.til_email)
        successMessageView = findViewById(R.id.tv_successMessage)
        resendView = findViewById(R.id.tv_resend)
        successView = findViewById(R.id.success_view)
        loadingView = findViewById(R.id.loading_view)
        loadingText = findViewById(R.id.loading_text)

        okButton.setOnClickListener { onSubmitClicked(it) }
        backButton.setOnClickListener { onBackClicked(it) }
        cancelButton.setOnClickListener { onCancelClicked(it) }
        resendView.setOnClickListener {onResendClicked(it)}

        // While loading, the success panel is hidden. Once the timer has finished, the label
        // changes to "Resending..." so a resend reads differently from the first request. When
        // loading ends, only the loading panel is hidden, and the success observer alone decides
        // whether success shows.
        viewModel.loading.observe(this) { isLoading ->
            if(isLoading) {
                if(viewModel.timerFinished){
                    loadingText.text = "Resending..."
                }
                loadingView.visibility = View.VISIBLE
                successView.visibility = View.GONE
            } else {
                loadingView.visibility = View.GONE

            }
        }

        viewModel.success.observe(this) { success ->
            successView.visibility = if (success) View.VISIBLE else View.GONE
        }

        viewModel.serverError.observe(this) { error ->
            serverLayout.error = error
        }

        viewModel.usernameError.observe(this) { error ->
            userIdLayout.error = error
        }

        viewModel.emailError.observe(this) { error ->
            emailLayout.error = error
        }

        viewModel.successMessage.observe(this) { message ->
            successMessageView.text = message
        }

        // Zero shows the clickable "resend" label; any other value is rendered as mm:ss, e.g.
        // 65000 ms gives "01:05".
        viewModel.countdown.observe(this) { countdown ->
            resendView.text = if (countdown == 0L) "resend" else formatTime(countdown)
        }

        // editText is nullable, so a layout without an EditText gets no watcher. Each edit clears
        // the stale error for its own field only.
        serverLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                serverLayout.error = null
                updateSubmitButton()
            }
        })

        userIdLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                userIdLayout.error = null
                updateSubmitButton()
            }
        })

        emailLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                emailLayout.error = null
                updateSubmitButton()
            }
        })

        // Filling the server field here fires its TextWatcher, so the submit button state is
        // recomputed for the prefilled value.
        if(intent != null && intent.hasExtra("serverName")) {
            val serverName = intent.getStringExtra("serverName").toString()
            serverLayout.editText?.setText(serverName)
        }

    }

    /**
     * The fields must be copied into the view model before validateInputs, which checks those
     * properties rather than the views.
     */
    private fun onSubmitClicked(view: View) {
        viewModel.serverHost = serverLayout.editText?.text.toString()
        viewModel.username = userIdLayout.editText?.text.toString()
        viewModel.email = emailLayout.editText?.text.toString()

        val result = viewModel.validateInputs()

        if (result) {
            viewModel.requestForgotPassword()
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onCancelClicked(view: View) {
        finish()
    }

    /**
     * Taps during the countdown are ignored; only a finished timer lets the request go out again.
     */
    private fun onResendClicked(view: View) {
        if(viewModel.timerFinished) {
            viewModel.requestForgotPassword()
        }
    }

    /**
     * Minutes are not capped at 59: 125000 ms gives 2 and 5, "02:05", and 3600000 ms gives
     * "60:00".
     */
    fun formatTime(millis: Long): String {
        val seconds = (millis / 1000) % 60
        val minutes = (millis / 1000) / 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Submit is enabled only when all three fields are non-blank after trimming, so
     * whitespace-only input keeps it disabled. The !! assumes every layout holds an EditText and
     * throws otherwise.
     */
    private fun updateSubmitButton() {
        okButton.isEnabled = serverLayout.editText!!.text.trim().isNotEmpty() &&
                userIdLayout.editText!!.text.trim().isNotEmpty() &&
                emailLayout.editText!!.text.trim().isNotEmpty()
    }
}
