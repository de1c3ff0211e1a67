package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.messaging.model.MessageInfoPrefs
import com.welsanor.messaging.v2.data.Group

/**
 * Fetches the broadcast lists the account may send to (`get/<appUrl>/broadcastlist/view/list`,
 * answer `list` of groups with roomId, roomName, serverName) and stores them for the conversation
 * list.
 */
class BroadcastListSync {
    companion object {
        @JvmStatic
        fun sync(context: Context, callback: ((Boolean) -> Unit)?) {
            SyncRequests.get(context, FrsipRequest.FrsipAction.GetBroadcastList, null, { response ->
                val list = response.optJSONArray("list")
                val groups = ArrayList<Group>()
                if (list != null) {
                    for (i in 0 until list.length()) {
                        list.optJSONObject(i)?.let { Group.fromJsonObj(it) }?.let { groups.add(it) }
                    }
                }
                MessageInfoPrefs.saveBroadcastList(context, groups)
                Logger2.debug("Broadcast lists synced: %s", groups.size)
                callback?.invoke(true)
            }, { callback?.invoke(false) })
        }
    }
}
