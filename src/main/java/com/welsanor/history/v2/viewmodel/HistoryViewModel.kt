/*
 * Builds the call-log list shown in history, along with loading and empty-message state. Setting
 * refreshTrigger re-runs a chain: it queries the repository for the current account, limited by
 * the list-size preference, drops repeated identical results, then passes each list through
 * FilterMapper into filterByMode. applyFilterMode must run before the list appears, because it is
 * the only code that sets refreshTrigger, and the initial false value already starts one query.
 */
package com.welsanor.history.v2.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.history.R
import com.welsanor.history.v2.model.CallLog
import com.welsanor.history.v2.data.source.HistoryRepository
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val app: Application,
    private val historyRepository: HistoryRepository
) : ViewModel() {

    private val refreshTrigger = MutableLiveData(false)
    private val loadingData = MutableLiveData(false)
    private val emptyMessageData = MutableLiveData<String>()

    // 0 shows all calls, 1 shows only missed calls
    private var filterMode = 0

    val loading: LiveData<Boolean> = loadingData
    val emptyMessage: LiveData<String> = emptyMessageData

    /**
     * The account id and list size are read again on every trigger, so a changed preference takes
     * effect only on the next refresh.
     */
    val callLogs: LiveData<List<CallLog>> = Transformations.switchMap(refreshTrigger) {
        val logs = Transformations.distinctUntilChanged(
            historyRepository.getCallLogs(
                CallLog.getAccountId(app),
                readListSizePreference()
            )
        )
        // filterByMode reads filterMode each time a new list arrives, so the mode set before the
        // trigger decides the result.
        Transformations.switchMap(logs, FilterMapper(this))
    }

    fun setLoading(value: Boolean) {
        loadingData.value = value
    }

    fun applyFilterMode(mode: Int) {
        filterMode = mode
        emptyMessageData.value = app.getString(
            if (mode == 1) {
                R.string.no_missed_call_history
            } else {
                R.string.no_call_history
            }
        )
        // LiveData dispatches every assignment, so setting true again still re-runs the query.
        refreshTrigger.value = true
    }

    fun deleteCallLogById(callId: String) {
        viewModelScope.launch {
            historyRepository.deleteCallLogById(callId)
        }
    }

    fun clearAllCallLogs() {
        viewModelScope.launch {
            historyRepository.clearAllCallLogs(CallLog.getAccountId(app))
            // Reset only after clearAllCallLogs returns, so loading covers the whole clear.
            loadingData.value = false
        }
    }

    fun filterByMode(list: List<CallLog>): LiveData<List<CallLog>> {
        val liveData = MutableLiveData<List<CallLog>>()
        val filtered = when (filterMode) {
            // Any mode other than 1, such as 2, falls to the else branch and shows the full list.
            1 -> list.filter { it.type == "Missed" }
            else -> list
        }
        liveData.value = filtered
        return liveData
    }

    private fun readListSizePreference(): Int {
        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(app)
        val key = app.getString(R.string.pref_default_history_list_size)
        // If the key has no stored value, the list is limited to 200 entries.
        return preferences.getInt(key, 200)
    }
}
