/*
 * The call is looked up again on every onResume from the intent's call id. The screen finishes at
 * once if the lookup fails or the call has already ended. Otherwise a call-state listener is
 * registered, and onPause removes it, so the listener is attached only while the screen is
 * resumed. The keypad is a DialerWidget subclass built in code, whose key handler sends each digit
 * to the looked-up call and writes its digits into the AddressText field from the layout.
 */
package com.welsanor.call.dialpad.dtmf;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.call.CoreListeners;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.custom.views.AddressText;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallUtils;
import unnamed.DialerWidget;
import welsanor.com.root.R;

/**
 * The dial pad of a running call: each key typed is sent to the far end as a DTMF tone (and
 * played locally), and the digits sent so far are shown above the keys. The call is named by its
 * call id (CURRENT_CALL_ID); the screen closes when that call is gone.
 */
public class DialpadDtmfActivity extends AppCompatActivity {

    /**
     * This extra names the call by its call id; onResume reads it.
     */
    public static final String CURRENT_CALL_ID = "com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity.CURRENT_CALL_ID";
    public static final String IS_VIDEO_ENABLED = "com.welsanor.call.dialpad.dtmf.DialpadDtmfActivity.IS_VIDEO_ENABLED";

    /**
     * This field is set in onResume. It stays null before the first resume, or when the lookup
     * finds nothing, and then keys send no tone.
     */
    private Call call;

    private final CoreListeners.CallStateListener callListener = new CoreListeners.CallStateListener() {
        @Override
        public void onCallStateChanged2(Call c, Call.State state, String message) {
            // The check compares by reference with the looked-up call, so only the call this
            // screen was opened for closes it; End and Released both count as gone.
            if (c == call && (state == Call.State.End || state == Call.State.Released)) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad_dtmf);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which simply finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AddressText digits = findViewById(R.id.atDtmfDigits);
        // A null attribute set is passed because the widget is created in code and added to
        // llDtmfKeypad below, not inflated.
        DialerWidget keypad = new DialerWidget(this, null) {
            @Override
            protected void onKey(char digit) {
                // The widget's own key handling runs first, then the tone is sent; while no call
                // is found, the widget still handles the digit but nothing is sent.
                super.onKey(digit);
                if (call != null) {
                    call.sendDtmf(digit);
                }
            }
        };
        keypad.setAddressWidget(digits);
        LinearLayout keypadLayout = findViewById(R.id.llDtmfKeypad);
        keypadLayout.addView(keypad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onResume() {
        super.onResume();
        Core core = LinphoneManager.getCoreSafely();
        // The call is looked up afresh on each resume rather than kept from onCreate, because it
        // may have ended while the screen was paused; a null core gives a null call.
        call = core == null ? null : CallUtils.findCallById(core, getIntent().getStringExtra(CURRENT_CALL_ID));
        if (call == null || call.getState() == Call.State.End || call.getState() == Call.State.Released) {
            finish();
        } else {
            LinphoneManager.addListener(callListener);
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so state changes stop reaching this screen
        // while it is paused; the next onResume catches up through its fresh lookup.
        LinphoneManager.removeListener(callListener);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
