/*
 * An image button that edits the AddressText it is given. A click deletes the selection, or else
 * the one character before the cursor, and a long click empties the field. With no field set, both
 * do nothing.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.welsanor.call.custom.views.AddressText;

/**
 * Deletes from the dialer's address field: a tap removes the character before the cursor (or the
 * selected text), a long press clears the field.
 */
public class EraseButton extends AppCompatImageView {

    private AddressText addressWidget;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_input_delete);
        setOnClickListener(v -> erase());
        setOnLongClickListener(v -> {
            if (addressWidget != null) {
                addressWidget.getText().clear();
            }
            return true;
        });
    }

    public void setAddressWidget(AddressText addressWidget) {
        this.addressWidget = addressWidget;
    }

    private void erase() {
        if (addressWidget == null || addressWidget.getText() == null || addressWidget.getText().length() == 0) {
            return;
        }
        int start = addressWidget.getSelectionStart();
        int end = addressWidget.getSelectionEnd();
        // A negative selection means there is no cursor; it is treated as a cursor at the end, so
        // the last character goes.
        if (start < 0 || end < 0) {
            start = end = addressWidget.getText().length();
        }
        // The selection ends can come reversed, hence min and max; e.g. "1234" with the cursor at
        // 2 becomes "134", and with the cursor at 0 nothing changes.
        if (start != end) {
            addressWidget.getText().delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            addressWidget.getText().delete(start - 1, start);
        }
    }
}
