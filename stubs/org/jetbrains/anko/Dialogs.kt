// Stand-in for Anko's alert dialog builder (org.jetbrains.anko alert / AlertBuilder; Anko is not served by
// Maven Central), in the form its caller uses: alert(context, messageRes, titleRes) { positiveButton ..
// negativeButton .. }.show().
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    fun setMessage(message: Int) {
        builder.setMessage(message)
    }

    fun setTitle(title: Int) {
        builder.setTitle(title)
    }

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): DialogInterface = builder.show()
}

fun alert(context: Context, message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val builder = AlertBuilder(context)
    builder.setMessage(message)
    if (title != null) builder.setTitle(title)
    if (init != null) builder.init()
    return builder
}
