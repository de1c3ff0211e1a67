package unnamed;

import androidx.lifecycle.LiveData;

import com.welsanor.history.v2.model.CallLog;

import java.util.List;

/**
 * Room DAO of the call history (CallsDao_Impl). The writes block the calling thread, so callers
 * run them off the main thread.
 */
public interface CallsDao {

    /** The newest [limit] calls of [owner], newest first; updates whenever call_logs changes. */
    LiveData<List<CallLog>> getCallLogs(String owner, int limit);

    /** A row with the same id is replaced. */
    void insertLog(CallLog log);

    void deleteCallLogById(String callId);

    void clearAllCallLogs(String owner);
}
