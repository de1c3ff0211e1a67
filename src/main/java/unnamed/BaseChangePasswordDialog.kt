/*
 * Builds a change-password dialog with four password fields, new and confirm for both an admin and
 * a user. The dialog shows them through a themed AlertDialog. Subclasses supply the button colour,
 * and a resource value of 0 falls back to the default theme colour. A PasswordValidator is handed
 * in through setValidator. Submit closes the dialog only when that validator accepts all four
 * fields. The fields are created in onCreateDialog, so showPassword and submit work only after it
 * has run.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.welsanor.meetMe.R
import androidx.core.content.ContextCompat

abstract class BaseChangePasswordDialog : AppCompatDialogFragment(), ValidatorReceiver {
    /**
     * A resource id; 0 means "use the default theme colour" (see resolveThemeColor).
     */
    abstract val themeColorRes: Int
    private lateinit var dialog: AlertDialog
    /**
     * Stays null until setValidator is called; while null, submit does nothing and the dialog
     * stays open.
     */
    private var validator: PasswordValidator? = null

    private lateinit var adminNewPasswordField: PasswordField
    private lateinit var adminConfirmPasswordField: PasswordField
    private lateinit var userNewPasswordField: PasswordField
    private lateinit var userConfirmPasswordField: PasswordField

    companion object {
        val TAG = BaseChangePasswordDialog::class.java.simpleName

        /**
         * Dismisses only when validate returns true, so a failed check leaves the dialog up with
         * the user's input intact.
         */
        private fun onSubmitClicked(change: BaseChangePasswordDialog, dialog: AlertDialog, v: View) {
            change.validator?.let {
                if (it.validate(change.adminNewPasswordField, change.adminConfirmPasswordField, change.userNewPasswordField, change.userConfirmPasswordField)) {
                    dialog.dismiss()
                }
            }
        }

        /**
         * Runs once the dialog is shown, because getButton returns the buttons only after that.
         */
        private fun onDialogShow(change: BaseChangePasswordDialog, dialog: AlertDialog, dialogInterface: DialogInterface) {
            val themeColorRes = change.resolveThemeColor()

            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(change.requireContext(), themeColorRes))

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(change.requireContext(), themeColorRes))

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(change.requireContext(), themeColorRes))

            // Replacing the positive button's listener bypasses the builder's handler, which would
            // dismiss the dialog on every click; validation now decides.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener {
                        onSubmitClicked(change, dialog, it)
                    }
        }

        /**
         * Registered on the positive button, but onDialogShow replaces that listener when the
         * dialog shows.
         */
        private fun dismissOnSubmit(dialogInterface: DialogInterface, index: Int) {
            dialogInterface.dismiss()
        }

        private fun dismissOnCancel(dialogInterface: DialogInterface, index: Int) {
            dialogInterface.dismiss()
        }
    }

    private fun resolveThemeColor(): Int {
        return if (themeColorRes != 0)
            themeColorRes
        else
            R.color.defaultTheme
    }

    override fun setValidator(validator: PasswordValidator) {
        this.validator = validator
    }

    override fun showPassword(show: Boolean) {
        listOf(adminNewPasswordField, adminConfirmPasswordField, userNewPasswordField, userConfirmPasswordField)
            .forEach { it.showPassword(show) }
    }

    /**
     * The validator is started in onStart, after onCreateDialog has created the fields.
     */
    override fun onStart() {
        super.onStart()
        validator?.start()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(getContext())
        val layout = inflater.inflate(R.layout.fragment_change_password, null)

        val builder = AppUtils.createAlertDialogBuilder(requireContext())
                .setView(layout)
                .setPositiveButton(R.string.meetme_submit, ::dismissOnSubmit)
                .setNegativeButton(R.string.meetme_cancel, ::dismissOnCancel)
                .create()

        // `builder` already holds the created AlertDialog, so the show listener and the `dialog`
        // field share one instance.
        builder.setOnShowListener { onDialogShow(this, builder, it) }
        dialog = builder

        //setup admin
        adminNewPasswordField = PasswordField(
                layout.findViewById(R.id.edtAdminNewPassword),
                layout.findViewById(R.id.tilAdminNewPassword),
                getString(R.string.please_input_password),
                true)
        adminConfirmPasswordField = PasswordField(
                layout.findViewById(R.id.edtAdminConfirmPassword),
                layout.findViewById(R.id.tilAdminConfirmPassword),
                getString(R.string.please_input_password),
                true)

        //setup user
        userNewPasswordField = PasswordField(
                layout.findViewById(R.id.edtUserNewPassword),
                layout.findViewById(R.id.tilUserNewPassword),
                getString(R.string.please_input_password),
                true)
        userConfirmPasswordField = PasswordField(
                layout.findViewById(R.id.edtUserConfirmPassword),
                layout.findViewById(R.id.tilUserConfirmPassword),
                getString(R.string.please_input_password),
                true)

        // All four fields start masked.
        showPassword(false)

        return dialog
    }
}
