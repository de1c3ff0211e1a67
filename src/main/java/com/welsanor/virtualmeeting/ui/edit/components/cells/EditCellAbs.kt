/*
 * Base for form cells that turn an input of type IN into an output value of type OUT and report
 * user edits. The content type comes from the contentType XML attribute or its setter, and each
 * change re-derives the title through titleParser and the subclass's setTitle2. setIn converts the
 * input and stores it as both current and original value without notifying anyone. setOutValue
 * with triggerListener set marks the cell modified and calls onModifiedListener.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.ContentType

import unnamed.Logger2
import unnamed.StringGrabber
import unnamed.ViewUtils

/**
 * defStyleRes serves both as the theme wrapped around the context and as the default style when
 * attributes are read.
 */
abstract class EditCellAbs<IN, OUT> @JvmOverloads constructor(
        context: Context,
        set: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0)
    : FrameLayout(ContextThemeWrapper(context, defStyleRes),
        set, defStyleAttr), IEditCell<IN, OUT> {

    abstract fun setTitle2(title: String?)
    abstract fun displayValue(value: OUT?)
    abstract override fun setAllowModify(allowModify: Boolean)

    companion object {
        @JvmField
        val DEFAULT_TITLE_PARSER: (contentType: ContentType, stringGrabber: StringGrabber) -> String =
                { contentType: ContentType, stringGrabber: StringGrabber -> stringGrabber.getString(contentType.titleStringId) }

        // A single LayoutParams instance, created on first access and shared by every caller of
        // value.
        val TITLE_LAYOUT_PARAM = lazy { LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    /**
     * Invoked only from setOutValue when triggerListener is true, after the modified flag is set.
     */
    override var onModifiedListener: ((contentType: ContentType, edittedCell: IEditCell<IN, OUT>, value: OUT?) -> Unit)? = null

    open var inputOutputCellConverter: ((contentType: ContentType, value: IN) -> OUT?)? = null

    private val stringGrabber by lazy {
        object : StringGrabber {
            override fun getString(stringRes: Int, vararg formatArgs: Any?): String {
                return context.getString(stringRes, *formatArgs)
            }
        }
    }

    private var outValue: OUT? = null

    /**
     * The initializer writes the backing field directly, so setTitle2 is not called during
     * construction; assigning null later leaves the current title unchanged.
     */
    @Suppress("LeakingThis")
    var titleParser: ((contentType: ContentType, stringGrabber: StringGrabber) -> String)? = EditCellAbs.DEFAULT_TITLE_PARSER
        set(value) {
            if (field != value) {
                field = value
                value?.let { setTitle2(it(contentType, stringGrabber)) }
            }
        }

    private var originalValue: OUT? = null

    private var modified: Boolean = false

    var contentType: ContentType = ContentType.INVALID
        set(value) {
            if (value == ContentType.INVALID)
                throw IllegalStateException("cannot set contentType to $value, that is not supposed to happen")
            if (field != value) {
                field = value

                // The title is applied now only if the view is laid out with no layout pending;
                // otherwise the one-shot listener applies it on the next layout change and removes
                // itself.
                if (ViewUtils.isLaidOut(this) && !isLayoutRequested)
                    updateTitle(value)
                else
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            v.removeOnLayoutChangeListener(this)
                            updateTitle(value)
                        }
                    })
            }
        }

    init {
        val a = context.theme.obtainStyledAttributes(set, R.styleable.EditCellAbs, defStyleAttr, defStyleRes)
        // -1 marks a missing attribute. Out-of-range ordinals are dropped by getOrNull, and an
        // ordinal that lands on INVALID makes the setter throw.
        val contentTypeInt = a.getInt(R.styleable.EditCellAbs_contentType, -1)
        if (contentTypeInt != -1) {
            val ordinal = contentTypeInt
            ContentType.values().getOrNull(ordinal)?.run {
                contentType = this
            }
        }
        if (contentType == ContentType.INVALID) {
            Logger2.warn("no contentType was specified in xml")
        }
        a.recycle()
    }

    open fun updateTitle(contentType: ContentType) {
        titleParser?.let { setTitle2(it(contentType, stringGrabber)) }
    }

    /**
     * An equal value changes nothing, so there is no redisplay and no listener call. The listener
     * receives getOutValue(), so a subclass override decides what is reported.
     */
    open fun setOutValue(value: OUT?, triggerListener: Boolean) {
        if (outValue != value) {
            outValue = value
            displayValue(value)
            if (triggerListener) {
                setModified(true)
                onModifiedListener?.invoke(contentType, this, getOutValue())
            }
        }
    }

    open fun setIn(input: IN, isOriginal: Boolean) {
        if (contentType == ContentType.INVALID) {
            throw IllegalStateException("contentType is not set, please set the value first")
        }
        // A missing converter or a null result only logs an error. A non-null result is stored
        // without notifying the listener. originalValue is replaced on each such call, but
        // modified is cleared only when isOriginal is true.
        run {
            inputOutputCellConverter?.let {
                it(contentType, input)
            }
        }?.run {
            setOutValue(this, false)
            originalValue = this
            if (isOriginal)
                setModified(false)
        } ?: Logger2.error("${javaClass.simpleName} setIn was called, however got null value from inputOutputCellConverter, which is null:${inputOutputCellConverter == null}")
    }

    fun setModified(boolean: Boolean) {
        if (modified != boolean)
            modified = boolean
    }

    open fun getOutValue(): OUT? = outValue

}
