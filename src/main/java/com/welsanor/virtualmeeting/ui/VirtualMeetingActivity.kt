package com.welsanor.virtualmeeting.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseActivity
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.edit.VMEditActivity
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListFragment
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListPresenter
import unnamed.MeetingDependencies

/**
 * The virtual meetings screen opened from the dialer: the user's virtual meetings, listed by
 * [VirtualMeetingListFragment] and its presenter over the shared repository. A chosen meeting
 * opens in [VMEditActivity], and so does a new one (the action bar's create item: launched without an
 * id, it opens in CREATE mode).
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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, CREATE_ITEM, Menu.NONE, R.string.virtual_meeting_title_create)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != CREATE_ITEM) return super.onOptionsItemSelected(item)
        VMEditActivity.launch(this)
        return true
    }

    companion object {
        private const val CREATE_ITEM = Menu.FIRST
        private const val LIST_TAG = "virtual_meeting_list"
    }
}
