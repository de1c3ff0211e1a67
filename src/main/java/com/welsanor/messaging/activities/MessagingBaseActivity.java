/*
 * Base for activities that open a specific conversation when an intent asks for it. On creation
 * and on every new intent, handleShowChatIntent checks the "doShowChat" flag and, unless the
 * launch came from recents, clears the pending notification through the subclass. It then starts
 * MessageListActivity for "other_id" on "serverName", carrying "isMUC" when that extra is set.
 */
package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import unnamed.Logger2;

/**
 * Base activity. For clearPendingChatNotification() and handleShowChatIntent().
 */

public abstract class MessagingBaseActivity extends FrsipBaseActivity {

    public static String UPDATE_MISSED_CHAT_COUNT_ACTION = "com.welsanor.messaging.activities.MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT";

    public abstract void clearPendingChatNotification();

    public void handleShowChatIntent(Intent intent) {
        // The history check stops a task reopened from recents, which replays its original intent,
        // from opening the chat a second time.
        if (intent.getBooleanExtra("doShowChat", false) && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // The flag is taken off the intent so the same intent object passed again opens
            // nothing.
            intent.putExtra("doShowChat", false);
            intent.removeExtra("doShowChat");

            clearPendingChatNotification();
            String otherId = intent.getStringExtra("other_id");
            String serverName = intent.getStringExtra("serverName");
            // Without other_id nothing is opened, although the pending notification has already
            // been cleared.
            if (otherId != null) {
                Intent openMessageListIntent = new Intent(this, MessageListActivity.class);
                openMessageListIntent.putExtra("other_id", otherId);
                openMessageListIntent.putExtra("serverName", serverName);
                if (intent.getBooleanExtra("isMUC", false)) {
                    openMessageListIntent.putExtra("isMUC", true);
                }

                startActivity(openMessageListIntent);
            }
        } else {
            Logger2.debug("DO_SHOW_CHAT is false. Not launching opening Message List");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShowChatIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MessagingApplication) getApplication()).setBaseActivity(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShowChatIntent(intent);
    }
}
