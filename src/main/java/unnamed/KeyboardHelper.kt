/*
 * Keeps the soft keyboard and an emoji panel from sharing the bottom of the screen around one text
 * input. The listeners set in init do three things: touching the input hides the panel, the
 * emoticon view toggles it, and lifting a touch on the list closes both. Keyboard height is worked
 * out from the window's visible frame. showEmojiPanel reuses that height so the panel takes the
 * keyboard's place at the same size.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R.dimen

class KeyboardHelper(private val activity: Activity,
                     private val textInput: EditText,
                     private val emojiconsLayout: View,
                     private val recyclerView: RecyclerView?,
                     private val ivEmoticon: View) {

    private val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    init {
        textInput.setOnTouchListener {
            view: View, motionEvent: MotionEvent ->
            onTextInputTouch(view, motionEvent)
        }

        ivEmoticon.setOnClickListener {
            onEmoticonClick(it)
        }

        recyclerView?.setOnTouchListener { view, motionEvent ->
            onRecyclerTouch(view, motionEvent)
        }
    }

    /**
     * Returns false so the list still handles the touch for scrolling and item clicks.
     */
    private fun onRecyclerTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            hideEmojiPanel()
            if (isKeyboardOpen()) {
                hideKeyboard()
            }
        }
        return false
    }

    /**
     * What neither the visible frame nor the soft buttons bar covers is counted as keyboard. For
     * example, a screen of 2000, a visible 1100 and a bar of 100 give 800. isKeyboardOpen treats
     * any value other than 0 as open.
     */
    fun getKeyboardHeight(): Int {
        val r = Rect()
        activity.window?.decorView?.getWindowVisibleDisplayFrame(r)
        val visibleHeight = r.bottom - r.top
        val screenHeight = ScreenUtils.getScreenHeight(activity)
        val softbuttonsbarHeight = ScreenUtils.getSoftButtonsBarHeight(activity)

        // What neither the visible frame nor the soft buttons bar covers is taken by the soft keyboard
        return screenHeight - visibleHeight - softbuttonsbarHeight
    }


    private fun onEmoticonClick(view: View) {
        if (emojiconsLayout.isShown) {
            hideEmojiPanel()
        } else {
            showEmojiPanel()
        }
    }

    /**
     * Returns false in both branches, so the EditText still handles the touch itself.
     */
    private fun onTextInputTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            if (emojiconsLayout.isShown) {
                hideEmojiPanel()
            }
            return false
        }
        return false
    }


    fun hideEmojiPanel() {
        emojiconsLayout.visibility = View.GONE
    }

    fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(textInput.windowToken, 0)
    }

    /**
     * Unlike hideEmojiPanel, this tells the caller whether anything was actually hidden.
     */
    fun hideEmojiPanelIfShown(): Boolean {
        if (emojiconsLayout.visibility == View.VISIBLE) {
            emojiconsLayout.visibility = View.GONE
            return true
        }
        return false
    }

    fun isKeyboardOpen(): Boolean {
        return getKeyboardHeight() != 0
    }

    fun showEmojiPanel() {
        val softKeyboardHeight = getKeyboardHeight()

        // With no keyboard showing, the panel uses the emoji_keyboard_height dimension. Otherwise
        // the keyboard is hidden and the panel takes over its measured height.
        var height = if (softKeyboardHeight == 0) {
            activity.resources.getDimension(dimen.emoji_keyboard_height).toInt()
        } else {
            hideKeyboard()
            softKeyboardHeight
        }

        Logger2.log("softKeyboardHeight: $height")

        //Layout
        val layoutParams = emojiconsLayout.layoutParams
        layoutParams.height = height
        emojiconsLayout.visibility = View.VISIBLE
    }

    fun showKeyboard() {
        inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT)
    }
}
