/*
 * Fetches a chat message's delivery and read times from the server, stores them in MessageStatusDB
 * and reports them to a callback. The two public getters build request parameters and pass them to
 * sendStatusRequest, which queues a MessagingRequest. When a response arrives, the "message"
 * object goes through parseSingleChatMessage or parseGroupChatMessage into parseMessageJson2. That
 * step merges the receivedAt and readAt objects into a map from recipient to a sent/delivered/read
 * time triple, then saves one row per recipient through updateStatus. parseMessageStatus does the
 * same for bulk arrays through parseTimeStamps, reusing one map and one database handle for all
 * messages.
 */
package com.welsanor.messaging.network

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Logger2
import unnamed.closeDatabase
import unnamed.useOrCreateAndClose

object MessageStatusRequest {

    /**
     * Base type for both result callbacks; the message passed to onError is either a fixed text
     * from this object or a Volley error's message, which becomes an empty string when absent.
     */
    interface MsgStatusCallback {
        fun onError(errorMsg: String)
    }

    interface SingleChatMsgStatusCallback : MsgStatusCallback {
        /**
         * clientStatus is the first saved status, or null when none was saved; statuses is the
         * full list.
         */
        fun onStatusReceived(clientStatus: MsgStatus?, statuses: List<MsgStatus>?)
    }

    interface GroupChatMsgStatusCallback : MsgStatusCallback {
        fun onStatusesReceived(statuses: List<MsgStatus>?)
    }

    /**
     * The group request sends the username as a "me" header and passes no msgId, because the group
     * parser reads the id from the response's "message.msgId".
     */
    @JvmStatic
    fun getGroupChatMessageStatus(context: Context, groupId: String, msgId: String, callback: GroupChatMsgStatusCallback, username: String = Profile.getUsername(context)) {
        val params = mapOf("messageId" to msgId, "group_id" to groupId)
        val reqHeader = mapOf("me" to username)

        sendStatusRequest(context, MessageStatusDB.TableClass.GROUP_CHAT, params, reqHeader, null, callback)
    }

    /**
     * The single-chat request puts the username in the parameters and passes msgId on, because the
     * single-chat response is saved under the requested id.
     */
    @JvmStatic
    fun getSingleChatMessageStatus(context: Context, msgId: String, callback: SingleChatMsgStatusCallback, username: String = Profile.getUsername(context)) {
        val params = mapOf("user" to username, "messageId" to msgId)

        sendStatusRequest(context, MessageStatusDB.TableClass.SINGLE_CHAT, params, null, msgId, callback)
    }

    /**
     * The callback must implement the subtype matching tc, since the response listener casts it to
     * that subtype before reporting statuses.
     */
    fun sendStatusRequest(context: Context, tc: MessageStatusDB.TableClass, params: Map<String, String>, reqHeader: Map<String, String>?, msgId: String?, callback: MsgStatusCallback) {
        val queue = Messaging.getInstance().requestQueue
        val statusAction = when (tc) {
            MessageStatusDB.TableClass.SINGLE_CHAT -> MessagingRequest.MessagingAction.GetSingleMessagesState
            MessageStatusDB.TableClass.GROUP_CHAT -> MessagingRequest.MessagingAction.GetGroupMessagesState
        }
        queue.addToRequestQueue(MessagingRequest(queue,
                statusAction, reqHeader, params,
                object : MessagingRequest.MessagingResponseListener(statusAction) {
                    override fun onResponse(response: JSONObject?) {
                        super.onResponse(response)
                        // A null response or a false or missing "success" flag ends in onError
                        // before the database is touched.
                        if (response == null) {
                            val errMsg = "getStatusForMessage with null response"
                            Logger2.error(errMsg)
                            callback.onError(errMsg)
                            return
                        }
                        val success = response.optBoolean("success", false)
                        if (!success) {
                            val errMsg = "getStatusForMessage is false"
                            Logger2.error(errMsg)
                            callback.onError(errMsg)
                            return
                        }

                        val msgDb = MessageStatusDB.getInstance(context)
                        val db = msgDb.writableDatabase

                        // A fresh map is made for each response, so times from earlier requests
                        // are not written under this message.
                        val timeMap = HashMap<String, LongArray>()
                        val returned = when (tc) {
                            // checkNotNull throws if msgId is null; only
                            // getSingleChatMessageStatus supplies one.
                            MessageStatusDB.TableClass.SINGLE_CHAT -> parseSingleChatMessage(checkNotNull(msgId), response, timeMap, msgDb, db)
                            MessageStatusDB.TableClass.GROUP_CHAT -> parseGroupChatMessage(response, timeMap, msgDb, db)
                        }

                        var errorMsg : String? = null
                        // A null result means the "message" object or its id was missing. More
                        // than one status for a single chat is reported as an error even though
                        // those rows were already written.
                        if (returned == null) {
                            errorMsg = "returned error is null"
                        } else if (tc == MessageStatusDB.TableClass.SINGLE_CHAT && returned.size > 1) {
                            errorMsg = "returned more than one status for single chat msgStatus: " + returned.size
                        }



                        if (errorMsg != null) {
                            callback.onError(errorMsg)
                            return
                        }
                        when (tc) {
                            MessageStatusDB.TableClass.SINGLE_CHAT -> {
                                val status = null
                                (callback as SingleChatMsgStatusCallback).onStatusReceived(returned?.firstOrNull() ?: status, returned)
                            }
                            MessageStatusDB.TableClass.GROUP_CHAT -> (callback as GroupChatMsgStatusCallback).onStatusesReceived(returned)
                        }
                    }

                },
                object : MessagingRequest.MessagingErrorListener(context, queue, statusAction) {
                    // Transport failures reach the callback only as a message string; the error
                    // itself is just printed.
                    override fun onErrorResponse(error: VolleyError?) {
                        super.onErrorResponse(error)
                        error?.printStackTrace()
                        val errMsg = error?.message ?: ""
                        callback.onError(errMsg)
                    }
                }
        ))
    }

    /**
     * The group variant takes msgId from the response rather than from the caller.
     */
    private fun parseGroupChatMessage(json: JSONObject?, map: HashMap<String, LongArray>, messageStatusDB: MessageStatusDB, db: SQLiteDatabase?): ArrayList<MsgStatus>? {
        return db.useOrCreateAndClose({ messageStatusDB.writableDatabase }) {
            val messageJson = json?.optJSONObject("message")
            if (messageJson == null) {
                Logger2.error("parseSingleChatMessage unable to get message json")
                return@useOrCreateAndClose null
            }
            val msgId = messageJson.optString("msgId")
            return@useOrCreateAndClose parseMessageJson2(MessageStatusDB.TableClass.GROUP_CHAT, msgId, messageJson, map, messageStatusDB, this)
        }
    }

    private fun parseSingleChatMessage(msgId: String?, json: JSONObject?, timeMap: HashMap<String, LongArray>, msgDb: MessageStatusDB, db: SQLiteDatabase?): ArrayList<MsgStatus>? {
        val messageJson = json?.optJSONObject("message")
        if (messageJson == null) {
            Logger2.error("parseSingleChatMessage unable to get message json")
            return null
        }
        return parseMessageJson2(MessageStatusDB.TableClass.SINGLE_CHAT, msgId, messageJson, timeMap, msgDb, db)
    }

    /**
     * Both time objects are merged into the caller's map, which is not cleared, so entries already
     * in it are also saved under this msgId. The database is closed at the end only when this
     * method opened it.
     */
    fun parseMessageJson2(type: MessageStatusDB.TableClass, msgId: String?, json: JSONObject?, map: HashMap<String, LongArray>, messageStatusDB: MessageStatusDB, db: SQLiteDatabase?): ArrayList<MsgStatus>? {
        Logger2.debug("parseMessageJson() = $json")

        val closeDbAfterProcess = db == null
        val db = db ?: messageStatusDB.writableDatabase

        if (json == null) {
            Logger2.error("parseMessageJson json is null")
            return null
        }

        if (msgId.isNullOrEmpty()) {
            Logger2.error("parseMessageJson msgId.isNullOrEmpty:$msgId")
            return null
        }

        val returned = ArrayList<MsgStatus>()

        val receivedAtJson = json.optJSONObject("receivedAt")
        val readAtJson = json.optJSONObject("readAt")

        recordTimestamps(map, receivedAtJson, MessageStatusDB.MsgStatusEvent.DELIVERED)
        recordTimestamps(map, readAtJson, MessageStatusDB.MsgStatusEvent.READ)

        // Triples built by recordTimestamps always hold three values, so the size guard only stops
        // on arrays the caller put in the map.
        for (entry in map) {
            val to = entry.key
            val times = entry.value
            if (times.size < 3) {
                Logger2.error("parseMessageJson times.length < 3:%d", times.size)
                break
            }

            // If updateStatus throws, the exception is printed and that recipient is skipped; the
            // "saved status" debug line still runs.
            try {
                // recordTimestamps is only given delivered and read times here, so the sent slot
                // stays -1 for new recipients and resolves to nullLongDefault.
                val sentAt = resolveId(times[0])
                val deliveredAt = resolveId(times[1])
                val readAt = resolveId(times[2])

                try {
                    val record = messageStatusDB.updateStatus(type, msgId, to, true, db, sentAt, deliveredAt, readAt)
                    returned.add(record)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            Logger2.debug("msgId $msgId saved status")
        }

        // This case is only logged here; sendStatusRequest is what turns it into an error.
        if (type == MessageStatusDB.TableClass.SINGLE_CHAT && returned.size > 1) {
            Logger2.error("parseMessageJson for single chat, result size > 1:${returned.size}")
        }

        if (closeDbAfterProcess) {
            db.closeDatabase()
        }
        return returned
    }

    // -1 marks a time that was not set
    fun resolveId(id: Long): Long? {
        // Only the -1 sentinel is replaced. A real 0, such as a server value of "0" seconds,
        // passes through unchanged, unlike in positiveIdOrNullOf.
        if (id == -1L) {
            return MessageStatusDB.nullLongDefault
        }
        return id
    }

    /**
     * One database handle and one map serve every message. notifyDataChanged runs once, after both
     * arrays are processed, and the method returns true whatever was saved.
     */
    fun parseMessageStatus(singleChatMessages: JSONArray?, groupChatMessages: JSONArray?, messageStatusDB: MessageStatusDB): Boolean {
        val db = messageStatusDB.writableDatabase
        val timeMap = HashMap<String, LongArray>()
        val singleCount = singleChatMessages?.length() ?: 0
        val groupCount = groupChatMessages?.length() ?: 0
        Logger2.info("parseMessageStatus started, for single messages:%d, group:%d", singleCount, groupCount)
        if (singleChatMessages != null && singleChatMessages.length() > 0) {
            for (i in 0 until singleChatMessages.length()) {
                // optJSONObject yields null for elements that are not objects, and parseTimeStamps
                // turns those into an empty result.
                val json = singleChatMessages.optJSONObject(i)
                parseTimeStamps(MessageStatusDB.TableClass.SINGLE_CHAT, json, timeMap, messageStatusDB, db)
            }
        }

        if (groupChatMessages != null && groupChatMessages.length() > 0) {
            for (i in 0 until groupChatMessages.length()) {
                val json = groupChatMessages.optJSONObject(i)
                parseTimeStamps(MessageStatusDB.TableClass.GROUP_CHAT, json, timeMap, messageStatusDB, db)
            }
        }
        messageStatusDB.notifyDataChanged()
        Logger2.info("parseMessageStatus finished")

        return true
    }

    /**
     * This differs from parseMessageJson2 in several ways: it clears the map first, skips messages
     * without an id, and turns 0 and -1 times into null. It also passes an extra true flag to
     * updateStatus and does not catch its exceptions, so a failure stops the whole
     * parseMessageStatus loop.
     */
    fun parseTimeStamps(type: MessageStatusDB.TableClass, msgJson: JSONObject?, map: HashMap<String, LongArray>, messageStatusDB: MessageStatusDB, db: SQLiteDatabase?): List<MsgStatus> {
        return if (msgJson == null) emptyList() else db.useOrCreateAndClose({ messageStatusDB.writableDatabase }) {
            // The map is shared across the loop in parseMessageStatus; without clearing it, the
            // previous message's recipients would be written again under this msgId.
            map.clear()

            val returned = ArrayList<MsgStatus>()

            val msgId = msgJson.optString("msgId").takeIf { it.isNotEmpty() } ?: return@useOrCreateAndClose emptyList()
            val receivedAtJson = msgJson.optJSONObject("receivedAt")
            val readAtJson = msgJson.optJSONObject("readAt")
            recordTimestamps(map, receivedAtJson, MessageStatusDB.MsgStatusEvent.DELIVERED)
            recordTimestamps(map, readAtJson, MessageStatusDB.MsgStatusEvent.READ)
            for (entry in map) {
                val to = entry.key
                val times = entry.value
                if (times.size < 3) {
                    Logger2.error("parseTimeStamps times.length < 3:%d", times.size)
                    break
                }

                val record = messageStatusDB.updateStatus(type, msgId, to, true, this, positiveIdOrNullOf(times[0]), positiveIdOrNullOf(times[1]), positiveIdOrNullOf(times[2]), true)
                returned.add(record)
            }
            return@useOrCreateAndClose returned
        }
    }

    /**
     * Worked cases: -1 gives null, 0 gives null, 90000 gives 90000.
     */
    private fun positiveIdOrNullOf(id: Long): Long? {
        if (id > 0) {
            return id
        }
        return null
    }

    /**
     * Each key of the JSON object is a recipient and each value is a time for the given event. A
     * recipient listed in both receivedAt and readAt shares one triple, so both times land in the
     * same array.
     */
    private fun recordTimestamps(timeMap: HashMap<String, LongArray>, json: JSONObject?, status: MessageStatusDB.MsgStatusEvent) {
        if (json == null) return
        for (to in json.keys()) {
            // seconds from the server, stored as milliseconds
            val millis = json.optLong(to, 0L) * 1000
            var times = timeMap[to]
            if (times == null) {
                // index 0: sent, 1: delivered, 2: read; -1 when not set
                times = LongArray(3)
                for (i in 0 until 3) {
                    times[i] = -1L
                }
                timeMap[to] = times
            }
            // The calls in this object pass only DELIVERED or READ, so the SENT branch is reached
            // only through other callers.
            when (status) {
                MessageStatusDB.MsgStatusEvent.SENT -> {
                    times[0] = millis
                }
                MessageStatusDB.MsgStatusEvent.DELIVERED -> {
                    times[1] = millis
                }
                MessageStatusDB.MsgStatusEvent.READ -> {
                    times[2] = millis
                }
            }
        }
    }
}
