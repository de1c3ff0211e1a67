/*
 * A vertical row for editing one text value: a Material TextInputLayout wrapping a
 * TextInputEditText, followed by an inflated divider. The init block builds both through the
 * companion ViewFactory and reads an optional contentType ordinal from XML. The contentType setter
 * then turns that value into the edit text's hint. Most public properties forward straight to the
 * input layout or the edit text, so text and description read and write the same content. The
 * companion caches its LayoutParams objects in static fields, so once they are first made every
 * instance shares the same params objects.
 */
package com.welsanor.virtualmeeting.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import unnamed.DensityUtils
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textSizeDimen

/**
 * This is a LinearLayout that has a built in edittext.
 */

class EditCellTextInputLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val inputLayout: TextInputLayout = TextInputLayout(context)

    private val editText: TextInputEditText

    private val divider: View

    /** Optional lambda in which user can populate the content of this edit text with. */
    var valuePolulator: ((VirtualMeeting) -> CharSequence)? = null

    var contentType: ContentType? = null
        set(value) {
            // Only a real change touches the view: a non-null value's titleStringId is resolved as
            // the hint, and setting null clears the hint.
            if (field != value) {
                field = value
                this.editText.hint = value?.let { context.getText(it.titleStringId) }
            }
        }

    /**
     * Reads and writes the same edit text as text, so setting one replaces the other; the getter
     * returns a String snapshot of the current content.
     */
    var description: CharSequence?
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    var text: CharSequence?
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    var error: CharSequence?
        get() = inputLayout.error
        set(value) {
            inputLayout.error = value
        }

    var isErrorEnabled: Boolean
        get() = inputLayout.isErrorEnabled
        set(value) {
            inputLayout.isErrorEnabled = value
        }

    var isHintEnabled: Boolean
        get() = inputLayout.isHintEnabled
        set(value) {
            inputLayout.isHintEnabled = value
        }

    var editable: Boolean = true
        set(value) {
            // Changes the focusability of this container view; the inner edit text's own
            // focusability is left as it is.
            isFocusable = value
            isFocusableInTouchMode = value
            field = value
        }

    var showDivider: Boolean
        get() = divider.visibility == View.VISIBLE
        set(value) {
            // INVISIBLE keeps the divider's space, so the row height stays the same when the
            // divider is hidden.
            divider.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    init {

        inputLayout.layoutParams = ViewFactory.createFrameParams(context)

        editText = ViewFactory.createEditText(context)
        inputLayout.addView(editText)

        // Inflated without attaching so it can be added after inputLayout, which places the
        // divider below the field.
        divider = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.include_divider, this, false)

        orientation = VERTICAL
        layoutParams = ViewFactory.createDefaultParams(context)
        addView(inputLayout)
        addView(divider)

        // defStyleAttr and defStyleRes let a theme attribute or a style supply contentType when
        // the XML tag does not.
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.EditCellTextInputLinearLayout, defStyleAttr, defStyleRes)

        // -1 marks the attribute as absent. This must run after editText is assigned, because the
        // contentType setter writes its hint. An ordinal past the enum, such as 7 with fewer
        // constants, gives null and leaves the hint unset.
        val contentTypeOrdinal = arr.getInt(R.styleable.EditCellTextInputLinearLayout_contentType, -1)
        if (contentTypeOrdinal != -1) {
            this.contentType = ContentType.values().getOrNull(contentTypeOrdinal)
        }

        // Returns the TypedArray to the framework pool; it must not be read after this.
        arr.recycle()

        // Errors and floating hints are switched on for every instance, so error text and the
        // contentType hint show without extra setup.
        this.isErrorEnabled = true
        this.isHintEnabled = true
    }

    companion object ViewFactory {

        private val dateFormat = SimpleDateFormat("EEE, MMM, d\nk:mm aa")

        /**
         * These are held in the companion, so every instance shares the same LayoutParams object
         * once it is created, and a change to one view's params reaches every such view.
         */
        private var defaultLayoutParams: LinearLayout.LayoutParams? = null

        private var textLayoutParams: LinearLayout.LayoutParams? = null

        private var frameLayoutParams: FrameLayout.LayoutParams? = null

        private fun createDefaultParams(context: Context): LinearLayout.LayoutParams {
            // Builds the params on the first call only and returns the cached object afterwards.
            var params = defaultLayoutParams
            if (params == null) {
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // the converted sizes are not applied to the params
                DensityUtils.dpToPx(20.0f, context)
                DensityUtils.dpToPx(0.0f, context)
                defaultLayoutParams = params
            }
            return params
        }

        private fun createFrameParams(context: Context): FrameLayout.LayoutParams {
            var params = frameLayoutParams
            if (params == null) {
                params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                frameLayoutParams = params
            }
            return params
        }

        /**
         * Black text at a fixed dimension size; a null background removes the edit text's own
         * underline drawable.
         */
        private fun createEditText(context: Context) = TextInputEditText(context).apply {
            textColor = Color.BLACK
            textSizeDimen = R.dimen.virtual_meeting_detail_cell_description_text_size
            var params = textLayoutParams
            if (params == null) {
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                textLayoutParams = params
            }
            layoutParams = params
            background = null
        }
    }
}
