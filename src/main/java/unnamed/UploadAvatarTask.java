/*
 * Uploads a chosen image file as the new avatar of a group or a user, then updates local state.
 * onPreExecute shows a spinner, doInBackground posts the file as a multipart form to a URL built
 * from the group's or user's id and sets success from the JSON reply, and onPostExecute dismisses
 * the dialog and either refreshes the avatar and broadcasts the change or shows a failure toast.
 * For a group edited from GroupInfoActivity it also sends a groupchat stanza, stores a matching
 * outgoing message and system message, and sets the screen's background image.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.SystemMessage;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.group.info.GroupInfoActivity;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.kbeanie.imagechooser.api.ChosenImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.json.JSONTokener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.net.HttpURLConnection;

public class UploadAvatarTask extends AsyncTask<Void, Void, Void> {
    public Activity activity;
    public File file;
    public ProgressDialog progressDialog;
    public String name;
    public boolean success;
    public boolean isGroup;
    public String id;
    public Group group;

    /**
     * Group form: isGroup is forced true and the Group kept, so the URL uses the group's API id
     * and onPostExecute can notify the group.
     */
    public UploadAvatarTask(Activity _ctx, ChosenImage source, String name, Group group) {
        file = new File(source.getFilePath());
        this.name = name;
        this.activity = _ctx;
        this.isGroup = true;
        id = group.getId();
        this.group = group;
    }

    /**
     * Id form: group stays null, so a group upload uses the raw id as unique_id and onPostExecute
     * skips the group message.
     */
    public UploadAvatarTask(Activity _ctx, ChosenImage source, String name, boolean isGroup, String id) {
        file = new File(source.getFilePath());
        this.name = name;
        this.activity = _ctx;
        this.isGroup = isGroup;
        this.id = id;
    }

    /**
     * Called before the background work; shows an indeterminate spinner with the uploading text.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is created only when there is an activity, so a non-null progressDialog later
        // implies activity was set.
        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.show();
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        try {

            // Both branches build the same multipart POST and differ in the endpoint action, the
            // path parameter and how a non-2xx reply is handled.
            if (isGroup) {  //Upload Group Avatar

                String unique_id = id;
                // When a Group is present its API id replaces the plain id in the URL.
                if (group != null) {
                    unique_id = group.getIdForApiRequests(activity);
                }

                /* Create URL */
                HashMap<String, String> pathParams = new HashMap<>();
                pathParams.put("unique_id", unique_id);
                MessagingRequest.MessagingAction messagingAction = MessagingRequest.MessagingAction.GroupAvatarUpdate;
                MessagingRequest.getHttpMethod(messagingAction, true);
                String uploadUrl = MessagingRequest.buildUrl(activity, messagingAction, null, pathParams);

                /* Http Request */
                DefaultHttpClient httpclient = Messaging.getInstance().createHttpClient();

                HttpPost httpPost = new HttpPost(uploadUrl);
                String token = Messaging.getInstance().getRequestQueue().getToken();
                // The request carries the app token and user agent; the log line below masks the
                // token value.
                httpPost.setHeader("X-frSIP-App-Token", token);
                httpPost.setHeader("User-Agent", NetworkManager.getUserAgent(activity));
                Logger2.info("Header: X-frSIP-App-Token: <hidden>");
                Logger2.info("Header: User-Agent: " + NetworkManager.getUserAgent(activity));

                // Progress callbacks from the entity are received and ignored.
                ProgressEntity entity = new ProgressEntity(new ProgressEntity.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {

                    }
                });
                FileBody fileBody = new FileBody(file);
                // The image file is sent as the one form part, named change_avatar.
                entity.addPart(new FormBodyPart("change_avatar", fileBody));

                httpPost.setEntity(entity);

                // Making server call
                entity.getContentLength();
                // Runs the request through the Firebase Performance wrapper around the HTTP
                // client.
                HttpResponse response = FirebasePerfHttpClient.execute(httpclient, httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                Logger2.info("Status is : " + response.getStatusLine().getReasonPhrase());
                // Only a 2xx status is read; any other status leaves success false for a fresh
                // task.
                if (statusCode >= 200 && statusCode < 300) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    // Only the first line of the body is parsed as JSON; a missing or non-boolean
                    // success key throws and is caught below, so success stays false.
                    String json = reader.readLine();
                    Logger2.info("Attachment response: " + json);
                    Logger2.info("json is " + json);
                    JSONTokener tokener = new JSONTokener(json);
                    JSONObject mainObject = new JSONObject(tokener);
                    boolean success = mainObject.getBoolean("success");

                    this.success = success;
                }

            } else {    //Upload User Avatar

                /* Create URL */
                HashMap<String, String> pathParams = new HashMap<>();
                pathParams.put("username", this.id);
                MessagingRequest.MessagingAction messagingAction = MessagingRequest.MessagingAction.UserAvatarUpdate;
                MessagingRequest.getHttpMethod(messagingAction, true);
                String uploadUrl = MessagingRequest.buildUrl(activity, messagingAction, null, pathParams);

        /* Http Request */
                DefaultHttpClient httpclient = Messaging.getInstance().createHttpClient();

                HttpPost httpPost = new HttpPost(uploadUrl);
                String token = Messaging.getInstance().getRequestQueue().getToken();
                httpPost.setHeader("X-frSIP-App-Token", token);
                httpPost.setHeader("User-Agent", NetworkManager.getUserAgent(activity));
                Logger2.info("Header: X-frSIP-App-Token: <hidden>");
                Logger2.info("Header: User-Agent: " + NetworkManager.getUserAgent(activity));

                ProgressEntity entity = new ProgressEntity(new ProgressEntity.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {

                    }
                });
                FileBody fileBody = new FileBody(file);
                entity.addPart(new FormBodyPart("change_avatar", fileBody));

                httpPost.setEntity(entity);

                // Making server call
                entity.getContentLength();
                HttpResponse response = FirebasePerfHttpClient.execute(httpclient, httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                Logger2.info("Status is : " + response.getStatusLine().getReasonPhrase());
                if (statusCode >= 200 && statusCode < 300) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    String json = reader.readLine();
                    Logger2.info("Attachment response: " + json);
                    Logger2.info("json is " + json);
                    JSONTokener tokener = new JSONTokener(json);
                    JSONObject mainObject = new JSONObject(tokener);
                    boolean success = mainObject.getBoolean("success");

                    this.success = success;
                } else {
                    // A 401 shows a token-expired toast posted to the main thread, since this runs
                    // on a worker thread, then clears the stored token and broadcasts an automatic
                    // sign-out.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Messaging.getInstance().getApplication(), "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show());
                        Messaging.getInstance().getRequestQueue().clearToken();
                        Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }

            }

        } catch (Throwable th) {
            // Network and parse errors are only logged, so onPostExecute sees success as false and
            // shows the failure toast.
            Logger2.error(th, "Throwable occured");
        }

        return null;
    }

    /**
     * Runs after doInBackground and picks the outcome from success alone.
     */
    @Override
    public void onPostExecute(Void aVoid) {
        // The dialog is left alone once the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }

        if (success) {
            // The uploaded file is decoded locally for the group screen's background, and the
            // avatar loader is asked to fetch the avatar for id.
            Bitmap picture = BitmapDecoder.decodeFile(file, 0, 0);
            AvatarLoader.fetchAvatar(activity, id, null);

            // The group message is sent only when the task runs from GroupInfoActivity and was
            // built with a Group.
            if (activity instanceof GroupInfoActivity) {

                if(group != null) {

                    AvatarExtension avatarExtension = new AvatarExtension();

                    String conId = group.getIdForApiRequests(activity);
                    // The groupchat stanza goes to the group's API id and carries the avatar
                    // extension, plus a cross-site extension when a local domain name is set.
                    Stanza messageStanza = new Message(JidUtils.INSTANCE.toJid(conId), Message.Type.groupchat);
                    messageStanza.addExtension(avatarExtension);
                    String domainName = DomainManager.Companion.getLocalDomainName(activity);
                    if (!domainName.isEmpty()) {
                        CrossSiteExtension crossSiteExtension = new CrossSiteExtension(domainName);
                        messageStanza.addExtension(crossSiteExtension);
                    }
                    // The generated stanza id is reused as the id of the system message and the
                    // stored message, tying all three together.
                    messageStanza.setStanzaId(Messaging.getInstance().generateMessageId(activity));
                    XmppConnectionUtils.getInstance(activity).sendMessage(messageStanza, null);


                    // Create a system message to the group
                    SystemMessage systemMessage = new SystemMessage(messageStanza.getStanzaId(),
                            Messaging.getCurrentUser(activity).getUid(), 6);

                    // Get the conversation
                    Conversation conversation = MessageRepository.getInstance(activity).getOrInsertConversationAsync(
                            group, null);

                    // Insert the stanza to DB
                    com.welsanor.messaging.v2.data.Message savedMessage = new com.welsanor.messaging.v2.data.Message();
                    // The stored copy is outgoing, already read, sent by the current user, and
                    // dated with the avatar extension's timestamp.
                    savedMessage.setMessageId(messageStanza.getStanzaId());
                    savedMessage.setInConversationUid(conversation.getUid());
                    savedMessage.setIncoming(false);
                    savedMessage.setDateTime(new Date(avatarExtension.timestamp));
                    savedMessage.setRead(true);
                    savedMessage.setSenderUserUid(Messaging.getCurrentUser(activity).getUid());
                    MessageRepository.getInstance(activity).insertMessageAsync(savedMessage);

                    // Save the system message
                    MessageRepository.getInstance(activity).launchInsertSystemMessage(systemMessage);
                    // Broadcasts the saved message id under the message-received action.
                    Intent i = new Intent("com.welsanor.messaging.broadcast.message.did.receive");
                    i.putExtra("com.welsanor.messaging.intent.extra.messageId",
                            savedMessage.getMessageId());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(i);

                    ((GroupInfoActivity) activity).setBackgroundAvatar(picture);
                }
            }

            // The avatar-changed broadcast goes out for every successful upload, group or user.
            Intent i = new Intent("com.welsanor.messaging.broadcast.user.avatar.changed");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);

        } else {
            // The failure toast uses the activity while it is alive, otherwise the application's
            // activity context, and is skipped if neither exists.
            Context context = null;
            if (activity != null && !activity.isFinishing()) {
                context = activity;
            } else {
                context = Messaging.getInstance().getApplication().getActivityContext();
            }
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.upload_image_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets a caller close the dialog early; unlike onPostExecute it does not check whether the
     * activity is finishing.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
