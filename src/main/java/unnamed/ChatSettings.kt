package unnamed

import android.content.Context

/**
 * Chat screen settings. Selecting a message shows its delivery and read receipts, so selection is
 * on only where receipts are.
 */
object ChatSettings {
    @JvmStatic
    fun isSelectionEnabled(context: Context): Boolean = PermissionChecker.isReceiptEnabled(context)
}
