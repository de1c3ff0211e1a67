/*
 * Binds a list of meetings into calendar-style rows, where each row shows a meeting's title, a
 * duration subtitle and its start time. The day and weekday are shown only when the row's date
 * differs from the row just above it. Month and year are shown only when the month or year
 * differs, so rows on the same date read as one group. Each row is compared only with the previous
 * list entry. A tap on a row passes the meeting at the holder's current position to the optional
 * listener.
 */
package com.welsanor.virtualmeeting.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting

import java.text.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import androidx.core.view.ViewCompat

class VirtualMeetingAdapter(
        private val context: Context,
        private val virtualMeetings: List<VirtualMeeting>,
        private val listener: VirtualMeetingListPresenter.Listener?
) : RecyclerView.Adapter<VirtualMeetingAdapter.ViewHolder>() {
    private val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    /**
     * Short, locale-dependent time format used for the start time shown in the status text.
     */
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Built once from the adapter's context and reused for every row that onCreateViewHolder
     * inflates.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val virtualMeeting = virtualMeetings[position]
        // One Calendar is reused: its fields are first copied into the locals below, then it is
        // moved to the previous meeting's start. The later comparisons therefore read the previous
        // date, and this order of steps must be kept.
        val currentDate = Calendar.getInstance()
        currentDate.time = virtualMeeting.startTimeDate

        val month = currentDate.get(Calendar.MONTH)
        val year = currentDate.get(Calendar.YEAR)
        val day = currentDate.get(Calendar.DAY_OF_MONTH)
        val dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK)
        var upcomingMeeting: VirtualMeeting? = null

        // The first row has no predecessor, so upcomingMeeting stays null and both headers are
        // shown.
        if (position > 0) {
            upcomingMeeting = virtualMeetings[position - 1]
            currentDate.time = upcomingMeeting.startTimeDate
        }

        // The row is on the same calendar date as the row above, so the day column is hidden. The
        // texts are cleared because recycled holders can still carry text from an earlier binding.
        if (upcomingMeeting != null &&
                day == currentDate[Calendar.DAY_OF_MONTH] &&
                dayOfWeek == currentDate[Calendar.DAY_OF_WEEK] &&
                month == currentDate[Calendar.MONTH] &&
                year == currentDate[Calendar.YEAR]
        ) {
            viewHolder.dayOfMonthText.visibility = View.GONE
            viewHolder.dayOfWeekText.visibility = View.GONE
            viewHolder.dayOfMonthText.text = ""
            viewHolder.dayOfWeekText.text = ""
        } else {
            viewHolder.dayOfMonthText.visibility = View.VISIBLE
            viewHolder.dayOfWeekText.visibility = View.VISIBLE
            viewHolder.dayOfMonthText.text = day.toString()
            // DAY_OF_WEEK yields SUNDAY through SATURDAY, so the else branch covers Saturday.
            viewHolder.dayOfWeekText.text = when (dayOfWeek) {
                Calendar.SUNDAY -> "SUN"
                Calendar.MONDAY -> "MON"
                Calendar.TUESDAY -> "TUE"
                Calendar.WEDNESDAY -> "WED"
                Calendar.THURSDAY -> "THU"
                Calendar.FRIDAY -> "FRI"
                else -> "SAT"
            }
        }

        // Checked separately from the day so a new day within the same month shows only the day.
        // For example, a meeting on March 3 below one on March 1 shows "3" and its weekday but
        // hides the month and year.
        if (upcomingMeeting != null &&
            month == currentDate[Calendar.MONTH] &&
            year == currentDate[Calendar.YEAR]
        ) {
            viewHolder.monthText.visibility = View.GONE
            viewHolder.yearText.visibility = View.GONE
            viewHolder.monthText.text = ""
            viewHolder.yearText.text = ""
        } else {
            viewHolder.monthText.visibility = View.VISIBLE
            viewHolder.yearText.visibility = View.VISIBLE
            viewHolder.yearText.text = year.toString()
            // Month names come from string resources and are uppercased in the default locale. The
            // else branch covers DECEMBER.
            viewHolder.monthText.text = context.getString(
                    when (month) {
                        Calendar.JANUARY -> R.string.january
                        Calendar.FEBRUARY -> R.string.february
                        Calendar.MARCH -> R.string.march
                        Calendar.APRIL -> R.string.april
                        Calendar.MAY -> R.string.may
                        Calendar.JUNE -> R.string.june
                        Calendar.JULY -> R.string.july
                        Calendar.AUGUST -> R.string.august
                        Calendar.SEPTEMBER -> R.string.september
                        Calendar.OCTOBER -> R.string.october
                        Calendar.NOVEMBER -> R.string.november
                        else -> R.string.december
                    }
            ).uppercase(java.util.Locale.getDefault())
        }

        viewHolder.titleText.setText(virtualMeeting.title)

        // The duration is split into whole days, hours and minutes, and TimeUnit.convert truncates
        // each part. For example, 93,780,000 ms gives 1 day; 93,780,000 − 86,400,000 = 7,380,000
        // ms gives 2 hours; 7,380,000 − 7,200,000 = 180,000 ms gives 3 minutes. Leftover seconds
        // are dropped.
        val duration = virtualMeeting.stopTimeDate.time -
                virtualMeeting.startTimeDate.time
        val durationDays = TimeUnit.DAYS.convert(
                duration, TimeUnit.MILLISECONDS)
        Calendar.getInstance().apply {
            timeInMillis = duration
        }
        val durationHours = TimeUnit.HOURS.convert(
                duration - TimeUnit.DAYS.toMillis(durationDays),
                TimeUnit.MILLISECONDS)
        val durationMinutes = TimeUnit.MINUTES.convert(
                (duration) - (
                        TimeUnit.DAYS.toMillis(durationDays) +
                                TimeUnit.HOURS.toMillis(durationHours)),
                TimeUnit.MILLISECONDS)
        // The format is picked by which parts are non-zero. For example, 1 day 0 hours 30 minutes
        // uses vm_d_min. A duration under one minute falls through to vm_min with 0.
        viewHolder.subtitleText.text = if (
                durationDays > 0 && durationHours > 0 && durationMinutes > 0) {
            // d hr min
            context.getString(
                    R.string.vm_d_hr_min, durationDays, durationHours, durationMinutes)
        } else if (durationDays > 0 && durationHours > 0) {
            // d hr
            context.getString(R.string.vm_d_hr, durationDays, durationHours)
        } else if (durationDays > 0 && durationMinutes > 0) {
            // d min
            context.getString(R.string.vm_d_min, durationDays, durationMinutes)
        } else if (durationDays > 0) {
            // d
            context.getString(R.string.vm_d, durationDays)
        } else if (durationHours > 0 && durationMinutes > 0) {
            // hr min
            context.getString(R.string.vm_hr_min, durationHours, durationMinutes)
        } else if (durationHours > 0) {
            context.getString(R.string.vm_hr, durationHours)
        } else {
            context.getString(R.string.vm_min, durationMinutes)
        }
        viewHolder.statusText.text = timeFormat.format(virtualMeeting.startTimeDate)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself, while viewGroup still
     * supplies the layout params.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view = inflater.inflate(R.layout.adapter_virtual_meeting, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return virtualMeetings.size
    }

    /**
     * Declared inner so the click handler can reach the adapter's virtualMeetings and listener.
     */
    inner class ViewHolder constructor(
            view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.tvTitle)
        val subtitleText: TextView = view.findViewById(R.id.tvPrimarySubtitle)
        val statusText: TextView = view.findViewById(R.id.tvStatus)
        val dayOfMonthText: TextView = view.findViewById(R.id.tvDayOfMonth)
        val dayOfWeekText: TextView = view.findViewById(R.id.tvDayOfWeek)
        val monthText: TextView = view.findViewById(R.id.tvMonth)
        val yearText: TextView = view.findViewById(R.id.tvYear)
        private val dayLayout: LinearLayout = view.findViewById(R.id.llDay)
        private val monthLayout: LinearLayout = view.findViewById(R.id.llMonth)
        private val rootLayout: RelativeLayout = view.findViewById(R.id.rlVm)

        init {
            // adapterPosition is read when the click happens, not when the holder is bound, so it
            // follows the holder's current place in the list.
            rootLayout.setOnClickListener {
                listener?.onMeetingSelected(virtualMeetings[adapterPosition])
            }
            // ViewCompat applies the 2f elevation to the day column, the month column and the row.
            ViewCompat.setElevation(dayLayout, 2f)
            ViewCompat.setElevation(monthLayout, 2f)
            ViewCompat.setElevation(rootLayout, 2f)
        }
    }

    companion object {
        private val TAG = VirtualMeetingAdapter::class.java.simpleName
    }
}
