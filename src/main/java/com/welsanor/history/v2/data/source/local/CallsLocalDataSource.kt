/*
 * Adapts the calls DAO to CallsDataSource. Queries and inserts pass straight through, while
 * deletes run on its I/O dispatcher.
 */
package com.welsanor.history.v2.data.source.local

import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.welsanor.history.v2.model.CallLog
import unnamed.CallsDao
import unnamed.CallsDataSource

class CallsLocalDataSource(
        private val tasksDao: CallsDao,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CallsDataSource {

    override fun getCallLogs(owner: String, type: Int): LiveData<List<CallLog>> = tasksDao.getCallLogs(owner, type)

    override suspend fun insertLog(log: CallLog) = tasksDao.insertLog(log)

    /**
     * Deletes switch to the I/O dispatcher here as well as in the repository, so a caller that
     * skips the repository still runs them off its own thread.
     */
    override suspend fun deleteCallLogById(callId: String) {
        withContext(ioDispatcher) {
            tasksDao.deleteCallLogById(callId)
        }
    }

    override suspend fun clearAllCallLogs(owner: String) {
        withContext(ioDispatcher) {
            tasksDao.clearAllCallLogs(owner)
        }
    }
}
