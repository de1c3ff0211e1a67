/*
 * A form cell that shows a meeting's start and end as formatted text and lets the user change
 * either one by tapping it, which opens a date picker and then a time picker. The shared calendar
 * holds the value being edited, and pendingAction records which end the chain is editing:
 * showDatePicker sets it, and onTimeSet uses it and clears it. The chosen time goes through
 * updateDate, which may push the end forward, and then through setDateRangeAndNotify to the base
 * class. fragmentManagerGetter must be set before any picker opens, and taps do nothing until
 * setAllowModify(true).
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import unnamed.DateFormatUtils
import unnamed.DateRange

class EditCellDateTime @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.VirtualMeetingTheme_Detail_Cell
) : EditCellAbs<VirtualMeeting, DateRange>(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    /**
     * Supplies the fragment manager the dialogs are shown in; both picker methods throw
     * IllegalStateException from checkNotNull while it is null.
     */
    var fragmentManagerGetter: (() -> FragmentManager)? = null

    /**
     * Gate read by onClick; it starts false, so a new cell ignores taps.
     */
    private var allowModify = false
    private lateinit var meetingTimeText: AppCompatTextView
    private lateinit var startText: AppCompatTextView
    private lateinit var startLayout: RelativeLayout
    private lateinit var endText: AppCompatTextView
    private lateinit var endLayout: RelativeLayout

    /**
     * Scratch value for one picker chain: showDatePicker seeds it from the chosen end, onDateSet
     * writes the day, onTimeSet writes the hour, minute and second, and the pending action reads
     * calendar.time.
     */
    private val calendar = Calendar.getInstance()
    /**
     * These two fields hold the range last passed to setDateRangeAndNotify; updateDate and
     * showDatePicker read them.
     */
    private var startDate: Date = Date()
    private var endDate: Date = Date()
    /**
     * Which end the open chain edits; it is null when no chain is in progress.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Title for the time picker, chosen at the date step because showTimePicker cannot tell which
     * end is being edited.
     */
    private var pickerLabel: String? = null

    /**
     * calendar.time returns a new Date, so later edits to the calendar do not change the stored
     * start.
     */
    private val onStartSet: () -> Unit = {
        updateDate(calendar.time, isStart = true, isChangeFromUI = true)
        pendingAction = null
    }
    private val onStopSet: () -> Unit = {
        updateDate(calendar.time, isStart = false, isChangeFromUI = true)
        pendingAction = null
    }
    private val pickerCallbacks = PickerCallbacks()

    private val valueProvider: () -> DateRange = {
        DateRange(startDate, endDate)
    }

    /**
     * Only TIME is mapped; any other content type throws.
     */
    override var inputOutputCellConverter: ((ContentType, VirtualMeeting) -> DateRange?)? = { contentType, vm ->
        when (contentType) {
            ContentType.TIME -> DateRange(vm.startTimeDate, vm.stopTimeDate)
            else -> throw IllegalStateException("EditCellDateTime is for ContentType.TIME type only")
        }
    }

    init {
        View.inflate(context, R.layout.view_timecell_meetingtime, this)
        meetingTimeText = findViewById(R.id.tvMeetingTime)
        startText = findViewById(R.id.tvStart)
        startLayout = findViewById(R.id.rlStart)
        endText = findViewById(R.id.tvEnd)
        endLayout = findViewById(R.id.rlEnd)

        // One listener serves both rows; onClick tells them apart by identity.
        startLayout.setOnClickListener(this)
        endLayout.setOnClickListener(this)
    }

    override fun setTitle2(text: String?) {
        meetingTimeText.text = text
    }

    /**
     * Redraws only the text; startDate and endDate change only in setDateRangeAndNotify.
     */
    override fun displayValue(data: DateRange?) {
        setDateRange(data as DateRange)
    }

    override fun setOutValue(data: DateRange?, notify: Boolean) {
        setDateRangeAndNotify(data as DateRange, notify)
    }

    fun setDateRange(dateRange: DateRange) {
        startText.text = DateFormatUtils.format(dateRange.start)
        endText.text = DateFormatUtils.format(dateRange.end)
    }

    /**
     * For example, tapping the end row seeds the calendar with endDate, arms onStopSet and titles
     * the dialogs with the stop labels.
     */
    fun showDatePicker(isStartTime: Boolean) {
        val fragmentManager = checkNotNull(fragmentManagerGetter).invoke()
        val title: String
        if (isStartTime) {
            calendar.time = startDate
            pendingAction = onStartSet
            title = context.getString(startDateLabel)
            pickerLabel = context.getString(startTimeLabel)
        } else {
            calendar.time = endDate
            pendingAction = onStopSet
            title = context.getString(stopDateLabel)
            pickerLabel = context.getString(stopTimeLabel)
        }
        val datepickerDialog = DatePickerDialog.newInstance(
            pickerCallbacks,
            calendar
        )
        datepickerDialog.setVersion(DatePickerDialog.Version.VERSION_2)
        datepickerDialog.setTitle(title)
        datepickerDialog.show(fragmentManager, "frag_tag_date_picker")
    }

    override fun onClick(v: View) {
        if(!allowModify)return
        when (v) {
            startLayout -> showDatePicker(true)
            endLayout -> showDatePicker(false)
        }
    }

    private inner class PickerCallbacks : DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // Replaces only the year, month and day; the time of day stays from the seed until the
            // time step.
            calendar.set(year, monthOfYear, dayOfMonth)

            // A date on its own is never stored; it takes effect only when onTimeSet runs the
            // pending action.
            showTimePicker()
        }

        override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = second

            // Clearing here means a later time callback without a new date step stores nothing.
            pendingAction?.invoke()
            pendingAction = null
        }
    }

    fun showTimePicker() {
        val fragmentManager = checkNotNull(fragmentManagerGetter).invoke()
        // The dialog starts at the time already in the calendar and uses the device's 12/24-hour
        // setting.
        val timepickerdialog = TimePickerDialog.newInstance(
            pickerCallbacks,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND],
            DateFormat.is24HourFormat(context)
        )
        timepickerdialog.setVersion(TimePickerDialog.Version.VERSION_2)
        pickerLabel?.let { timepickerdialog.setTitle(it) }
        timepickerdialog.show(fragmentManager, "frag_tag_time_picker")
    }

    /**
     * Example: start 10:00, end 11:00. A new start of 12:30 makes the end 13:30, a new start of
     * 10:30 keeps 11:00, and an unchanged date returns without notifying.
     */
    fun updateDate(date: Date, isStart: Boolean, isChangeFromUI: Boolean) {
        // moving the start past the end pushes the end to one hour after the start
        if(isStart){
            if(startDate == date) return
            startDate = date
            // The comparison is strict, so a start equal to the end leaves the end alone.
            if (endDate.time < startDate.time) {
                endDate = Date(startDate.time + TimeUnit.HOURS.toMillis(1))
            }
        }else{
            if (endDate == date) return
            endDate = date
        }
        setDateRangeAndNotify(valueProvider(), isChangeFromUI)
    }

    /**
     * The base class gets the range and flag first; then the fields are synced so the next picker
     * opens on these dates.
     */
    fun setDateRangeAndNotify(dateRange: DateRange, isChangeFromUI: Boolean) {
        super.setOutValue(dateRange, isChangeFromUI)
        startDate = dateRange.start
        endDate = dateRange.end
    }

    override fun setAllowModify(allow: Boolean) {
        this.allowModify = allow
        startLayout.isClickable = allow
        endLayout.isClickable = allow
    }

    /**
     * String resource ids for the dialog titles: the date labels for the date picker and the time
     * labels for the time picker.
     */
    companion object {
        val startTimeLabel = R.string.virtual_meeting_edit_time_picker_start_time
        val stopTimeLabel = R.string.virtual_meeting_edit_time_picker_stop_time

        val startDateLabel = R.string.virtual_meeting_edit_time_picker_start_date
        val stopDateLabel = R.string.virtual_meeting_edit_time_picker_stop_date
    }

}
