/*
 * Call-target cell that stacks a title text view above an EditCallTo picker. setIn loads the
 * meeting's calls into the picker and takes its current selection as the output value. Later picks
 * arrive through onCallToSet and are reported as user edits by the base class.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.components.EditCallTo

import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout

import unnamed.CallTarget
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import unnamed.Logger2
import unnamed.VirtualMeetingCallTo

/**
 * The default defStyleRes is the detail cell style, which the base class wraps around the context
 * as its theme.
 */
class EditCellCallTo @JvmOverloads constructor(
        context: Context,
        set: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = R.style.VirtualMeetingTheme_Detail_Cell)
    : EditCellAbs<VirtualMeetingCallTo, @JvmSuppressWildcards CallTarget>(context, set, defStyleAttr, defStyleRes)
        , EditCallTo.OnCallToSetListener {

    private val editCallTo = EditCallTo(context)
    private val titleView: AppCompatTextView = AppCompatTextView(context, null).also { TextViewCompat.setTextAppearance(it, R.style.VirtualMeetingTheme_Cell_Title) }

    /**
     * Throws IllegalStateException for any content type but CALL_TO. Otherwise it re-registers
     * this cell as the picker's listener and returns currentCallTo. A null result makes setIn log
     * an error and change nothing.
     */
    override var inputOutputCellConverter: ((contentType: ContentType, value: VirtualMeetingCallTo) -> CallTarget?)? = { contentType, value ->
        check(contentType == ContentType.CALL_TO) { "${this@EditCellCallTo.javaClass.simpleName} inputOutputCellConverter contentType:$contentType is not ${ContentType.CALL_TO}" }
        value.run {
            editCallTo.run {
                setCallTos(callsByType)
                onCallToSetListener = this@EditCellCallTo
                currentCallTo
            }
        }
    }

    init {
        titleView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.default_recycler_view_three_line_primary_text_size))
            ContextCompat.getColor(this.context, android.R.color.black).run {
                textColor = this
            }
            // This object is shared with every other cell that uses TITLE_LAYOUT_PARAM.
            layoutParams = EditCellAbs.TITLE_LAYOUT_PARAM.value
        }
        verticalLayout {
            addView(titleView)
            addView(editCallTo)
        }
        editCallTo.onCallToSetListener = this
    }

    /**
     * With triggerListener true, a changed selection sets modified and notifies
     * onModifiedListener, while a repeated selection is ignored.
     */
    override fun onCallToSet(callTo: CallTarget?) {
        Logger2.debug("EditCellCallTo -> callTo:$callTo")
        setOutValue(callTo, true)
    }

    override fun setTitle2(title: String?) {
        titleView.text = title
    }

    /**
     * Nothing is redrawn here, because the values this cell sets come from editCallTo itself.
     */
    override fun displayValue(value: CallTarget?) {
        // do nothing
    }

    override fun setAllowModify(allowModify: Boolean) {
        editCallTo.isEnabled = allowModify
    }

    override fun setIn(input: VirtualMeetingCallTo, isOriginal: Boolean) {
        super.setIn(input, isOriginal)
    }

    /**
     * Goes straight to the picker and bypasses setIn, so no originalValue is recorded here.
     */
    fun setInitialCallTo(callTo: CallTarget) {
        editCallTo.setInitialCallTo(callTo)
    }

}
