/*
 * A Material input layout tied to one ContentType, whose title string it places as the hint on its
 * inner edit text. getEditView finds that edit text, and setContentType, setText, getText and
 * setEditable all work through it. When it is absent they do nothing, or getText returns empty
 * text. The constructor turns on error and hint display. The valuePopulator, a function from a
 * VirtualMeeting to display text, is only stored and handed back.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** TextInputLayout that shows the title of its content type as hint and holds a value populator. */
public final class EditCellTextInput extends TextInputLayout {

    /**
     * Starts true and is kept in step with the focusability that setEditable applies.
     */
    public boolean editable = true;

    @Nullable
    public ContentType contentType;

    @Nullable
    public Function1<? super VirtualMeeting, ? extends CharSequence> valuePopulator;

    public EditCellTextInput(@NotNull Context context) {
        this(context, /* attrs = */ null, /* defStyleAttr = */ 0, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public EditCellTextInput(@NotNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, /* defStyleAttr = */ 0, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public EditCellTextInput(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, /* defStyleRes = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Bit 2 of the mask nulls attrs, bit 4 zeroes defStyleAttr and bit 8 zeroes defStyleRes.
     */
    public EditCellTextInput(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

    public EditCellTextInput(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");

        setErrorEnabled(true);
        setHintEnabled(true);
    }

    /**
     * The first child is checked, then the edit text held by the layout. When neither is an
     * EditText this returns null, and every method below that uses it then does nothing.
     */
    public final EditText getEditView() {
        View view = this.getChildAt(0);
        EditText editText;
        if (view instanceof EditText) {
            editText = (EditText) view;
        } else {
            editText = getEditText();
        }

        return editText;
    }
    
    public final ContentType getContentType() {
        return this.contentType;
    }

    public final void setContentType(ContentType value) {
        // The type is recorded even when there is no edit view yet. The hint is then not set, and
        // a later call with the same type skips it because of this equality check.
        if (contentType != value) {
            contentType = value;

            EditText editView = getEditView();
            if(editView != null) {
                CharSequence hint;
                if (value != null) {
                    int titleStringId = value.getTitleStringId();
                    hint = getContext().getText(titleStringId);
                } else {
                    hint = null;
                }

                editView.setHint(hint);
            }
        }
    }

    public final void setText(CharSequence charSequence) {
        EditText editView = getEditView();
        if(editView != null) {
            editView.setText(charSequence);
        }
    }

    public final CharSequence getText() {
        EditText v = getEditView();
        // Without an edit view the result is an empty string; otherwise it is a String copy of the
        // current text, not the live Editable.
        CharSequence text = String.valueOf(v != null ? v.getText() : "");
        return text;
    }

    public final boolean getEditable() {
        return this.editable;
    }

    /**
     * Focus is switched on both the layout and its edit text, so with false neither of them can
     * take focus, by touch or otherwise.
     */
    public final void setEditable(boolean value) {
        setFocusable(value);
        setFocusableInTouchMode(value);
        this.editable = value;
        View v = getEditView();

        if (v != null) {
            v.setFocusable(value);
            v.setFocusableInTouchMode(value);
            this.editable = value;
        }
    }

    /**
     * Returns the stored function typed as taking a VirtualMeeting and returning a CharSequence.
     */
    public final Function1<VirtualMeeting, CharSequence> getValuePopulator() {
        return (Function1<VirtualMeeting, CharSequence>) valuePopulator;
    }

    public final void setValuePopulator(Function1<? super VirtualMeeting, ? extends CharSequence> value) {
        valuePopulator = value;
    }
}
