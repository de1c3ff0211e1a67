package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData

/** Makes the view visible. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Removes the view from the layout (GONE). */
fun View.hide() {
    visibility = View.GONE
}

/** Hides the view but keeps its space (INVISIBLE). */
fun View.invisible() {
    visibility = View.INVISIBLE
}

fun TextView.applyTextColor(@ColorInt color: Int) = ImageLoader2.setTextColor(this, color)

fun ImageView.applyImageResource(@DrawableRes resId: Int) = setImageResource(resId)

fun View.applyBackgroundResource(@DrawableRes resId: Int) = setBackgroundResource(resId)

fun Drawable.tintDrawable(@ColorInt color: Int): Drawable = AppUtils.tintDrawable(this, color)

/** Emits the current value again, so observers see changes made inside it. */
fun <T> MutableLiveData<T>.refresh() {
    value = value
}

/** Uses the toolbar with this id as the action bar, then sets the bar up with [setup]. */
fun AppCompatActivity.setupActionBar(@IdRes toolbarId: Int, setup: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    supportActionBar?.run(setup)
}
