/*
 * Handles the notification-input broadcast by building an intent for
 * NotificationResponseReceiverService and starting it from the application context. The new intent
 * carries every extra of the incoming one, plus a receive timestamp, the inline reply text, an
 * isFCM flag and a freshly generated stanza id. Any other action only produces the two debug log
 * lines.
 */
package com.welsanor.messaging.v2.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.util.XmppConnectionUtils;

import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import androidx.core.app.RemoteInput;

/**
 * Forwards replies entered on a message notification to NotificationResponseReceiverService.
 */
public final class NotificationResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        Logger2.debug("NotificationResponseReceiver get called %s",
                Thread.currentThread().getName());
        if ((intent.getAction() != null) && (Intrinsics.areEqual(intent.getAction(), "com.welsanor.messages.receive.notification.input.broadcast"))) {
            Intent i = new Intent(context.getApplicationContext(), NotificationResponseReceiverService.class);
            Bundle bd = intent.getExtras();
            if (bd != null) {
                i.putExtras(bd);
            }
            // These extras are added after putExtras, so they override any same-named values
            // copied from the incoming bundle.
            i.putExtra("com.welsanor.messages.msg.notification.time", System.currentTimeMillis());
            // RemoteInput returns no results when the broadcast carried no inline reply;
            // key_text_reply is then stored as null.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            i.putExtra("key_text_reply",
                    remoteInput != null ? remoteInput.getCharSequence("key_text_reply") : null);
            // isFCM is the inverse of the XMPP connection state at the moment the broadcast
            // arrives.
            i.putExtra("isFCM", !XmppConnectionUtils.getInstance(context).isConnected());
            i.putExtra("com.welsanor.messages.msg.notification.stanza.id",
                    Messaging.getInstance().generateMessageId(context));

            context.getApplicationContext().startService(i);
        }
        Logger2.debug("end of the NotificationResponseReceiver");
    }
}
