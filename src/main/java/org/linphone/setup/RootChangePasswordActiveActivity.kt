/*
 * Lets the user change the account password by collecting three password fields and handing them
 * to RootChangePasswordViewModel, along with a remote-wipe checkbox state. onCreate sets the
 * layout, then the toolbar, then the views, then the listeners; each later step reads lateinit
 * fields set by an earlier one, so that order is required. A confirm tap copies the field text
 * into the view model and starts the change only if validation passes. The view model reports back
 * through observed values: an error text per field, a loading flag that drives the overlay, and a
 * success flag that closes the screen.
 */
package org.linphone.setup

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.textfield.TextInputLayout

import welsanor.com.root.R

import org.linphone.ui.ViewTooltip

/**
 * Screen for changing the account password.
 */
class RootChangePasswordActiveActivity : FrsipBaseActivity() {

  /**
   * Created on first access, which is in initListeners, once per activity instance.
   */
  private val viewModel: RootChangePasswordViewModel by lazy {
    RootChangePasswordViewModel(application)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val layout = layoutId
    // layoutId resolves through the getLayoutId override below, so the fallback applies only if
    // that returns 0.
    setContentView(if (layout == 0) R.layout.activity_change_password_active else layout)

    setupToolbar()
    bindViews()
    // initListeners reads the views set by bindViews; run earlier, it would throw
    // UninitializedPropertyAccessException.
    initListeners()
  }

  override fun getLayoutId(): Int = R.layout.activity_change_password_active

  /**
   * The Up arrow enabled in setupToolbar goes through the same path as the system back button;
   * returning true marks it handled.
   */
  override fun onSupportNavigateUp(): Boolean {
    onBackPressedDispatcher.onBackPressed()
    return true
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onConfirmClick(v: View) {
    // The text is copied on each tap, so validation sees the fields as they are at that moment.
    viewModel.currentPassword = currentPasswordLayout.editText?.text.toString()
    viewModel.newPassword = newPasswordLayout.editText?.text.toString()
    viewModel.verifyPassword = verifyPasswordLayout.editText?.text.toString()
    // changePassword runs only when validateInputs returns true; the checkbox state is its only
    // argument.
    if (viewModel.validateInputs()) {
      viewModel.changePassword(cbRemoteWipe.isChecked)
    }
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onInfoImageClick(v: View) {
    // A plain tap is forwarded to the long-click handler so both gestures show the same tooltip.
    infoImageView.performLongClick()
  }

  private fun onInfoImageLongClick(v: View): Boolean {
    // Shows the remote-wipe explanation below the icon; it hides itself after 5000 ms or when
    // tapped, with padding 120 / 4 = 30.
    ViewTooltip.on(
      this,
      infoImageView
    )
      .autoHide(
        true,
        5000L
      ) // Display the tooltip for 5000ms
      .padding(120 / 4) // TextView padding
      .position(ViewTooltip.Position.BOTTOM).text(resources.getString(R.string.remote_wipe_info))

      .color(resources.getColor(R.color.tooltip_color)) // Background color
      .textColor(Color.WHITE) // Text color
      .animationDuration(300) // Animation duration
      .clickToHide(
        true
      ) // Hide tooltip on tooltip click event itself

      .show()

    // Returning true consumes the long click.
    return true
  }

  private fun setupToolbar() {
    toolbar = findViewById<Toolbar>(R.id.toolbar) as Toolbar
    setSupportActionBar(toolbar)
    // Enabling home-as-up here is what makes the arrow call onSupportNavigateUp.
    supportActionBar?.run {
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowHomeEnabled(true)
      setDisplayShowCustomEnabled(false)
    }
  }

  /**
   * Set in bindViews, except toolbar, which setupToolbar sets; reading one before that throws.
   */
  private lateinit var loadingView: RelativeLayout
  private lateinit var spinningWheelHolder: ImageView
  private lateinit var spinningWheel: AnimationDrawable
  private lateinit var loadingText: TextView
  lateinit var toolbar: Toolbar
  private lateinit var infoImageView: ImageView
  private lateinit var confirmTextView: TextView
  private lateinit var cbRemoteWipe: CheckBox
  private lateinit var currentPasswordLayout: TextInputLayout
  private lateinit var newPasswordLayout: TextInputLayout
  private lateinit var verifyPasswordLayout: TextInputLayout

  private fun bindViews() {
    loadingView = findViewById(R.id.loading_view)
    // The drawable is cast to AnimationDrawable, which throws ClassCastException if the resource
    // is not a frame animation; it is attached to spinningWheelHolder only while loading.
    val loading = resources.getDrawable(R.drawable.black_spining_progress_indicator)
    spinningWheel =
      loading as AnimationDrawable
    spinningWheelHolder = findViewById(R.id.spinner)
    loadingText = findViewById(R.id.loading_text)

    confirmTextView = findViewById(R.id.tv_confirm)
    currentPasswordLayout = findViewById(R.id.textInputLayoutCurrentPassword)
    newPasswordLayout = findViewById(R.id.textInputLayoutNewPassword)
    verifyPasswordLayout = findViewById(R.id.textInputLayoutVerifyPassword)
    cbRemoteWipe = findViewById(R.id.cb_remote_wipe)
    infoImageView = findViewById(R.id.iv_info)
  }

  fun initListeners() {
    confirmTextView.setOnClickListener(this::onConfirmClick)

    // Each error observer shows the posted text under its field; a null value clears it.
    viewModel.currentPasswordErr.observe(
      this,
      Observer<String?> {
        currentPasswordLayout.error = it
      }
    )
    viewModel.newPasswordErr.observe(
      this,
      Observer<String?> {
        newPasswordLayout.error = it
      }
    )

    viewModel.verifyPasswordErr.observe(
      this,
      Observer<String?> {
        verifyPasswordLayout.error = it
      }
    )
    viewModel.isLoading.observe(
      this,
      Observer<Boolean> {
        showLoading(it, getString(R.string.changing_password))
      }
    )
    viewModel.isSuccess.observe(
      this,
      Observer<Boolean> {
        // On success setEnabled(true) is called on the view model and the screen is closed; a
        // false value leaves the screen open.
        if (it) {
          viewModel.setEnabled(true)
          onBackPressed()
        }
      }
    )

    infoImageView.setOnClickListener(this::onInfoImageClick)
    infoImageView.setOnLongClickListener(this::onInfoImageLongClick)

    // Each watcher clears its field's error once the text changes, so an old message does not
    // linger during editing; only afterTextChanged does anything.
    newPasswordLayout.editText?.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
        ) {
        }

        override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
          newPasswordLayout.error = null
        }
      }
    )
    currentPasswordLayout.editText?.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
        ) {
        }

        override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
          currentPasswordLayout.error = null
        }
      }
    )
    verifyPasswordLayout.editText?.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
        ) {
        }

        override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
          verifyPasswordLayout.error = null
        }
      }
    )
  }

  /**
   * true disables confirm so a second request cannot start, shows the overlay with message and
   * starts the spinner; false re-enables confirm, hides the overlay, stops and detaches the
   * animation, and ignores message.
   */
  fun showLoading(visibility: Boolean, message: String) {
    when (visibility) {
      false -> {
        confirmTextView.isEnabled = true
        loadingView.visibility = View.GONE
        spinningWheel.stop()
        spinningWheelHolder.setImageDrawable(null)
      }
      true -> {
        confirmTextView.isEnabled = false
        loadingView.visibility = View.VISIBLE
        loadingText.text = message
        spinningWheelHolder.setImageDrawable(spinningWheel)
        spinningWheel.start()
      }
    }
  }
}
