package com.welsanor.messaging.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.providers.blocklist.BlockIQProvider;
import com.welsanor.messaging.providers.blocklist.BlocklistIQProvider;
import com.welsanor.messaging.providers.blocklist.UnBlockIQProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.stringprep.XmppStringprepException;

import unnamed.AppUtils;
import unnamed.CertificateTrustManager;
import unnamed.ChatMessageManager;
import unnamed.Logger2;
import unnamed.MessagingConnectionHandler;
import unnamed.NetworkManager;
import unnamed.XmppConnectionBase;

/**
 * Holds the app's single XMPP connection. Connecting, reconnecting and network events run on one
 * background thread (see {@link #getHandler()}); the connection parts of the app follow the
 * connection through {@link XmppConnectionBase} handlers.
 */
public class XmppConnectionUtils {

    /**
     * Network events, posted by NetworkConnectivityReceiver as the obj of a handler message.
     */
    public static final String NETWORK_TYPE_CHANGED = "com.welsanor.messaging.util.XmppConnectionUtils.NETWORK_TYPE_CHANGED";
    public static final String NETWORK_CONNECTED = "com.welsanor.messaging.util.XmppConnectionUtils.NETWORK_CONNECTED";
    public static final String NETWORK_DISCONNECTED = "com.welsanor.messaging.util.XmppConnectionUtils.NETWORK_DISCONNECTED";

    /**
     * Wait before a failed or dropped connection is tried again.
     */
    private static final long RECONNECT_DELAY = 10_000L;

    private static final String IM_NAMESPACE = "http://www.welsanor.com/im";

    private static XmppConnectionUtils instance;

    private final Context context;
    private XMPPTCPConnection connection;
    private XmppConnectionUtils_1$State connectionState = XmppConnectionUtils_1$State.Disconnected;
    private final PendingMessages pendingMessages = new PendingMessages();
    private final SessionManager sessionManager = new SessionManager();
    private final List<XmppConnectionBase> connectionHandlers = new CopyOnWriteArrayList<>();
    private final Handler handler;

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectNow();
        }
    };

    /**
     * Every incoming message goes to the ChatMessageManager, which stores it and notifies.
     */
    private final StanzaListener incomingListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            ChatMessageManager.getInstance(context).handleStanza(stanza, false, null);
        }
    };

    /**
     * Process-wide setup, done once when the application starts.
     */
    public static void initialize() {
        // urn:xmpp:blocking stanzas are parsed into the app's IQ classes, which BlockingManager's
        // IQ handlers cast to.
        ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new BlockIQProvider());
        ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new UnBlockIQProvider());
        ProviderManager.addIQProvider("blocklist", "urn:xmpp:blocking", new BlocklistIQProvider());
        // The app's message extensions (http://www.welsanor.com/im) are parsed into their classes,
        // which the incoming message handling casts to.
        ProviderManager.addExtensionProvider("outgoing", IM_NAMESPACE, new unnamed.OutgoingExtension.Provider());
        ProviderManager.addExtensionProvider("crosssite", IM_NAMESPACE, new unnamed.CrossSiteExtension.Provider());
        ProviderManager.addExtensionProvider("kick", IM_NAMESPACE, new unnamed.KickExtension.Provider());
        ProviderManager.addExtensionProvider("kicked", IM_NAMESPACE, new unnamed.KickedExtension.Provider());
        ProviderManager.addExtensionProvider("title", IM_NAMESPACE, new unnamed.TitleExtension.Provider());
        ProviderManager.addExtensionProvider("attachment", IM_NAMESPACE, new unnamed.AttachmentExtension.Provider());
        ProviderManager.addExtensionProvider("view-conversation", IM_NAMESPACE, new unnamed.ViewConversationExtension.Provider());
        ProviderManager.addExtensionProvider("reply-to", IM_NAMESPACE, new unnamed.ReplyToExtension.Provider());
        ProviderManager.addExtensionProvider("block", IM_NAMESPACE, new unnamed.BlockExtension.Provider());
        ProviderManager.addExtensionProvider("avatar", IM_NAMESPACE, new unnamed.AvatarExtension.Provider());
        ProviderManager.addExtensionProvider("location", IM_NAMESPACE, new unnamed.LocationExtension.Provider());
        ProviderManager.addExtensionProvider("archive", IM_NAMESPACE, new unnamed.ArchiveExtension.Provider());
        ProviderManager.addExtensionProvider("unarchive", IM_NAMESPACE, new unnamed.UnarchiveExtension.Provider());
        ProviderManager.addExtensionProvider("read-conversation", IM_NAMESPACE, new unnamed.ReadConversationExtension.Provider());
        ProviderManager.addExtensionProvider("screensharing", IM_NAMESPACE, new unnamed.ScreensharingExtension.Provider());
        ProviderManager.addExtensionProvider("muc", IM_NAMESPACE, new com.welsanor.messaging.extensions.MUCExtension.Provider());
        ProviderManager.addExtensionProvider("group", IM_NAMESPACE, new com.welsanor.messaging.extensions.GroupPacketExtension.Provider());
        ProviderManager.addExtensionProvider("command", IM_NAMESPACE, new com.welsanor.messaging.extensions.CommandExtension.Provider());
    }

    public static synchronized XmppConnectionUtils getInstance(Context context) {
        if (instance == null) {
            instance = new XmppConnectionUtils(context.getApplicationContext());
        }
        return instance;
    }

    private XmppConnectionUtils(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("XmppConnectionUtils");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof String) {
                    onNetworkEvent((String) msg.obj);
                }
            }
        };
        connectionHandlers.add(new MessagingConnectionHandler(context));
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The current connection, or null before the first connect and after a reset. It need not be
     * connected.
     */
    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public XmppConnectionUtils_1$State getConnectionState() {
        return connectionState;
    }

    public PendingMessages getPendingMessages() {
        return pendingMessages;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Connected and logged in.
     */
    public boolean isConnected() {
        XMPPTCPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    /**
     * The connection settings of the signed-in profile: its user name and password, the server
     * host the user signed in to, the XMPP port and the local XMPP domain. The server's certificate
     * is trusted as the app's HTTPS trusts it: by the platform, or once the user accepted it.
     */
    public XMPPTCPConnectionConfiguration getConfiguration() {
        try {
            return XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(Messaging.getInstance().getUsername(context), Profile.getPassword(context))
                    .setXmppDomain(DomainManager.Companion.getLocalHost(context))
                    .setHost(Profile.getHost(context))
                    .setPort(FrsipApplication.xmppPort)
                    .setResource(getResource(context))
                    .setCustomX509TrustManager(new CertificateTrustManager(context, new Handler(Looper.getMainLooper())))
                    .build();
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException("Invalid XMPP domain or resource", e);
        }
    }

    /**
     * The resource of this device's session: "android-" and the Android id.
     */
    public static String getResource(Context context) {
        return "android-" + AppUtils.getAndroidId(context);
    }

    /**
     * Connects and logs in on the connection thread, unless already connected.
     */
    public void connect() {
        handler.removeCallbacks(connectRunnable);
        handler.post(connectRunnable);
    }

    private synchronized void connectNow() {
        if (isConnected()) {
            return;
        }
        if (!Messaging.getInstance().isLoggedIn(context)) {
            Logger2.debug("XMPP connect skipped: no account");
            return;
        }
        if (NetworkManager.getNetworkType(context) == 0) {
            connectionState = XmppConnectionUtils_1$State.WaitingForNetwork;
            return;
        }

        connectionState = XmppConnectionUtils_1$State.Connecting;
        try {
            if (connection == null) {
                connection = new XMPPTCPConnection(getConfiguration());
                connection.addAsyncStanzaListener(incomingListener, StanzaTypeFilter.MESSAGE);
            }
            if (!connection.isConnected()) {
                connection.connect();
            }
            if (!connection.isAuthenticated()) {
                connection.login();
            }
            connectionState = XmppConnectionUtils_1$State.Connected;
            Logger2.debug("XMPP connected as %s", connection.getUser());
            for (XmppConnectionBase connectionHandler : connectionHandlers) {
                connectionHandler.onConnected(connection);
            }
        } catch (SASLErrorException e) {
            // Wrong credentials do not get better by retrying.
            Logger2.error(e, "XMPP login refused");
            connectionState = XmppConnectionUtils_1$State.Disconnected;
        } catch (SmackException | IOException | XMPPException | InterruptedException e) {
            Logger2.error(e, "XMPP connect failed");
            scheduleReconnect();
        }
    }

    /**
     * Tries to connect again after a delay.
     */
    public void scheduleReconnect() {
        connectionState = XmppConnectionUtils_1$State.WaitingForRetry;
        handler.removeCallbacks(connectRunnable);
        handler.postDelayed(connectRunnable, RECONNECT_DELAY);
    }

    /**
     * Drops the current connection without a proper close, e.g. after it was closed on error or
     * the network changed. The next connect builds a new one.
     */
    public synchronized void resetConnection() {
        XMPPTCPConnection old = connection;
        connection = null;
        connectionState = XmppConnectionUtils_1$State.InstantDisconnected;
        if (old != null) {
            old.removeAsyncStanzaListener(incomingListener);
            if (old.isConnected()) {
                old.instantShutdown();
            }
        }
        for (XmppConnectionBase connectionHandler : connectionHandlers) {
            connectionHandler.onConnectionReset();
        }
    }

    /**
     * Closes the connection and stops any pending reconnect.
     */
    public synchronized void disconnect() {
        handler.removeCallbacks(connectRunnable);
        XMPPTCPConnection c = connection;
        if (c == null || !c.isConnected()) {
            connectionState = XmppConnectionUtils_1$State.Disconnected;
            return;
        }
        connectionState = XmppConnectionUtils_1$State.Disconnecting;
        for (XmppConnectionBase connectionHandler : connectionHandlers) {
            connectionHandler.onDisconnected(c);
        }
        c.disconnect();
        connectionState = XmppConnectionUtils_1$State.Disconnected;
    }

    /**
     * Sends the stanza, through the room when a MultiUserChat is given. While the connection is
     * not logged in, the stanza is kept and sent once it is (see {@link SessionManager}).
     */
    public void sendMessage(Stanza stanza, MultiUserChat muc) {
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            Logger2.debug("Not connected. Keeping %s until connected", stanza.getStanzaId());
            pendingMessages.add(stanza);
            return;
        }
        try {
            if (muc != null && stanza instanceof org.jivesoftware.smack.packet.Message) {
                muc.sendMessage((org.jivesoftware.smack.packet.Message) stanza);
            } else {
                c.sendStanza(stanza);
            }
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Logger2.debug("Sending %s failed (%s). Keeping it until connected", stanza.getStanzaId(), e);
            pendingMessages.add(stanza);
        }
    }

    private void onNetworkEvent(String event) {
        Logger2.debug("onNetworkEvent(%s)", event);
        if (NETWORK_TYPE_CHANGED.equals(event)) {
            // The socket belongs to the previous network.
            if (connection != null) {
                resetConnection();
            }
        } else if (NETWORK_CONNECTED.equals(event)) {
            if (AppUtils.isMessagingEnabled(context)) {
                connectNow();
            }
        } else if (NETWORK_DISCONNECTED.equals(event)) {
            handler.removeCallbacks(connectRunnable);
            connectionState = XmppConnectionUtils_1$State.WaitingForNetwork;
        }
    }

    /**
     * Stanzas that were to be sent while the connection was not logged in.
     */
    public static class PendingMessages {
        private final List<Stanza> stanzas = new ArrayList<>();

        public synchronized void add(Stanza stanza) {
            stanzas.add(stanza);
        }

        public synchronized boolean hasPending() {
            return !stanzas.isEmpty();
        }

        /**
         * The text the user typed for the pending message with this id, or null.
         */
        public synchronized String getUserInput(String stanzaId) {
            for (Stanza stanza : stanzas) {
                if (stanza instanceof org.jivesoftware.smack.packet.Message
                        && stanzaId != null && stanzaId.equals(stanza.getStanzaId())) {
                    return ((org.jivesoftware.smack.packet.Message) stanza).getBody();
                }
            }
            return null;
        }

        public synchronized List<Stanza> takeAll() {
            List<Stanza> all = new ArrayList<>(stanzas);
            stanzas.clear();
            return all;
        }
    }

    /**
     * Work that starts with each logged-in session.
     */
    public class SessionManager {
        /**
         * Sends what was kept while not connected.
         */
        public void onConnected() {
            for (Stanza stanza : pendingMessages.takeAll()) {
                sendMessage(stanza, null);
            }
        }
    }
}
