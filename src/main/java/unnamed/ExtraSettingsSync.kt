package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.network.FrsipRequest

/**
 * Fetches the account's extra settings (`get/<appUrl>/extra/view/list`, answer `list` of
 * {name, value}) and applies the ones the app has a switch for: call parking (with its spots'
 * range, start and end), message archive and the forced password change.
 */
class ExtraSettingsSync {
    companion object {
        @JvmStatic
        fun sync(context: Context, callback: ((Boolean) -> Unit)?) {
            SyncRequests.get(context, FrsipRequest.FrsipAction.GetExtras, null, { response ->
                val list = response.optJSONArray("list")
                if (list != null) {
                    for (i in 0 until list.length()) {
                        val extra = list.optJSONObject(i) ?: continue
                        val enabled = extra.optString("value") == "1" || extra.optString("value").equals("true", true)
                        when (extra.optString("name").lowercase()) {
                            "callparking" -> {
                                // The parking spots' numbers run from start to end, both included.
                                AppUtils.setCallParking(context, enabled)
                                AppUtils.setParkingSpotStart(context, extra.optLong("start", -1L))
                                AppUtils.setParkingSpotEnd(context, extra.optLong("end", -1L))
                            }
                            "msgarchive" -> AppUtils.setMessageArchive(context, enabled)
                            "activechangepassword" -> AppUtils.setChangePasswordActive(context, enabled)
                        }
                    }
                }
                callback?.invoke(true)
            }, { callback?.invoke(false) })
        }
    }
}
