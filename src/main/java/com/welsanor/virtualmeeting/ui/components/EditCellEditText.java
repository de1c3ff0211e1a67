/*
 * A Material text field tied to one ContentType, whose title string it shows as its hint. The type
 * comes either from the contentType XML attribute, read once in the constructor, or from
 * setContentType. The valuePopulator, a function from a VirtualMeeting to display text, is only
 * stored and handed back.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** EditText that shows the title of its content type as hint and holds a value populator. */
public final class EditCellEditText extends TextInputEditText {
    /**
     * Null until it is set from XML or from code.
     */
    @Nullable
    public ContentType contentType;

    @Nullable
    public Function1<? super VirtualMeeting, ? extends CharSequence> valuePopulator;

    public EditCellEditText(@NotNull Context context) {
        this(context, /* attrs = */ null, /* defStyleAttr = */ 0, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public EditCellEditText(@NotNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, /* defStyleAttr = */ 0, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public EditCellEditText(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Mask bits 2, 4 and 8 replace attrs, defStyleAttr and defStyleRes with null, 0 and 0; a mask
     * of 6, for example, keeps only the given defStyleRes.
     */
    public EditCellEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

    public EditCellEditText(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditCellTextInput, defStyleAttr, defStyleRes);
        Intrinsics.checkNotNullExpressionValue(a, "obtainStyledAttributes(...)");

        // -1 means the attribute is absent; any other value is a position in ContentType.values(),
        // so 2 selects COMPANY.
        int typeToInt = a.getInt(R.styleable.EditCellEditText_contentType, -1);

        if (typeToInt != -1) {
            // A position past the end gives null. On a new view that leaves the type null and the
            // hint untouched, because setContentType acts only on a change.
            setContentType(ArraysKt.getOrNull(ContentType.values(), typeToInt));
        }

        // The typed array must be recycled once it has been read.
        a.recycle();
    }

    @Nullable
    public final ContentType getContentType() {
        return this.contentType;
    }

    public final void setContentType(@Nullable ContentType value) {
        // Setting the current type again does nothing, so the hint is not reloaded.
        if (contentType != value) {
            this.contentType = value;

            CharSequence hint;
            if (value != null) {
                int titleStringId = value.getTitleStringId();
                hint = getContext().getText(titleStringId);
            } else {
                // Clearing the type clears the hint as well.
                hint = null;
            }

            setHint(hint);
        }
    }

    @Nullable
    public final Function1<VirtualMeeting, CharSequence> getValuePopulator() {
        return (Function1<VirtualMeeting, CharSequence>) this.valuePopulator;
    }

    public final void setValuePopulator(@Nullable Function1<? super VirtualMeeting, ? extends CharSequence> value) {
        this.valuePopulator = value;
    }
}
