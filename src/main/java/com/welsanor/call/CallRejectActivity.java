package com.welsanor.call;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import welsanor.com.root.R;

/**
 * Tells the caller that the other side rejected the outgoing call, with the reason it gave (the
 * X-frSIP-Acute-Reject header, passed as the "reason" extra). Closing the dialog closes the screen.
 */
public class CallRejectActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reason = getIntent().getStringExtra("reason");
        new AlertDialog.Builder(this)
                .setTitle(R.string.call_rejected_title)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
