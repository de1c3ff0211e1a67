/*
 * Forwards a chosen attendee to the adapter's listener, which must be set first because it is
 * lateinit.
 */
package com.welsanor.virtualmeeting.ui.edit.components

import com.welsanor.virtualmeeting.data.model.Attendee

private class AttendeeSelectedAction(private val adapter: AttendeeRecyclerViewAdapter): (Attendee) -> Unit {
    override fun invoke(it: Attendee) =
        AttendeeRecyclerViewAdapter.getListener(adapter).findAttendee(it)
}
