/*
 * Declares what the Virtual Meeting list screen offers its presenter: refresh control, an
 * empty-result message for a search key, the meetings or an error, plus lifecycle and formatted
 * strings.
 */
package com.welsanor.virtualmeeting.ui.list

import com.welsanor.virtualmeeting.base.FormattedStringProvider
import com.welsanor.virtualmeeting.base.Lifecycled
import com.welsanor.virtualmeeting.data.model.VirtualMeeting

/**
 * The screen side of the Virtual Meeting list, driven by [VirtualMeetingListPresenter].
 */
interface VirtualMeetingListScreen : Lifecycled, FormattedStringProvider {
    fun setPresenter(presenter: VirtualMeetingListView)

    fun setRefreshing(refreshing: Boolean)

    fun setRefreshEnabled(refreshable: Boolean)

    fun showNoResults(searchKey: String)

    fun showMeetings(meetings: List<VirtualMeeting>)

    fun clearMeetings()

    fun showError(msg: CharSequence)
}
