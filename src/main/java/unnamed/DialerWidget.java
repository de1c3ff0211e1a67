/*
 * Builds a keypad in the constructor as nested LinearLayouts: one horizontal row for each entry of
 * KEYS, with weights that give each row and each key an equal share of the space. A click inserts
 * the key's character into the attached AddressText at its cursor, replacing any selection. It
 * then plays the DTMF tone through LinphoneManager, but only once that instance exists. A long
 * press on 0 inserts "+" and plays no tone. Until setAddressWidget is called, key presses insert
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welsanor.call.LinphoneManager;
import com.welsanor.call.custom.views.AddressText;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialer's keypad: twelve keys (1-9, *, 0, #) in four rows. A key typed goes into the address
 * field at its cursor and plays its DTMF tone; a long press on 0 types "+".
 */
public class DialerWidget extends LinearLayout {

    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {"*", "0", "#"},
    };

    private AddressText addressWidget;
    protected final Map<Character, Button> keys = new HashMap<>();

    public DialerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (String key : row) {
                Button button = new Button(context);
                button.setText(key);
                button.setGravity(Gravity.CENTER);
                // Each key string is a single character, so its first char identifies the key. It
                // is also the key of the keys map, which lets subclasses reach a button by its
                // char.
                final char digit = key.charAt(0);
                button.setOnClickListener(v -> onKey(digit));
                if (digit == '0') {
                    button.setOnLongClickListener(v -> {
                        insert("+");
                        // Returning true consumes the long press, so the click does not fire as
                        // well and type a 0 after the "+".
                        return true;
                    });
                }
                keys.put(digit, button);
                // A width of 0 with weight 1 splits the row's width equally among its three
                // buttons.
                rowLayout.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            // A height of 0 with weight 1 gives each of the four rows an equal share of the
            // height.
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void setAddressWidget(AddressText addressWidget) {
        this.addressWidget = addressWidget;
    }

    public AddressText getAddressWidget() {
        return addressWidget;
    }

    protected void onKey(char digit) {
        insert(String.valueOf(digit));
        // When no LinphoneManager has been created, the digit is still typed and only the tone is
        // skipped.
        if (LinphoneManager.isInstanceCreated()) {
            LinphoneManager.getInstance().playDtmfTone(getContext().getContentResolver(), digit);
        }
    }

    private void insert(String text) {
        if (addressWidget == null || addressWidget.getText() == null) {
            return;
        }
        // A selection index of -1, meaning no cursor, is clamped to 0. Taking min and max handles
        // a selection made backwards. For example, start 5 and end 2 replace chars 2 to 5, while a
        // bare cursor at 3 gives 3 to 3, a plain insert.
        int start = Math.max(addressWidget.getSelectionStart(), 0);
        int end = Math.max(addressWidget.getSelectionEnd(), 0);
        addressWidget.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
