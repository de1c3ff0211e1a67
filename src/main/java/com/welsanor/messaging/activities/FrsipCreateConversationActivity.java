/*
 * Holds shared state for a conversation-creation screen and has no behavior of its own: selected
 * file strings, an insertion-ordered map of ConversationDetails by id, a retry counter, a Handler
 * on the creating thread's looper and a loading flag.
 */
package com.welsanor.messaging.activities;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welsanor.messaging.v2.data.ConversationDetails;

public abstract class FrsipCreateConversationActivity extends AppCompatActivity {

    public ArrayList<String> selectedFiles = new ArrayList<>();
    public Map<String, ConversationDetails> conversationsById = new LinkedHashMap<>();
    public int retryCount = 0;
    public Handler uiHandler = new Handler();
    public boolean isLoading = false;

}
