package unnamed

import welsanor.com.root.R

/**
 * The conference change-password dialog of this app, in the app's primary colour.
 */
class ChangePasswordDialog : BaseChangePasswordDialog() {
    override val themeColorRes: Int = R.color.colorPrimary
}
