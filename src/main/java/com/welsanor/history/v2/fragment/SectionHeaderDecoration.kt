/*
 * Puts section headers into a RecyclerView: getItemOffsets reserves a strip above each row that
 * starts a section, and onDraw paints that strip with the section's text. Both ask startsSection,
 * so the gap and the painting fall on the same rows. The provider must answer for every adapter
 * position shown.
 */
package com.welsanor.history.v2.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a header line above the first row of each section of a list. A row starts a section when
 * its title differs from the title of the row before it; the header shows the title, and the
 * subtitle after it when that differs from the title.
 */
class SectionHeaderDecoration(
    context: Context,
    private val provider: SectionTitleProvider
) : RecyclerView.ItemDecoration() {

    interface SectionTitleProvider {
        fun getTitle(position: Int): String

        fun getSubtitle(position: Int): String
    }

    /**
     * Converted once with the device density; the text size follows the user's font scale because
     * it uses sp.
     */
    private val headerHeight = dp(context, 28f).toInt()
    private val padding = dp(context, 12f)
    private val backgroundPaint = Paint().apply { color = Color.LTGRAY }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, context.resources.displayMetrics)
    }

    /**
     * Titles are compared as strings; for titles A, A, B, headers go above positions 0 and 2.
     */
    private fun startsSection(position: Int): Boolean =
        position == 0 || provider.getTitle(position) != provider.getTitle(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION, as for a view being removed, gets no gap.
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached children are visited, so a header scrolls away with its first row rather
        // than sticking.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !startsSection(position)) {
                continue
            }
            // The strip covers exactly the gap getItemOffsets left above the child.
            val top = (child.top - headerHeight).toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(),
                child.top.toFloat(), backgroundPaint)
            val title = provider.getTitle(position)
            val subtitle = provider.getSubtitle(position)
            // Title "Today" with subtitle "Today" shows "Today"; with subtitle "Mon" it shows
            // "Today  Mon".
            val text = if (subtitle.isEmpty() || subtitle == title) title else "$title  $subtitle"
            // Centres the text vertically: ascent is negative, so with ascent -10, descent 3 and a
            // 28 px strip the baseline is top + 14 + 3.5.
            val baseline = top + headerHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            c.drawText(text, parent.paddingLeft + padding, baseline, textPaint)
        }
    }

    private fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)
}
