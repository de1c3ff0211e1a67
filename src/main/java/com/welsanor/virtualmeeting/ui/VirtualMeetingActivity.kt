package com.welsanor.virtualmeeting.ui

import android.os.Bundle
import com.welsanor.virtualmeeting.base.BaseActivity
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.edit.VMEditActivity
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListFragment
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListPresenter
import unnamed.MeetingDependencies

/**
 * The virtual meetings screen opened from the dialer: the user's virtual meetings, listed by
 * [VirtualMeetingListFragment] and its presenter over the shared repository. A chosen meeting
 * opens in [VMEditActivity].
 */
class VirtualMeetingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager has restored the list; it gets a new presenter.
        val fragment = supportFragmentManager.findFragmentByTag(LIST_TAG) as? VirtualMeetingListFragment
            ?: VirtualMeetingListFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, it, LIST_TAG)
                    .commit()
            }
        VirtualMeetingListPresenter(this, MeetingDependencies.INSTANCE.getRepository(this), fragment,
            object : VirtualMeetingListPresenter.Listener {
                override fun onMeetingsLoaded() {}

                override fun onLoadingStarted() {}

                override fun onMeetingSelected(meeting: VirtualMeeting) {
                    VMEditActivity.launch(this@VirtualMeetingActivity, meeting.meetingId)
                }
            })
    }

    companion object {
        private const val LIST_TAG = "virtual_meeting_list"
    }
}
