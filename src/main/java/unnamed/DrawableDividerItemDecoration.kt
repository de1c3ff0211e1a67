/*
 * Draws one drawable as a horizontal divider under each child view the RecyclerView currently
 * holds, spanning the parent's width inside its horizontal padding; the drawable is loaded once at
 * construction and reused for every row.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

internal class DrawableDividerItemDecoration(context: Context, resId: Int) :
        RecyclerView.ItemDecoration() {
    private val divider: Drawable

    init {
        divider = ContextCompat.getDrawable(context, resId)!!
    }

    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts below the child's bottom margin. For example, a child bottom of
            // 100 with margin 8 gives a divider from 108 to 108 plus the drawable's intrinsic
            // height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
