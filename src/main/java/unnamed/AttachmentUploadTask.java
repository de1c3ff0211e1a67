/*
 * Uploads one file as a multipart POST on a background thread. If the server accepts it, sends
 * XMPP messages that carry the attachment extension, then reports the result on the UI thread.
 * onPreExecute puts 0 for the stanza id in a shared progress map; updateProgress and
 * onProgressUpdate raise that value and send throttled broadcasts. The extension's uploaded flag
 * carries the outcome from doInBackground to onPostExecute: it decides whether messages are sent
 * and whether the message is marked failed. For a room, the task joins the multi-user chat first
 * if needed and leaves it afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.model.MessageState;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.json.JSONTokener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.net.HttpURLConnection;

/**
 * This class handles every task related to uploading a file.
 */
public class AttachmentUploadTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Set in doInBackground only for room uploads; it stays null for direct chats.
     */
    public MultiUserChat muc;
    public Context context;
    public String user;
    public final XMPPConnection conn;
    public String body;
    public File file;
    public boolean isRoom;

    /**
     * Taken once in the constructor from the file's length at that moment.
     */
    public long fileLength = 0;
    /**
     * Time in milliseconds of the last progress broadcast. It starts at 0, so the first update
     * always passes the 500 ms throttle.
     */
    public long lastUpdateTime = 0;

    public AttachmentExtension attachmentExt;
    /**
     * Key for the shared progress map and for message state updates, and set on every outgoing
     * message.
     */
    public String stanzaId = "";
    /**
     * Stays empty unless the server answers with success false. A non-empty value is appended to
     * the failure toast.
     */
    public String errorReason = "";
    /**
     * Holds the status of the upload response, whatever its value; it is not set if the request
     * throws first.
     */
    public int httpStatusCode;

    public String domain;
    public String replyTo;

    /**
     * To use this class, you need: file, sender and receiver info (room, user, domain), the
     * message's stanza id and a message body
     * @param file file to be sent
     * @param stanzaId stanza id of the message
     * @param user id of the receiving user or room
     * @param context context of the application
     * @param isRoom is this operation happening in a group chat
     * @param durationSeconds passed on to the attachment extension
     * @param isImage is this file an image
     * @param domain domain of the receiver
     * @param body message body
     * @param replyTo the stanzaId of the message it is replying to
     */
    public AttachmentUploadTask(File file, String stanzaId, String user, Context context,
                                boolean isRoom, int durationSeconds, boolean isImage, String domain,
                                String replyTo, String body) {
        this.context = context;
        // Only an empty string is replaced; a null body stays null because "".equals(null) is
        // false.
        this.body = "".equals(body) ? "[attachment]" : body;
        this.file = file;
        fileLength = this.file.length();
        this.conn = Messaging.getRawConnection(context);
        this.user = user;
        this.context = context;
        this.isRoom = isRoom;
        this.stanzaId = stanzaId;
        // The extension is built up front, so updateProgress can write transferred bytes into it
        // and both messages can share it.
        attachmentExt = new AttachmentExtension(this.file, AppUtils.md5Hex(this.file.getName()),
                this.file.getName(), FileUtils.getMimeType(this.file), fileLength, isImage, durationSeconds);
        // Stays true until onPostExecute clears it.
        this.attachmentExt.inProgress = true;

        this.replyTo = replyTo;

        this.domain = domain;
    }

    @Override
    public Void doInBackground(Void... non) {
        if (conn == null) {
            // With no connection nothing is attempted; onPostExecute checks conn again and marks
            // the message failed.
            return null;
        }

        // True only when this task joined the room itself, so it leaves only rooms it entered.
        boolean leave = false;

        Logger2.debug("thread:" + Thread.currentThread().getName());

        // If it is a multi-user chat, you need to enter the room and send the file there.
        if (isRoom) {
            String confjid = Messaging.getConferenceJid(context, user);
            MultiUserChatManager mucm = MultiUserChatManager.getInstanceFor(conn);
            muc = mucm.getMultiUserChat(JidUtils.INSTANCE.entityBareFrom(confjid));
            if (muc == null || !muc.isJoined()) {
                leave = true;
                try {
                    // Join without requesting any room history.
                    MucEnterConfiguration config = muc.getEnterConfigurationBuilder(JidUtils.INSTANCE
                                    .resourcepartFrom(Messaging.getInstance().getFullJid(context)))
                            .requestMaxCharsHistory(0)
                            .timeoutAfter(1000 * 120)
                            .build();
                    muc.join(config);
                } catch (XMPPException e) {
                    e.printStackTrace();
                    // An XMPP error on join ends the task at once. The other join exceptions below
                    // are only logged, and the upload still goes ahead.
                    return null;
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (MultiUserChatException.NotAMucServiceException e) {
                    e.printStackTrace();
                }
            }
        }
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.AttachmentUpload;
        MessagingRequest.getHttpMethod(action, true);
        String url = MessagingRequest.buildUrl(context, action, null, null);

        HttpClient client;
        MultipartEntity entity;
        HttpResponse response;
        int responseCode;
        // Reset before the request so that every path that does not reach the success branch
        // leaves the upload counted as failed.
        attachmentExt.uploaded = false;
        try {
            client = Messaging.getInstance().createHttpClient();
            // Exposed on the extension only while the request runs; it is cleared to null right
            // after the try block.
            attachmentExt.httpClient = client;

            HttpPost http = new HttpPost(url);
            String apiKey = Messaging.getInstance().getRequestQueue().getToken();
            http.setHeader("X-frSIP-App-Token", apiKey);
            http.setHeader("User-Agent", NetworkManager.getUserAgent(context));

            // The entity reports the upload progress while the file is being sent.
            entity = new ProgressEntity(bytes -> updateProgress(bytes));

            String attachmentName = "attachment";
            entity.addPart(new FormBodyPart(attachmentName,
                    new FileBody(file)));

            http.setEntity(entity);
            response = FirebasePerfHttpClient.execute(client, http);
            responseCode = response.getStatusLine().getStatusCode();
            this.httpStatusCode = responseCode;
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                //if token is expired, automatically sign out.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                        Messaging.getInstance().getApplication(),
                        "Token is expired. Please sign in again.",
                        Toast.LENGTH_LONG)
                     .show());
                // uploaded stays false here, so onPostExecute also marks the message failed and
                // shows the upload error.
                Messaging.getInstance().getRequestQueue().clearToken();
                Intent broadcastIntent =
                        new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                //parse return JSON string
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                String result;
                try {
                    // Only the first line of the body is read, so the server's JSON reply has to
                    // arrive on one line.
                    result = reader.readLine();
                } finally {
                    reader.close();
                }
                Logger2.debug("Attachment response: " + result);
                JSONTokener tokener = new JSONTokener(result);
                JSONObject json = new JSONObject(tokener);
                // The reply must hold a boolean "success"; if it is missing, JSONException drops
                // to the catch below.
                if (!json.getBoolean("success")) {
                    errorReason = json
                            .getJSONObject("error")
                            .getString("reason");
                    attachmentExt.uploaded = false;
                    Logger2.debug("Upload file result: " + errorReason);
                } else {
                    attachmentExt.uploaded = true;
                    JSONObject metaJson = json
                            .getJSONObject("meta");
                    // The file id is later put on the completion broadcast.
                    attachmentExt.fileId = metaJson
                            .getString("fid");
                    attachmentExt.hasThumbnail = metaJson
                            .getBoolean("thumbnail");
                }
            } else {
                Logger2.debug("Upload file status code: " + httpStatusCode);
            }
        } catch (Exception e) {
            Logger2.info("Exception on uploading file. " + e.getMessage());
        }
        // Cleared whether or not the request succeeded.
        attachmentExt.httpClient = null;

        // Messages go out only after a confirmed upload, and all of them share the same stanza id
        // and extension.
        if (attachmentExt.uploaded) {
            try {
                Message m1;
                Message m2;
                String jid = Messaging.getInstance().getBareJid(context);
                // A room gets one groupchat message sent to the conference address.
                if (isRoom) {
                    String mucJid = Messaging.getConferenceJid(context, user);
                    m1 = new Message(JidUtils.INSTANCE.jidFrom(mucJid), Message.Type.groupchat);
                    m1.setStanzaId(stanzaId);
                    m1.setBody(body);
                    m1.addExtension(attachmentExt);
                    if (replyTo != null && !replyTo.isEmpty()) {
                        m1.addExtension(new ReplyToExtension(replyTo));
                    }

                    // In rooms a delivery receipt is requested only when the setting allows it;
                    // the direct-chat branch always requests one.
                    if (PermissionChecker.isReceiptEnabled(context)) {
                        DeliveryReceiptRequest.addTo(m1);
                    }

                    // If the room object could not be obtained, the message is not sent, and the
                    // code still counts the upload as sent.
                    if (muc != null) {
                        XmppConnectionUtils.getInstance(context).sendMessage(m1, muc);
                    }
                } else {
                    // A direct chat sends two copies: the first goes to the sender's own bare JID
                    // with an OutgoingExtension naming the recipient, and the second goes to the
                    // recipient.
                    m1 = new Message(JidUtils.INSTANCE.jidFrom(jid), Message.Type.chat);
                    // The recipient address is the user id joined with "@" to the host that
                    // DomainManager gives for this task's domain.
                    String outgoingJidString = this.user + "@" +
                            DomainManager.Companion.getHostForServer(context, this.domain);
                    DeliveryReceiptRequest.addTo(m1);
                    m1.setStanzaId(stanzaId);
                    m1.setBody(body);
                    m1.addExtension(attachmentExt);
                    m1.addExtension(new OutgoingExtension(outgoingJidString));
                    if (replyTo != null && !replyTo.isEmpty()) {
                        m1.addExtension(new ReplyToExtension(replyTo));
                    }
                    // isRoom is false in this branch, so the room argument here is always null.
                    XmppConnectionUtils.getInstance(context).sendMessage(m1, isRoom
                            ? muc
                            : null);

                    m2 = new Message(JidUtils.INSTANCE.jidFrom(outgoingJidString),
                            Message.Type.chat);
                    DeliveryReceiptRequest.addTo(m2);
                    m2.setBody(body);
                    m2.addExtension(attachmentExt);
                    m2.setStanzaId(stanzaId);
                    if (replyTo != null && !replyTo.isEmpty()) {
                        m2.addExtension(new ReplyToExtension(replyTo));
                    }
                    XmppConnectionUtils.getInstance(context).sendMessage(m2, isRoom
                            ? muc
                            : null);
                }
                // Runs only if every send above succeeded; any Throwable skips it, is logged and
                // counts the attempt as failed.
                XmppMessageUtils.Companion.getInstance(context)
                        .onAttachmentSent(context, this.user, this.domain, this.stanzaId, isRoom);
            } catch (Throwable t) {
                Logger2.debug("send packet failed" + t.getMessage());
                // Marks the attempt as failed, so onPostExecute sets the Failed state even though
                // the file itself was uploaded.
                attachmentExt.uploaded = false;
            }
        }
        if (leave) {
            try {
                // Runs only for a room this task joined, after sending has finished or failed.
                this.muc.leave();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Upload progress callback; publishes the uploaded percentage of the file.
     *
     * @param bytes uploaded byte count
     */
    public final void updateProgress(long bytes) {
        this.attachmentExt.transferredBytes = bytes;
        long length = this.attachmentExt.localFile == null
                ? this.attachmentExt.source.length()
                : this.attachmentExt.localFile.length();
        Logger2.info("fileLength: " + length);
        publishProgress(length == 0 ? 100 : (int) (bytes * 100 / length));
    }
    @Override
    public void onPostExecute(Void non) {
        MessageRepository repository = MessageRepository.getInstance(context);
        if (conn == null) {
            repository.launchUpdateMessageState(stanzaId, MessageState.Failed.getValue());
            Toast.makeText(
                            context,
                            context.getText(R.string.no_connection_available),
                            Toast.LENGTH_LONG)
                    .show();
            // Returns before the cleanup below, so on this path inProgress and the progress map
            // entry are left as they were.
            return;
        }
        // The chat log broadcast lets listeners refresh and show the Failed state.
        if (!attachmentExt.uploaded) {
            repository.launchUpdateMessageState(stanzaId, MessageState.Failed.getValue());
            Intent intent = new Intent("com.welsanor.messaging.chat.log.did.fetch");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (context != null) {
                Toast.makeText(
                                context,
                                context.getString(R.string.unable_to_upload)
                                        + (!errorReason.equals("")
                                        ? " " + errorReason
                                        : ""),
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
        // The cleanup and the completion broadcast run for success and for failure alike.
        attachmentExt.inProgress = false;
        Messaging.getInstance()
                .getAttachmentMsgIdsInProgress()
                .remove(this.stanzaId);
        Intent intent = new Intent("attachmentDownloadFinished");
        intent.putExtra("com.welsanor.hkbu.message.id", stanzaId);
        // fileId is set only by a successful upload.
        intent.putExtra("com.welsanor.hkbu.file.id", attachmentExt.fileId);
        LocalBroadcastManager.getInstance(
                Messaging.getInstance().getApplication()).sendBroadcast(intent);
        //delete the files left in the attachment directory
        for (File child : FileUtils.getCacheDirectory().listFiles()) {
            if (child != null && child.exists() == true) {
                child.delete();
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (System.currentTimeMillis() - lastUpdateTime > 500 ||
                values[0] >= 100 &&
                        Messaging.getInstance().getAttachmentMsgIdsInProgress().get(stanzaId) < 100) {
            Logger2.debug("Uploading file " + values[0]);
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent("attachmentUpdate");
            intent.putExtra("com.welsanor.hkbu.message.id", stanzaId);
            // Listeners read the percentage from the shared map; the intent carries only the
            // message id.
            Messaging.getInstance().getAttachmentMsgIdsInProgress().put(stanzaId, values[0]);
            LocalBroadcastManager.getInstance(
                    context).sendBroadcast(intent);
        }
    }

    @Override
    public void onPreExecute() {
        Intent intent = new Intent("attachmentUpdate");
        intent.putExtra("com.welsanor.hkbu.message.id", stanzaId);
        Messaging.getInstance().getAttachmentMsgIdsInProgress().put(stanzaId, 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
