/*
 * Asks the server for the user's messaging permissions through SyncRequests, stores the parsed
 * result, and reports success or failure to the optional callback.
 */
package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.network.FrsipRequest

/**
 * Fetches the user's messaging permissions (`get/<appUrl>/permission/{user}`, answer
 * `permissions`, the flags in MessagePermission's order) and stores them.
 */
class PermissionSync {
    companion object {
        @JvmStatic
        fun sync(context: Context, user: String, callback: ((Boolean) -> Unit)?) {
            SyncRequests.get(context, FrsipRequest.FrsipAction.GetPermissions, mapOf("user" to user), { response ->
                try {
                    // The save runs only if fromJson succeeds. A JSONException reports false, and
                    // so does the error lambda below. A null callback is simply skipped.
                    AppUtils.savePermissionInfo(context, MessagePermission.fromJson(response))
                    callback?.invoke(true)
                } catch (e: org.json.JSONException) {
                    Logger2.error("Permissions could not be read: %s", e.message)
                    callback?.invoke(false)
                }
            }, { callback?.invoke(false) })
        }
    }
}
