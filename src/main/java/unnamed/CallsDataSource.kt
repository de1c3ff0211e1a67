package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.history.v2.model.CallLog

/**
 * Where the call history is kept (CallsLocalDataSource: the Room database). type is the number of
 * newest rows to load.
 */
interface CallsDataSource {
    fun getCallLogs(owner: String, type: Int): LiveData<List<CallLog>>

    suspend fun insertLog(log: CallLog)

    suspend fun deleteCallLogById(callId: String)

    suspend fun clearAllCallLogs(owner: String)
}
