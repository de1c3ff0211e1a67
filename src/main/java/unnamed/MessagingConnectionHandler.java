/*
 * Reacts to XMPP connection events for the messaging client. On connect it registers a listener
 * that resets the connection and schedules a reconnect when the stream closes on error. It then
 * tells the messaging service, fetches stored message states, starts the messaging timer, informs
 * the session manager and leaves group chats queued for leaving. On disconnect it removes that
 * listener and cancels the timer, so the listener field is only non-null between the two calls.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.model.MessageState;
import com.welsanor.messaging.network.MessageStatusRequest;
import com.welsanor.messaging.util.XmppConnectionUtils;

import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MessagingConnectionHandler extends XmppConnectionBase {
    public Context context;
    public ConnectionListener connectionListener;

    public MessagingConnectionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onConnected(XMPPConnection connection) {
        Logger2.d("connected. XMPPConnection: " + connection.getStreamId());

        // Kept in a field so onDisconnected can remove the same instance from the connection.
        connectionListener = new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                Logger2.e("connectionClosedOnError");
                XmppConnectionUtils.getInstance(context).resetConnection();
                XmppConnectionUtils.getInstance(context).scheduleReconnect();
            }
        };
        connection.addConnectionListener(connectionListener);
        // The application and its messaging service may be absent, so the service is only told
        // when both exist.
        if (Messaging.getInstance().getApplication() != null &&
                Messaging.getInstance().getApplication().getMessagingService() != null) {
            Messaging.getInstance().getApplication().getMessagingService().onConnected();
        }
        // fetch message states on connection.
        String runningTime = Messaging.loadRunningTime(context);
        // Without a stored running time, the fetch uses the current epoch milliseconds as a
        // decimal string.
        if (runningTime == null) {
            runningTime = System.currentTimeMillis() + "";
        }
        MessageStatusFetcher.fetch(context, runningTime, new MessageStatusFetcher.Callback() {
            @Override
            public void onSuccess(JSONArray array, JSONArray unAckedMessages) {
                // Parsing and database writes run on a worker thread from a newly created cached
                // pool instead of the callback thread.
                Executors.newCachedThreadPool().execute(() -> {
                    handleSuccess(array, unAckedMessages);
                });
            }

            public final void handleSuccess(JSONArray array, JSONArray unAckedMessages) {
                Logger2.log("HandleConnectionListener GetMessagesState " +
                        "onSuccess calling from thread%s", Thread.currentThread().getName());
                try {
                    // The states are stored first; a JSONException in the check below is logged,
                    // and the broadcast is still sent.
                    MessageStatusRequest.INSTANCE.parseMessageStatus(
                            array, unAckedMessages, MessageStatusDB.Companion.getInstance(context));
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmp = array.getJSONObject(i);
                            String msgId = tmp.getString("msgId");
                            // A non-numeric state throws NumberFormatException, which the
                            // JSONException handler does not catch; the finally block still sends
                            // the broadcast before it propagates.
                            int state = Integer.parseInt(tmp.getString("state"));
                            if (state == MessageState.Sent.getValue() ||
                                    state == MessageState.ReceivedByRemote.getValue()) {
                            } else if (state == MessageState.ReadByRemote.getValue()) {

                            }
                        }
                        int testInt = array.length();
                    }

                } catch (JSONException e) {
                    Logger2.e("GetMessagesState parse failed: " + e.getMessage());
                } finally {
                    // Sent in finally so local receivers learn the fetch finished whether or not
                    // parsing succeeded.
                    Intent intent = new Intent("com.welsanor.messaging.chat.log.did.fetch");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            @Override
            public void onError(String message) {

            }

        });
        Messaging.startTimer(context);
        XmppConnectionUtils.getInstance(context).getSessionManager().onConnected();

        if (Messaging.getInstance().getPendingGroups() != null) {
            for (String conference : Messaging.getInstance().getPendingGroups()) {
                try {
                    // Each pending name is turned into a full conference JID before the multi-user
                    // chat is looked up.
                    String groupJid = Messaging.getConferenceJid(context, conference);
                    MultiUserChatManager.getInstanceFor(connection)
                            .getMultiUserChat(JidUtils.INSTANCE.toEntityBareJid(groupJid)).leave();
                    // A conference leaves the pending groups only after leave succeeds; on
                    // NotConnectedException or InterruptedException it stays queued.
                    Messaging.getInstance().getPendingGroups().remove(conference);
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDisconnected(XMPPConnection connection) {
        // Removes the error listener so a deliberate disconnect no longer triggers resets or
        // reconnects, then stops the timer started in onConnected.
        connection.removeConnectionListener(connectionListener);
        connectionListener = null;
        Messaging.cancelTimer();
    }

    @Override
    public void onConnectionReset() {
    }
}
