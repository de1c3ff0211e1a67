package com.welsanor.messaging.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.extensions.MUCExtension;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

import unnamed.Logger2;
import unnamed.NetworkManager;

/**
 * Entry point of the messaging part: the account's own addresses, the request queue of the
 * messaging server, the XMPP connection, and the per-conversation settings (notifications, drafts,
 * unread counts) kept in the messaging preferences.
 */
public class Messaging {

    private static final String PREFS = "com.welsanor.messaging.common.Messaging";
    private static final String PREF_USER_NOTIFICATION = "com.welsanor.messaging.common.Messaging.USER_NOTIFICATION:";
    private static final String PREF_GROUP_NOTIFICATION = "com.welsanor.messaging.common.Messaging.GROUP_NOTIFICATION:";
    private static final String PREF_FLAG = "com.welsanor.messaging.common.Messaging.FLAG:";
    private static final String PREF_DRAFT = "com.welsanor.messaging.common.Messaging.DRAFT:";
    private static final String PREF_REPLY_DRAFT = "com.welsanor.messaging.common.Messaging.REPLY_DRAFT:";
    private static final String PREF_UNREAD = "com.welsanor.messaging.common.Messaging.UNREAD:";
    private static final String PREF_AVATAR = "com.welsanor.messaging.common.Messaging.AVATAR:";
    private static final String PREF_RUNNING_TIME = "com.welsanor.messaging.common.Messaging.RUNNING_TIME:";

    /**
     * How often the running time is saved while connected.
     */
    private static final long RUNNING_TIME_PERIOD = 60_000L;

    private static final Messaging instance = new Messaging();

    private static Timer timer;

    private MessagingApplication application;
    private NetworkManager requestQueue;
    private XmppConnectionUtils model;

    /**
     * Group JIDs (with domain) being left; whatever is still here on the next connect is left then.
     */
    private final List<String> pendingGroups = new CopyOnWriteArrayList<>();

    /**
     * Transfer progress in percent of the attachments being uploaded or downloaded, by message id.
     */
    private final Map<String, Integer> attachmentMsgIdsInProgress = new ConcurrentHashMap<>();

    public static Messaging getInstance() {
        return instance;
    }

    //region APPLICATION AND SERVER

    public MessagingApplication getApplication() {
        return application;
    }

    public void setApplication(MessagingApplication application) {
        this.application = application;
    }

    /**
     * The queue of the messaging server requests. Before start it is the app's shared one.
     */
    public NetworkManager getRequestQueue() {
        return requestQueue != null ? requestQueue : NetworkManager.getInstance(application);
    }

    public void setRequestQueue(NetworkManager requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * Starts messaging with this request queue: the XMPP connection is made if it is not already.
     */
    public void start(NetworkManager requestQueue) {
        this.requestQueue = requestQueue;
        if (model == null) {
            model = XmppConnectionUtils.getInstance(requestQueue.getContext());
        }
        model.connect();
    }

    /**
     * The connection holder once messaging was started, else null.
     */
    public XmppConnectionUtils getModel() {
        return model;
    }

    /**
     * A client for uploads to the messaging server. Its https goes through HttpsURLConnection's SSL
     * socket factory as it is now, which trusts the server the user accepted.
     */
    public DefaultHttpClient createHttpClient() {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", new SSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()), 443));
        HttpParams params = new BasicHttpParams();
        return new DefaultHttpClient(new SingleClientConnManager(params, schemes), params);
    }

    /**
     * The XMPP connection, which may be null or not connected.
     */
    public static XMPPTCPConnection getRawConnection(Context context) {
        return XmppConnectionUtils.getInstance(context).getConnection();
    }
    //endregion

    //region OWN ACCOUNT

    /**
     * The XMPP user name is the user name of the signed-in profile.
     */
    public String getUsername(Context context) {
        return Profile.getUsername(context);
    }

    /**
     * Whether there is an account to log in with.
     */
    public boolean isLoggedIn(Context context) {
        return !Profile.isCredentialsMissing(context);
    }

    private EntityBareJid getSelfJid(Context context) {
        XMPPTCPConnection connection = getRawConnection(context);
        if (connection != null && connection.getUser() != null) {
            return connection.getUser().asEntityBareJid();
        }
        String username = getUsername(context);
        if (username.isEmpty()) {
            return null;
        }
        return JidCreate.entityBareFromUnescapedOrNull(username + "@" + DomainManager.Companion.getLocalHost(context));
    }

    /**
     * Own bare JID ("user@domain"), or null without an account.
     */
    public String getBareJid(Context context) {
        EntityBareJid jid = getSelfJid(context);
        return jid != null ? jid.toString() : null;
    }

    /**
     * Own full JID ("user@domain/resource") of this device, or null without an account. Rooms know
     * this device by it as nickname.
     */
    public String getFullJid(Context context) {
        XMPPTCPConnection connection = getRawConnection(context);
        if (connection != null && connection.getUser() != null) {
            return connection.getUser().toString();
        }
        String bareJid = getBareJid(context);
        return bareJid != null ? bareJid + "/" + XmppConnectionUtils.getResource(context) : null;
    }

    /**
     * Own user id, the local part of the own JID, or "" without an account.
     */
    public String getSafeJid(Context context) {
        EntityBareJid jid = getSelfJid(context);
        return jid != null ? jid.getLocalpart().toString() : "";
    }

    /**
     * Own user in the message database, added there if missing.
     */
    public static User getCurrentUser(Context context) {
        String id = getInstance().getSafeJid(context);
        String serverName = DomainManager.getLocalDomainName(context);
        MessageRepository repository = MessageRepository.getInstance(context);
        User user = repository.getUserAsync(id, serverName);
        if (user == null) {
            user = repository.insertUserAsync(new User(id, serverName));
        }
        return user != null ? user : new User(id, serverName);
    }

    /**
     * A new id for an outgoing stanza.
     */
    public String generateMessageId(Context context) {
        return UUID.randomUUID().toString();
    }
    //endregion

    //region GROUPS

    /**
     * The room JID of a group: a group id without domain gets the local conference domain.
     */
    public static String getConferenceJid(Context context, String group) {
        if (group.contains("@")) {
            return group;
        }
        return group + "@" + DomainManager.Companion.getDefaultConferenceDomain(context);
    }

    /**
     * The room of this JID, or null without a connection.
     */
    public MultiUserChat getMultiUserChat2(Context context, String roomJid) {
        XMPPTCPConnection connection = getRawConnection(context);
        if (connection == null) {
            return null;
        }
        try {
            return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        } catch (XmppStringprepException e) {
            Logger2.error(e, "Invalid room JID %s", roomJid);
            return null;
        }
    }

    public List<String> getPendingGroups() {
        return pendingGroups;
    }

    /**
     * The flag is set for a group this account has left, so that it is not joined again.
     */
    public boolean isFlagSet(Context context, String groupJid) {
        return getPreferences(context).getBoolean(PREF_FLAG + groupJid, false);
    }

    public void setNotificationFlag(Context context, String groupJid, boolean flag) {
        getPreferences(context).edit().putBoolean(PREF_FLAG + groupJid, flag).apply();
    }

    public void setGroupNotificationFlag(Context context, Group group, boolean flag) {
        if (group != null) {
            setNotificationFlag(context, group.getIdWithDomain(context), flag);
        }
    }

    /**
     * Groups that this account has left, or is leaving, are not taken from the server's lists.
     */
    public boolean isExcludedGroup(Context context, Group group) {
        String groupJid = group.getIdWithDomain(context);
        return pendingGroups.contains(groupJid) || isFlagSet(context, groupJid);
    }

    /**
     * Asks whether to leave the group. On yes, this account is removed from the group on the
     * server, then leaves the room.
     */
    public void showLeaveGroupDialog(final Activity activity, final Group group) {
        if (group == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.exit_group)
                .setMessage(group.getName())
                .setPositiveButton(R.string.yes, (dialog, which) -> leaveGroup(context, group))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void leaveGroup(final Context context, final Group group) {
        HashMap<String, String> params = new HashMap<>();
        params.put("unique_id", group.getId());
        params.put("username", getSafeJid(context));

        MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GroupMemberRemove;
        NetworkManager queue = getRequestQueue();
        queue.addToRequestQueue(new MessagingRequest(queue, action, null, params,
                new MessagingRequest.MessagingResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        if (response.optBoolean("success")) {
                            // Leaving the room talks to the XMPP server, so it runs on the
                            // connection thread.
                            XmppConnectionUtils.getInstance(context).getHandler().post(() -> onGroupLeft(context, group));
                        }
                    }
                }, new MessagingRequest.MessagingErrorListener(context, queue, action)));
    }

    private void onGroupLeft(Context context, Group group) {
        String groupJid = group.getIdWithDomain(context);
        pendingGroups.add(groupJid);
        MultiUserChat muc = getMultiUserChat2(context, groupJid);
        try {
            if (muc != null) {
                muc.leave();
            }
            pendingGroups.remove(groupJid);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            // Stays pending, and is left on the next connect.
            Logger2.warn("Leaving %s failed: %s", groupJid, e);
        }
        setNotificationFlag(context, groupJid, true);

        // The account's other devices leave the room as well.
        String bareJid = getBareJid(context);
        if (bareJid != null) {
            try {
                Message message = new Message(JidCreate.from(bareJid), Message.Type.normal);
                message.setStanzaId(generateMessageId(context));
                message.addExtension(new MUCExtension(MUCExtension.MUCAction.LEAVE, groupJid, ""));
                XmppConnectionUtils.getInstance(context).sendMessage(message, null);
            } catch (XmppStringprepException e) {
                Logger2.error(e, "Invalid own JID %s", bareJid);
            }
        }
        MessageRepository.getInstance(context).launchDeleteParticipant(group.getUid(), getCurrentUser(context).getUid());
    }
    //endregion

    //region NOTIFICATIONS

    public static boolean isUserNotificationEnabled(Context context, String userId, String serverName) {
        return getPreferences(context).getBoolean(PREF_USER_NOTIFICATION + userId + "@" + serverName, true);
    }

    public static void setUserNotification(Context context, String userId, String serverName, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREF_USER_NOTIFICATION + userId + "@" + serverName, enabled).apply();
    }

    public static void enableUserNotification(Context context, String userId, String serverName) {
        setUserNotification(context, userId, serverName, true);
    }

    public static boolean isGroupNotificationEnabled(Context context, String groupId, String serverName) {
        return getPreferences(context).getBoolean(PREF_GROUP_NOTIFICATION + groupId + "@" + serverName, true);
    }

    public static void setNotificationEnabled(Context context, String groupId, String serverName, boolean enabled) {
        getPreferences(context).edit().putBoolean(PREF_GROUP_NOTIFICATION + groupId + "@" + serverName, enabled).apply();
    }

    public static void enableGroupNotification(Context context, String groupId, String serverName) {
        setNotificationEnabled(context, groupId, serverName, true);
    }

    /**
     * Counts one more unread message of a conversation (given by id or JID) and returns the count.
     */
    public synchronized int incrementUnreadCount(Context context, String conversation, String serverName) {
        String key = getUnreadKey(conversation, serverName);
        int count = getPreferences(context).getInt(key, 0) + 1;
        getPreferences(context).edit().putInt(key, count).apply();
        return count;
    }

    public synchronized void resetConversationUnread(Context context, String conversation, String serverName) {
        getPreferences(context).edit().remove(getUnreadKey(conversation, serverName)).apply();
    }

    private static String getUnreadKey(String conversation, String serverName) {
        String id = conversation.contains("@") ? XmppStringUtils.parseLocalpart(conversation) : conversation;
        return PREF_UNREAD + id + "@" + serverName;
    }
    //endregion

    //region DRAFTS

    public static void saveDraft(Context context, String roomId, String serverName, String draft) {
        getPreferences(context).edit().putString(PREF_DRAFT + roomId + "@" + serverName, draft).apply();
    }

    /**
     * Keeps the id of the message being replied to; null clears it.
     */
    public static void saveReplyDraft(Context context, String roomId, String serverName, String replyMessageId) {
        getPreferences(context).edit().putString(PREF_REPLY_DRAFT + roomId + "@" + serverName, replyMessageId).apply();
    }

    public static String getDraft(Context context, String roomId, String serverName) {
        return getPreferences(context).getString(PREF_DRAFT + roomId + "@" + serverName, "");
    }

    public static String getReplyDraft(Context context, String roomId, String serverName) {
        return getPreferences(context).getString(PREF_REPLY_DRAFT + roomId + "@" + serverName, null);
    }
    //endregion

    //region ATTACHMENTS AND AVATARS

    public Map<String, Integer> getAttachmentMsgIdsInProgress() {
        return attachmentMsgIdsInProgress;
    }

    public String getAvatar(Context context, String key) {
        return getPreferences(context).getString(PREF_AVATAR + key, null);
    }

    public void storeAvatar(Context context, String key, String value) {
        getPreferences(context).edit().putString(PREF_AVATAR + key, value).apply();
    }
    //endregion

    //region RUNNING TIME

    /**
     * The last time (epoch milliseconds) this profile was running with a connection. Message
     * states are fetched from then on.
     */
    public static class RunningTimeStore {
        public final String profileKey;

        public RunningTimeStore(String profileKey) {
            this.profileKey = profileKey;
        }

        public String load(Context context) {
            return getPreferences(context).getString(PREF_RUNNING_TIME + profileKey, null);
        }

        public void save(Context context, long time) {
            getPreferences(context).edit().putString(PREF_RUNNING_TIME + profileKey, String.valueOf(time)).apply();
        }
    }

    /**
     * The saved running time of the current profile, or null if it never ran.
     */
    public static String loadRunningTime(Context context) {
        return new RunningTimeStore(Profile.getUserAddress(context)).load(context);
    }

    public static void saveRunningTime(Context context) {
        RunningTimeStore store = unnamed.StoreRegistry.getRunningTimeStore();
        if (store == null) {
            store = new RunningTimeStore(Profile.getUserAddress(context));
        }
        store.save(context, System.currentTimeMillis());
    }

    /**
     * Saves the running time every minute while connected.
     */
    public static synchronized void startTimer(final Context context) {
        cancelTimer();
        timer = new Timer("Messaging.RunningTime", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveRunningTime(context);
            }
        }, RUNNING_TIME_PERIOD, RUNNING_TIME_PERIOD);
    }

    public static synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    //endregion

    /**
     * On sign-out: closes the connection and forgets the account's messaging state and settings.
     */
    public static void clearData(Context context) {
        cancelTimer();
        final XmppConnectionUtils connectionUtils = XmppConnectionUtils.getInstance(context);
        connectionUtils.getHandler().post(connectionUtils::disconnect);
        getInstance().model = null;
        getInstance().requestQueue = null;
        getInstance().pendingGroups.clear();
        getInstance().attachmentMsgIdsInProgress.clear();
        getPreferences(context).edit().clear().apply();
        MessageRepository.clearInstance();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
