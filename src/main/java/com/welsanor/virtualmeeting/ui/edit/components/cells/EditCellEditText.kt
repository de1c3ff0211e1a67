/*
 * A form cell that edits one text field of a meeting (title, description, location or company) in
 * a Material text input. The converter picks the meeting's field by content type, displayValue
 * shows it through setValue, and every text change is passed on through setOutValue. updatingFlag
 * tells programmatic writes apart from typing: setValue raises it around its write, so the watcher
 * reports notify false, while typing reports true. setAllowModify, setEnabled and the error
 * methods control editing, focus and the validation message.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.welsanor.frsiplibrary.utilities.hideSoftInput
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.Logger2
import unnamed.ScopedAction

class EditCellEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.VirtualMeetingTheme_Detail_Cell
) : EditCellAbs<VirtualMeeting, String>(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var editText: TextInputEditText
    private lateinit var inputLayout: TextInputLayout
    /**
     * True only while setValue writes; read by the text watcher to pick the notify flag.
     */
    private val updatingFlag = AtomicBoolean(false)

    /**
     * Null meeting fields become empty strings; INVALID throws, and any other unlisted type logs
     * and yields an empty string.
     */
    override var inputOutputCellConverter: ((ContentType, VirtualMeeting) -> String?)? = { contentType, vm ->
        when(contentType){
            ContentType.TITLE -> vm.title ?: ""
            ContentType.DESCRIPTION -> vm.description ?: ""
            ContentType.LOCATION -> vm.location ?: ""
            ContentType.COMPANY -> vm.company ?: ""
            ContentType.INVALID -> throw IllegalStateException("contentType is not set")
            else -> {
                Logger2.debug("not-recognized contentType: $contentType, %{super.cus")
                ""
            }
        }
    }

    /**
     * The setter puts the cursor at the end of the new text, or at 0 for null; the getter returns
     * the current contents as a String.
     */
    private var text: CharSequence?
        set(text) {
            editText.setText(text)
            editText.setSelection(text?.length ?: 0)
        }
        get() {
            return editText.getText().toString()
        }

    init {
        Logger2.debug("VirtualMeetingTheme_Detail_Cell: ${R.style.VirtualMeetingTheme_Detail_Cell}, actual defStyleRes:$defStyleRes")
        Logger2.debug("VirtualMeetingTheme.Cell.Root: ${R.style.VirtualMeetingTheme_Cell_Root}, actual defStyleAttr:$defStyleAttr")

        View.inflate(context, R.layout.view_editcell_edittext, this)
        editText = findViewById(R.id.edtEditText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString() ?: ""
                // Runs on every change, for example setValue("Team") gives setOutValue("Team",
                // false), while typing the same text gives true.
                setOutValue(value, !updatingFlag.get())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        inputLayout = findViewById(R.id.tilEditInput)

        // Checked once, at construction, so a content type set later does not change the input
        // type.
        if(contentType == ContentType.DESCRIPTION)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    override fun setTitle2(text: String?) {
        inputLayout.hint = text
    }

    /**
     * Null is shown as empty text.
     */
    override fun displayValue(data: String?) {
        setValue(data ?: "")
    }

    fun clearError() {
        inputLayout.error = null
    }

    fun setValue(data: String) {
        // Skipping equal text avoids a redundant setText and watcher callback.
        if (text != data) {
            // programmatic updates are flagged so the text watcher does not report them as user changes
            ScopedAction.execute(
                {
                    updatingFlag.set(true)
                },
                {
                    updatingFlag.set(false)
                },
                {
                    this.text = data
                }
            )
        }
    }

    fun setError(error: String) {
        inputLayout.error = error
    }

    override fun setAllowModify(allow: Boolean) {
        // Read-only is done by removing focus and long-click while the field stays enabled, unlike
        // setEnabled.
        editText.isFocusable = allow
        editText.isFocusableInTouchMode = allow
        editText.isLongClickable = allow
    }

    override fun setEnabled(enable: Boolean) {
        super.setEnabled(enable)
        // Focus is cleared and the keyboard hidden only when a focused field is being disabled.
        if(!enable && editText.hasFocus()){
            editText.clearFocus()
            hideSoftInput(editText)
        }
        inputLayout.isEnabled = enable
        editText.isEnabled = enable
    }

    companion object {
        /**
         * Shared by all instances and built on first access to its value.
         */
        val editTextLayoutParam = lazy { FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }
}
