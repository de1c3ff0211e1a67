// Stand-in for Anko's view helpers (org.jetbrains.anko textColor / textSizeDimen / padding properties and
// the verticalLayout builder; Anko is not served by Maven Central). textSizeDimen and padding can only be
// set: a view keeps no single value to read back for them.
package org.jetbrains.anko

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Text size from a dimension resource id. */
var TextView.textSizeDimen: Int
    get() = throw UnsupportedOperationException("textSizeDimen can only be set")
    set(value) = setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(value))

/** The same padding, in pixels, on all four sides. */
var View.padding: Int
    get() = throw UnsupportedOperationException("padding can only be set")
    set(value) = setPadding(value, value, value, value)

/** Left, right and bottom padding alone, in pixels; the other sides are kept. */
var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

/** Builds a vertical LinearLayout, runs init on it and adds it to this group. */
fun ViewGroup.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.init()
    addView(layout)
    return layout
}
