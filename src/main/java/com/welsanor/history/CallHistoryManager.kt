package com.welsanor.history

import android.content.Context
import com.welsanor.history.v2.data.source.local.CallDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.CallHistoryDbHelper
import com.welsanor.history.v2.model.CallLog

class CallHistoryManager {
    companion object {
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
