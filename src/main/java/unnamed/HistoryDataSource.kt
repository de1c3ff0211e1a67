package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.history.v2.model.CallLog

/**
 * The call history as the history screen reads it (HistoryRepository). type is the number of
 * newest rows to load.
 */
interface HistoryDataSource {
    fun getCallLogs(owner: String, type: Int): LiveData<List<CallLog>>

    suspend fun deleteCallLogById(callId: String)

    suspend fun clearAllCallLogs(owner: String)
}
