/*
 * Builds a list row entirely in code, without an XML layout. The row is a vertical LinearLayout
 * holding a horizontal line and a thin divider below it. The line has a single-line, blue,
 * end-aligned time text, and a detail text after it that fills the remaining width. The three
 * child views are created lazily when init adds them, and setData then fills in text, divider
 * visibility and the click action. Layout params are cached in the companion object, and each cell
 * gets the same instances.
 */
package com.welsanor.virtualmeeting.ui.list

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.welsanor.virtualmeeting.R

import unnamed.DensityUtils
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding

/**
 * Represents a virtual meeting cell.
 */
class VirtualMeetingCell(
        context: Context, attrs: AttributeSet?, defStyleAttrs: Int
) : LinearLayout(context, attrs, defStyleAttrs) {
    /**
     * Wraps its own width, so the detail text takes whatever width remains. The right padding of
     * 30 is in raw pixels, not dp.
     */
    private val timeTextView by lazy {
        AppCompatTextView(context).apply {
            maxLines = 1
            textSizeDimen = R.dimen.list_virtual_meeting_time_text_size
            layoutParams = getGravityParams(context)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            rightPadding = 30
            textColor = ContextCompat.getColor(context, R.color.blue)
        }
    }

    /**
     * A width of 0 with weight 1 lets this view stretch across all the horizontal space the time
     * text leaves.
     */
    private val detailTextView by lazy {
        AppCompatTextView(context).apply {
            layoutParams = getWeightParams(context)
            textSizeDimen = R.dimen.list_virtual_meeting_detail_text_size
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            leftPadding = 30
        }
    }

    /**
     * A line one dp tall in gray with an alpha of 70 out of 255.
     */
    private val dividerView by lazy {
        View(context).apply {
            layoutParams = getDividerParams(context)
            setBackgroundColor(ColorUtils.setAlphaComponent(Color.GRAY, 70))
        }
    }

    init {
        layoutParams = getRootParams()
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(13f, context).toInt()
        // The left inset is 40dp and the top padding is 13dp. The matching 13dp bottom gap is
        // placed on contentLayout instead, so it sits above the divider.
        setPadding(DensityUtils.dpToPx(40f, context).toInt(), padding, 0, 0)

        val contentLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            bottomPadding = padding
            addView(timeTextView)
            addView(detailTextView)
        }
        addView(contentLayout)
        addView(dividerView)
    }

    /**
     * Fill the view data into the cell.
     */
    fun setData(time: String, detail: String,
                showDivider: Boolean = false, onClickListener: () -> Unit
    ) {
        timeTextView.text = time
        detailTextView.text = detail
        // INVISIBLE rather than GONE keeps the divider's 1dp height, so a cell is the same height
        // whether or not the divider shows.
        dividerView.visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
        // Each call replaces the earlier listener, so a cell whose data is set again runs only the
        // latest action.
        setOnClickListener { onClickListener() }
    }

    companion object {
        /**
         * These start as null and are built on first request. After that, each later caller
         * receives the same instance.
         */
        private var weightParams: LayoutParams? = null
        private var dividerParams: LayoutParams? = null
        private var gravityParams: LayoutParams? = null
        private val ROOT_LAYOUT_PARAMS by lazy {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        /**
         * Return a layout params with weight of 1.
         */
        private fun getWeightParams(context: Context): LayoutParams {
            if (weightParams == null) {
                weightParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    weight = 1f
                }
            }
            return weightParams!!
        }

        /**
         * Return a layout params for divider.
         */
        private fun getDividerParams(context: Context): LayoutParams {
            if (dividerParams == null) {
                // The pixel height is computed from the context of the first caller and then kept
                // for every later cell.
                dividerParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(1f, context).toInt())
            }
            return dividerParams!!
        }

        /**
         * Return a root layout params.
         */
        private fun getRootParams(): FrameLayout.LayoutParams {
            // Full width and content height, as FrameLayout params, shared lazily by every cell.
            return ROOT_LAYOUT_PARAMS
        }

        /**
         * Return a layout params with gravity.
         */
        private fun getGravityParams(context: Context): LayoutParams {
            if (gravityParams == null) {
                gravityParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Centers the time text vertically within the horizontal line.
                gravityParams!!.gravity = Gravity.CENTER_VERTICAL
            }
            return gravityParams!!
        }
    }
}
