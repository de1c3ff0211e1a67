package unnamed

import android.content.Context
import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.MessageInfoPrefs
import org.json.JSONObject

/**
 * Fetches the account's block list (`get/<appUrl>/blocklist/view/list`, answer `list` of block
 * items in their stored JSON form) and stores it for the block list screen and the message
 * filter. The callback, when given, hears whether it worked.
 */
class BlocklistSync {
    companion object {
        @JvmStatic
        fun sync(context: Context, callback: ((Boolean) -> Unit)?) {
            SyncRequests.get(context, FrsipRequest.FrsipAction.GetBlockList, null, { response ->
                val list = response.optJSONArray("list")
                val items = ArrayList<BlockItem>()
                if (list != null) {
                    for (i in 0 until list.length()) {
                        list.optJSONObject(i)?.let { BlockItem.fromJson(it) }?.let { items.add(it) }
                    }
                }
                MessageInfoPrefs.saveBlockList(context, items)
                Logger2.debug("Block list synced: %s items", items.size)
                callback?.invoke(true)
            }, { callback?.invoke(false) })
        }
    }
}

/** The GET requests of the sync classes: answer with `success: true` or an error. */
internal object SyncRequests {
    fun get(context: Context, action: FrsipRequest.FrsipAction, additionParams: Map<String, String>?,
            onSuccess: (JSONObject) -> Unit, onError: () -> Unit) {
        val manager = NetworkManager.getInstance(context)
        manager.addToRequestQueue(FrsipRequest(manager, action, null, additionParams,
            object : FrsipRequest.FrsipResponseListener(action) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    if (response.optBoolean("success", false)) {
                        onSuccess(response)
                    } else {
                        onError()
                    }
                }
            },
            object : FrsipRequest.FrsipRequestErrorListener(manager, action, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener {
                AppUtils.sendLocalBroadcast(context,
                    "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST", null)
            }) {
                override fun onErrorResponse(error: VolleyError) {
                    super.onErrorResponse(error)
                    onError()
                }
            }))
    }
}
