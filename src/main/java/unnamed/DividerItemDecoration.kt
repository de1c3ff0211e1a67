/*
 * Draws a divider drawable under each visible RecyclerView row except the last, across the list's
 * width inside its horizontal padding. One drawable is loaded at construction and given new bounds
 * for every row.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.messaging.R
import androidx.core.content.ContextCompat

class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.divider)!!

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // The range stops at childCount - 2, so with 3 children dividers go under children 0 and
        // 1, and with 0 or 1 child the range is empty.
        for (i in 0 .. parent.childCount - 2) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight;

            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }
}
