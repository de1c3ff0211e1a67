/*
 * Serves call history to the app. Reads pass straight through to the local data source as
 * LiveData, while every write suspends and runs on the I/O dispatcher. One shared instance is
 * built lazily over the database's calls DAO.
 */
package com.welsanor.history.v2.data.source

import android.app.Application
import androidx.lifecycle.LiveData
import com.welsanor.history.v2.data.source.local.CallDatabase
import com.welsanor.history.v2.data.source.local.CallsLocalDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.welsanor.history.v2.model.CallLog
import unnamed.CallsDataSource
import unnamed.HistoryDataSource

class HistoryRepository(
        private val localDataSource: CallsDataSource,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : HistoryDataSource {

    companion object {
        /**
         * Volatile so that a thread reading INSTANCE without the lock sees a fully published
         * repository.
         */
        @Volatile
        private var INSTANCE: HistoryRepository? = null

        fun getInstance(app: Application): HistoryRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null test inside the lock stops two threads that both saw null from
                // each building an instance.
                INSTANCE ?: HistoryRepository(
                        CallsLocalDataSource(
                                CallDatabase.getInstance(app).callsDao()
                        )
                ).also { INSTANCE = it }
            }
        }
    }

    override fun getCallLogs(owner: String, type: Int): LiveData<List<CallLog>> {
        return localDataSource.getCallLogs(owner, type)
    }

    override suspend fun deleteCallLogById(callId: String) {
        withContext(ioDispatcher) {
            localDataSource.deleteCallLogById(callId)
        }
    }

    override suspend fun clearAllCallLogs(owner: String) {
        withContext(ioDispatcher) {
            localDataSource.clearAllCallLogs(owner)
        }
    }

    /**
     * Not declared in HistoryDataSource, so inserting needs the concrete repository type.
     */
    suspend fun insertLog(logModel: CallLog) {
        withContext(ioDispatcher) {
            localDataSource.insertLog(logModel)
        }
    }
}
