package com.welsanor.virtualmeeting.ui.edit.components

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.virtualmeeting.data.model.Attendee

class AttendeeRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var listener: Listener

    companion object {
        enum class Changes {
            DATA_SET_CHANGED, EDITABLE_CHANGED
        }

        /**
         * listener is lateinit, so calling this before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        fun getListener(adapter: AttendeeRecyclerViewAdapter): Listener = adapter.listener

    }

    interface Listener {
        fun findAttendee(attendee: Attendee)
    }

}
