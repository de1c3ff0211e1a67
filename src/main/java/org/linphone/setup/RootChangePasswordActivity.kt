/*
 * An abstract password-change screen: three text inputs are copied into a lazily built view model,
 * which validates them and performs the change, while the screen mirrors the view model's error,
 * loading and success values through observers. onCreate sets the layout, then initViews binds the
 * lateinit views, then setListeners wires clicks and observers. That order is required because
 * listeners and observers touch those fields. A successful change leads to logout, and system back
 * navigation only works while the view model reports itself enabled.
 */
package org.linphone.setup

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.textfield.TextInputLayout
import welsanor.com.root.R
import org.linphone.RootApplication
import unnamed.Logger2

abstract class RootChangePasswordActivity : FrsipBaseActivity() {
    lateinit var backButton: ImageButton
    lateinit var btnOk: Button
    lateinit var btnLogout: Button
    lateinit var loadingView: RelativeLayout
    lateinit var spinningWheel: AnimationDrawable
    lateinit var spinningWheelHolder: ImageView
    lateinit var loadingText: TextView
    lateinit var textInputLayoutCurrentPassword: TextInputLayout
    lateinit var textInputLayoutNewPassword: TextInputLayout
    lateinit var textInputLayoutVerifyPassword: TextInputLayout

    /**
     * Built on first access with the application context, which happens when setListeners
     * registers observers; because it is a plain lazy property, each new activity instance gets
     * its own view model.
     */
    private val viewModel by lazy {
        val viewModel = RootChangePasswordViewModel(application)
        return@lazy viewModel
    }

    // region Init Functions
    private fun initViews() {
        backButton = findViewById<ImageButton>(R.id.btnBack)
        btnOk = findViewById<Button>(R.id.btnOk)
        btnLogout = findViewById<Button>(R.id.btnLogout)
        loadingView = findViewById<RelativeLayout>(R.id.loading_view)
        // The cast requires this resource to be an AnimationDrawable; any other drawable type
        // throws when the views are bound.
        spinningWheel = resources.getDrawable(R.drawable.black_spining_progress_indicator) as AnimationDrawable
        spinningWheelHolder = findViewById<ImageView>(R.id.spinner)
        loadingText = findViewById<TextView>(R.id.loading_text)

        textInputLayoutCurrentPassword = findViewById<TextInputLayout>(R.id.textInputLayoutCurrentPassword)
        textInputLayoutNewPassword = findViewById<TextInputLayout>(R.id.textInputLayoutNewPassword)
        textInputLayoutVerifyPassword = findViewById<TextInputLayout>(R.id.textInputLayoutVerifyPassword)

        // Without an intent the back button keeps its layout visibility
        if (intent != null) {
            // The extra defaults to false, so the back button is shown unless the caller
            // explicitly marks a first login.
            val isFirstLogin: Boolean = intent.getBooleanExtra("FirstLogin", false)
            if (isFirstLogin) {
                backButton.visibility = View.GONE
            } else {
                backButton.visibility = View.VISIBLE
            }
        }
    }

    // endregion

    // region UI Setup
    fun setLoading(isLoading: Boolean, loadingMsg: String) {
        // OK stays disabled while loading, so a second change cannot be submitted during one in
        // progress; the wheel is attached only while it spins and is detached after stopping.
        if (isLoading) {
            btnOk.isEnabled = false
            loadingView.visibility = View.VISIBLE
            loadingText.text = loadingMsg
            spinningWheelHolder.setImageDrawable(spinningWheel)
            spinningWheel.start()
        } else {
            btnOk.isEnabled = true
            loadingView.visibility = View.GONE
            spinningWheel.stop();
            spinningWheelHolder.setImageDrawable(null);
        }
    }

    // endregion

    // region onClick Functions
    fun onOkButtonClick(v: View) {
        // All three fields are copied fresh on every click, so validation always sees the current
        // text rather than values from an earlier attempt.
        viewModel.currentPassword = textInputLayoutCurrentPassword.editText?.text.toString()
        viewModel.newPassword = textInputLayoutNewPassword.editText?.text.toString()
        viewModel.verifyPassword = textInputLayoutVerifyPassword.editText?.text.toString()

        // changePassword runs only when validation passes; otherwise the messages arrive through
        // the error observers set up in setListeners.
        if (viewModel.validateInputs()) {
            viewModel.changePassword()
        }
    }

    fun onLogoutButtonClick(v: View) {
        logout();
    }

    fun onBackButtonClick(v: View) {
        // Enabled is restored first because onBackPressed below only leaves the screen while the
        // view model is enabled.
        viewModel.setEnabled(true);
        onBackPressed();
    }

    // endregion

    // region Lifecycle Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A layout id of 0 falls back to the default change-password layout; any other value must
        // contain every id that initViews looks up.
        val layoutId = getLayoutId()
        setContentView(if (layoutId != 0) layoutId else R.layout.activity_change_password)

        initViews()
        setListeners()
    }

    /**
     * While the view model is disabled, back presses are ignored entirely rather than queued.
     */
    override fun onBackPressed() {
        if (viewModel.isEnabled()) {
            super.onBackPressed()
        }
    }

    // endregion

    // region Listeners
    private fun setListeners() {
        backButton.setOnClickListener {
            onBackButtonClick(it);
        }

        btnLogout.setOnClickListener {
            onLogoutButtonClick(it);
        }

        btnOk.setOnClickListener {
            onOkButtonClick(it);
        }

        viewModel.currentPasswordErr.observe(
            this,
            Observer {
                textInputLayoutCurrentPassword.error = it
            }
        )

        viewModel.newPasswordErr.observe(
            this,
            Observer {
                textInputLayoutNewPassword.error = it
            }
        )

        viewModel.verifyPasswordErr.observe(
            this,
            Observer {
                textInputLayoutVerifyPassword.error = it
            }
        )

        viewModel.isLoading.observe(
            this,
            Observer {
                // Every loading change reuses the same message, since this screen only loads while
                // changing the password.
                setLoading(it, getString(R.string.changing_password));
            }
        )

        viewModel.isSuccess.observe(
            this,
            Observer {
                // False is ignored; on true, back navigation is re-enabled before logout, so the
                // screen is not left stuck if logout keeps it open.
                if (it) {
                    viewModel.setEnabled(true);
                    logout()
                }
            }
        )

        // Editing a field clears only that field's error, so stale validation messages vanish as
        // soon as the user types; the other two callbacks are empty.
        textInputLayoutNewPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutNewPassword.error = null
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        textInputLayoutCurrentPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutCurrentPassword.error = null
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        textInputLayoutVerifyPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutVerifyPassword.error = null
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    // endregion

    fun logout() {
        // With a RootApplication, the spinner is shown with an empty message and the application
        // is asked to sign out, and this activity does not finish itself. Otherwise it returns
        // RESULT_OK with a "logout" extra set to true and finishes, leaving the caller to act on
        // it.
        if (application is RootApplication) {
            Logger2.log("execute Logout force RootApplication");
            setLoading(true, "");
            (application as RootApplication).signOutNormal(true)
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("logout", true)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    companion object
}
