package unnamed

import android.content.Context
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.source.ConferenceRepository

/**
 * Validates the change-password dialog of one conference room and sends the new admin and user
 * passwords: every field must be filled and each confirmation must match its new password.
 */
class ChangePasswordPresenter(
    private val context: Context,
    private val view: ValidatorReceiver,
    private val conferenceNumber: String
) : PasswordValidator {

    init {
        view.setValidator(this)
    }

    override fun start() {
        view.showPassword(false)
    }

    override fun validate(adminNewPassword: PasswordField, adminConfirmPassword: PasswordField,
                          userNewPassword: PasswordField, userConfirmPassword: PasswordField): Boolean {
        // Every field is checked so that all errors show at once.
        var valid = adminNewPassword.validate()
        valid = adminConfirmPassword.validate() && valid
        valid = userNewPassword.validate() && valid
        valid = userConfirmPassword.validate() && valid
        if (!valid) return false
        val mismatch = context.getString(R.string.err_password_mismatch)
        if (adminNewPassword.text != adminConfirmPassword.text) {
            adminConfirmPassword.setError(mismatch)
            valid = false
        }
        if (userNewPassword.text != userConfirmPassword.text) {
            userConfirmPassword.setError(mismatch)
            valid = false
        }
        if (!valid) return false
        ConferenceRepository.getInstance(context)
            .createConference(conferenceNumber, adminNewPassword.text, userNewPassword.text)
        return true
    }
}
