/*
 * Supplies the base activity's theme color from the launching intent's status color extra, read
 * once on first access and defaulting to the black color resource id.
 */
package com.welsanor.messaging.v2.activity

class FrsipAttachmentActivity : IMBaseActivity() {

    private val statusColorLazy = lazy {
        intent.getIntExtra(
            "extra_status_color",
            android.R.color.black
        )
    }

    val statusColor: Int by statusColorLazy

    private val themeColorLazy = lazy {
        intent.getIntExtra(
            "extra_theme_color",
            android.R.color.black
        )
    }

    override fun getThemeColor(): Int {
        return statusColor
    }
}
