// Stand-in for Anko's view helpers (org.jetbrains.anko textColor property and verticalLayout builder;
// Anko is not served by Maven Central).
package org.jetbrains.anko

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Builds a vertical LinearLayout, runs init on it and adds it to this group. */
fun ViewGroup.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.init()
    addView(layout)
    return layout
}
