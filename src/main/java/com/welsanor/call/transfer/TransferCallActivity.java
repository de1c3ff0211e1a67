package com.welsanor.call.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallUtils;
import welsanor.com.root.R;

/**
 * Transfer of a call (named by its call id, CALL_ID) to a number the user types: either at once
 * (blind transfer: the far end is sent to the number and this call ends), or after consulting the
 * number first: the screen then answers RESULT_CONSULTATION with the call to transfer and the
 * number to call, and the call screen places the consultation call; its transfer button then
 * joins the two far ends.
 */
public class TransferCallActivity extends AppCompatActivity {

    public static final String CALL_ID = "com.welsanor.call.transfer.TransferActivity.CALL_ID";
    public static final String CONSULTATE_FROM_CALL_ID = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID";
    public static final String CONSULTATE_TO_NAME = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME";
    public static final String CONSULTATE_TO_NUMBER = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER";

    /** The result that asks the call screen to place a consultation call. */
    public static final int RESULT_CONSULTATION = 5;

    private EditText numberText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_call);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.transfer_call_title);

        numberText = findViewById(R.id.etTransferNumber);
        Button transferButton = findViewById(R.id.btnTransferNow);
        Button consultButton = findViewById(R.id.btnTransferConsult);
        transferButton.setOnClickListener(v -> transferNow());
        consultButton.setOnClickListener(v -> consultFirst());
    }

    private String getNumber() {
        return numberText.getText() == null ? "" : numberText.getText().toString().trim();
    }

    private Call findCall() {
        Core core = LinphoneManager.getCoreSafely();
        return core == null ? null : CallUtils.findCallById(core, getIntent().getStringExtra(CALL_ID));
    }

    private void transferNow() {
        String number = getNumber();
        Call call = findCall();
        if (number.isEmpty() || call == null) {
            Toast.makeText(this, R.string.call_transfer_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        call.transfer(number);
        finish();
    }

    private void consultFirst() {
        String number = getNumber();
        if (number.isEmpty() || findCall() == null) {
            Toast.makeText(this, R.string.call_transfer_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(CONSULTATE_FROM_CALL_ID, getIntent().getStringExtra(CALL_ID));
        data.putExtra(CONSULTATE_TO_NAME, number);
        data.putExtra(CONSULTATE_TO_NUMBER, number);
        setResult(RESULT_CONSULTATION, data);
        finish();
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
