/*
 * Loads virtual meetings from the repository and pushes them to the attached screen, filtered by
 * the current meeting type and an optional search key, while notifying an optional listener. The
 * selected type and search key are shared state, so changing the type reuses any active search.
 * Each load runs in a coroutine launched on networkContext, whose handler logs a failure and shows
 * it on the screen.
 */
package com.welsanor.virtualmeeting.ui.list

import android.content.Context
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BasePresenter
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.data.source.VirtualMeetingRepository
import unnamed.Logger2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class VirtualMeetingListPresenter(
    val context: Context,
    private val repository: VirtualMeetingRepository,
    private val view: VirtualMeetingListScreen,
    private val listener: Listener?
) : BasePresenter(), VirtualMeetingListView {

    private var meetings = arrayListOf<VirtualMeeting>()
    private var type = VirtualMeetingType.ON_GOING
    /**
     * Empty means no search; in that case setMeetingType loads by type only.
     */
    private var searchKey = ""

    /**
     * Adds NetworkExceptionHandler under the CoroutineExceptionHandler key, so it replaces any
     * handler with that key already in coroutineContext and receives uncaught failures of the
     * loads.
     */
    val networkContext = coroutineContext + NetworkExceptionHandler(CoroutineExceptionHandler, this)

    init {
        // Registers with the screen at construction, before any load can be requested.
        view.setPresenter(this)
    }

    override fun reload() {
        // Empties the list, then reloads by type only; the search key is not applied.
        view.clearMeetings()
        loadVirtualMeetings(false)
    }

    override fun filterVirtualMeetings(newSearchKey: String) {
        searchKey = newSearchKey
        if (view.isAttached()) {
            // Pull-to-refresh is allowed only without a search key: "ab" disables it and ""
            // enables it again.
            view.setRefreshEnabled(searchKey.isEmpty())
            view.setRefreshing(true)
        }
        launch(networkContext) {
            // Fetch call-to info in parallel; awaited once the list has been shown
            val callToResult = async { repository.fetchCallTo() }
            meetings = repository.getVirtualMeetings(searchKey, type) as ArrayList<VirtualMeeting>
            if (view.isAttached()) {
                // Results are shown; no results for a non-empty key shows a no-results message; no
                // results with an empty key just clears the list.
                if (meetings.isNotEmpty() || newSearchKey.isNotEmpty()) {
                    if (meetings.isNotEmpty())
                        view.showMeetings(meetings)
                    else view.showNoResults(newSearchKey)
                } else {
                    view.clearMeetings()
                }
                view.setRefreshing(false)
            }
            // The call-to fetch runs alongside the list load and is awaited only after the list is
            // on screen, so it does not delay the list.
            callToResult.await()
        }

    }

    override fun setMeetingType(newType: VirtualMeetingType) {
        type = newType
        // Reruns an active search with the new type, so the filter is kept.
        if (searchKey.length > 0) {
            filterVirtualMeetings(searchKey)
        } else {
            view.setRefreshing(true)
            launch(networkContext) {
                val callToResult = async { repository.fetchCallTo() }

                meetings = repository.getVirtualMeetings(type = type) as ArrayList<VirtualMeeting>
                if (view.isAttached()) {
                    if (meetings.isNotEmpty())
                        view.showMeetings(meetings)
                    else view.clearMeetings()
                    view.setRefreshing(false)
                }
                callToResult.await()

            }
        }
    }

    override fun showMeetingDetail(meeting: VirtualMeeting) {
        listener?.onMeetingSelected(meeting)
    }

    override fun showError(error: String) {
        view.showError(error)
    }

    override fun loadVirtualMeetings(force: Boolean) {

        view.setRefreshing(true)
        listener?.onLoadingStarted()
        launch(networkContext) {
            try {
                if (force)
                    // A forced load drops cached data so the repository fetches again.
                    repository.clearCache()

                meetings = repository.getVirtualMeetings(type = type) as ArrayList<VirtualMeeting>
                if (view.isAttached()) {
                    if (meetings.isNotEmpty())
                        view.showMeetings(meetings)
                    else view.clearMeetings()
                }
                // Reached only if loading succeeded; a failure skips it and goes to the exception
                // handler.
                listener?.onMeetingsLoaded()
            } finally {
                // Runs on success or failure, so the spinner always stops, even when the screen is
                // detached.
                view.setRefreshing(false)

            }
        }
    }

    private suspend fun deleteVirtualMeeting(ids: Array<String>) {
        repository.deleteVirtualMeetings(ids.toList()).filter { it.second }.map { it.first }.mapNotNull { deletedId -> meetings.find { it.meetingId == deletedId } }.mapNotNull {
            meetings.remove(it)
        }
        view.showMeetings(meetings)
    }


    interface Listener {
        fun onMeetingsLoaded()
        fun onMeetingSelected(meeting: VirtualMeeting)
        fun onLoadingStarted()
    }

    class NetworkExceptionHandler(key: CoroutineExceptionHandler.Key, val presenter: VirtualMeetingListPresenter) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger2.error("networkContext exception were thrown: ${exception.javaClass.simpleName}, msg:${exception.message}")
            // Appends the exception message to the localized network-failure text, or appends
            // nothing when the message is null.
            presenter.view.showError("${presenter.view.getStringFormatted(R.string.vm_error_unknown_network_failure)}${exception.message ?: ""}")
        }

    }
}
