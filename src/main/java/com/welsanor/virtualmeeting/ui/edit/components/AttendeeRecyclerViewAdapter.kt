package com.welsanor.virtualmeeting.ui.edit.components

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.welsanor.virtualmeeting.data.model.Attendee

class AttendeeRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var listener: Listener

    private var attendees: List<Attendee> = emptyList()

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

    class AttendeeViewHolder(val cell: AttendeeCell) : RecyclerView.ViewHolder(cell)

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * The caller redraws the list after this.
     */
    fun setAttendees(attendees: List<Attendee>) {
        this.attendees = ArrayList(attendees)
    }

    /** The position of the attendee in the list, -1 when it is not there. */
    fun indexOf(attendee: Attendee): Int = attendees.indexOf(attendee)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        AttendeeViewHolder(AttendeeCell(parent.context, null))

    override fun getItemCount(): Int = attendees.size

    /**
     * A tap on a row looks the attendee up through the listener.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell = (holder as AttendeeViewHolder).cell
        val attendee = attendees[position]
        cell.setAttendee(attendee)
        cell.setOnClickListener { getListener(this).findAttendee(attendee) }
    }
}
