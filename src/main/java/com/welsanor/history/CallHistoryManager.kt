package com.welsanor.history

import android.content.Context
import com.welsanor.history.v2.data.source.local.CallDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.CallHistoryDbHelper
import com.welsanor.history.v2.model.CallLog
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.CallHistoryRecord
import unnamed.Logger2

class CallHistoryManager {
    companion object {
        /** Opens the call history database when the application starts. */
        fun init(context: Context) {
            CallDatabase.getInstance(context)
        }

        /**
         * Logs a finished call (LinphoneManager.buildCallRecord) for the signed-in account: the
         * other party is the caller of an incoming call and the callee of an outgoing one.
         */
        fun save(context: Context, record: CallHistoryRecord) {
            val incoming = record.direction == "CallIncoming"
            val name = if (incoming) record.fromName else record.toName
            val uri = if (incoming) record.fromUri else record.toUri
            // "sip:1001@host" -> "1001"
            val number = uri.removePrefix("sip:").substringBefore("@")
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(record.startDate)?.time
                    ?: System.currentTimeMillis()
            insertCallLog(context, CallLog(record.callId, CallLog.getAccountId(context), record.status, time,
                    record.duration, name ?: "", number, record.video))
        }

        /**
         * Remote wipe: removes the calls the signed-in account logged with this client, [client]
         * being the name the app logs its calls under.
         */
        fun recordCall(context: Context, client: String) {
            val owner = CallLog.getAccountId(context)
            Logger2.debug("Wiping the call history of %s (%s)", owner, client)
            CoroutineScope(Dispatchers.IO).launch {
                CallDatabase.getInstance(context).callsDao().clearAllCallLogs(owner)
            }
        }

        fun hasHistory(context: Context, owner: String): Boolean {
            // Each call opens and closes its own helper.
            val helper = CallHistoryDbHelper(context)
            helper.open()
            val result = helper.hasRecords(owner)
            helper.close()
            return result
        }

        fun clearHistory(context: Context) {
            val helper = CallHistoryDbHelper(context)
            helper.open()
            helper.clear()
            helper.close()
        }

        /**
         * Returns before the row is written; the insert runs in a new IO scope, so callers see no
         * completion or error.
         */
        fun insertCallLog(context: Context, callLog: CallLog) {
            val callHistoryScope = CoroutineScope(Dispatchers.IO)

            callHistoryScope.launch {
                CallDatabase.getInstance(context).callsDao().insertLog(callLog)
            }
        }
    }
}
