package com.welsanor.history.v2.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.welsanor.history.v2.model.CallLog

/**
 * Maps call logs to a live list filtered by the view model's current filter mode.
 */
class FilterMapper(private val viewModel: HistoryViewModel) :
    Function<List<CallLog>, LiveData<List<CallLog>>> {
    /**
     * Uses the view model's filter mode at each call, not when this mapper is built.
     */
    override fun apply(input: List<CallLog>): LiveData<List<CallLog>> {
        return viewModel.filterByMode(input)
    }
}
