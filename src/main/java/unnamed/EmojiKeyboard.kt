package unnamed

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The emoji panel under the chat input: the emoticon button swaps between the soft keyboard and
 * the panel; a tapped emoji is typed at the cursor. Back first closes an open panel.
 */
class EmojiKeyboard(
    private val activity: Activity,
    private val input: EditText,
    private val panel: View,
    private val grid: RecyclerView,
    toggleButton: ImageView
) {

    init {
        grid.layoutManager = GridLayoutManager(activity, COLUMNS)
        grid.adapter = EmojiAdapter()
        toggleButton.setOnClickListener {
            if (panel.visibility == View.VISIBLE) {
                panel.visibility = View.GONE
                input.requestFocus()
                inputMethodManager().showSoftInput(input, 0)
            } else {
                inputMethodManager().hideSoftInputFromWindow(input.windowToken, 0)
                panel.visibility = View.VISIBLE
            }
        }
        input.setOnClickListener { panel.visibility = View.GONE }
    }

    /** Closes the panel if it is open; true when it was. */
    fun handleBackPressed(): Boolean {
        if (panel.visibility == View.VISIBLE) {
            panel.visibility = View.GONE
            return true
        }
        return false
    }

    private fun inputMethodManager() =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    private fun type(emoji: String) {
        val start = input.selectionStart.coerceAtLeast(0)
        val end = input.selectionEnd.coerceAtLeast(0)
        input.text.replace(minOf(start, end), maxOf(start, end), emoji)
    }

    private inner class EmojiAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = TextView(parent.context)
            view.textSize = 24f
            view.gravity = Gravity.CENTER
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val emoji = String(Character.toChars(EMOJI_START + position))
            (holder.itemView as TextView).text = emoji
            holder.itemView.setOnClickListener { type(emoji) }
        }

        override fun getItemCount(): Int = EMOJI_END - EMOJI_START + 1
    }

    private companion object {
        const val COLUMNS = 8
        // The emoticons block of Unicode
        const val EMOJI_START = 0x1F600
        const val EMOJI_END = 0x1F64F
    }
}
