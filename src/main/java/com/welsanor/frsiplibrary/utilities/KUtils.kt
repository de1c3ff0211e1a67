package com.welsanor.frsiplibrary.utilities

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Deferred
import androidx.palette.graphics.Palette

/**
 * runBlocking blocks the calling thread until deferred.await() returns.
 */
inline fun <T> await(deferred: Deferred<T>) = runBlocking {
    deferred.await()
}

/**
 * Returns null only when all five getters return null and swatches is empty.
 */
fun pickPaletteSwatch(palette: Palette): Palette.Swatch? {
    return palette.lightVibrantSwatch ?:
    palette.lightMutedSwatch ?:
    palette.vibrantSwatch ?:
    palette.mutedSwatch ?:
    palette.dominantSwatch ?:
    // no preferred swatch: fall back to the one with the smallest hue (hsl[0])
    palette.swatches.minByOrNull { swatch: Palette.Swatch ->
        swatch.hsl[0]
    }
}



fun Activity.hideKeyboard() {
    val view = currentFocus
    if (view != null) {
        hideSoftInput(view)
    }
}

/**
 * When the service is not an InputMethodManager, nothing happens.
 */
fun hideSoftInput(view: View) {
    val answer = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
    (answer as? InputMethodManager)?.hideSoftInputFromWindow(
        view.windowToken, 0
    )
}

fun isMainThread() = Thread.currentThread() == Looper.getMainLooper().thread

/**
 * Index character that puts favorite contacts at the top of the sorted contact list (shown as
 * "★"); it sorts before the symbol character and every letter.
 */
fun getDotCharacter(): Char = '.'

/**
 * Index character of contacts whose name starts with a symbol (shown as "..."); it sorts after
 * favorites and before every letter, while digits ('\uffff') go last.
 */
fun getSlashCharacter(): Char = '/'

/**
 * "+1 (555) 123-4567" becomes "15551234567"; null gives "".
 */
fun String?.stripPhoneNumber(): String {
    this?.let {
        return it.replace("+", "")
            .replace("(", "")
            .replace(")", "")
            .replace("-", "")
            .replace(" ", "").trim()
    }
    return ""
}

fun setStatusBarColor(activity: Activity, color: Int) {
    val window = activity.window

    // statusBarColor only takes effect while system bar backgrounds are drawn and the translucent
    // status flag is cleared.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = color
}

/**
 * Keeps the values in ascending key order and drops the keys.
 */
inline fun <E> SparseArray<E>.sparseArrayToList(): ArrayList<E> {
    val arrayList = ArrayList<E>(size())
    for (index in 0 until size()) {
        val key = keyAt(index)
        val obj = valueAt(index)
        arrayList.add(obj)
    }
    return arrayList
}

inline fun SparseBooleanArray.sparseBooleanArrayToList(): ArrayList<Boolean> {
    val arrayList = ArrayList<Boolean>(size())
    for (index in 0 until size()) {
        val key = keyAt(index)
        val obj = valueAt(index)
        arrayList.add(obj)
    }
    return arrayList
}
