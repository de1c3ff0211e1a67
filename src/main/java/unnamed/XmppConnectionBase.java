package unnamed;

import org.jivesoftware.smack.XMPPConnection;

/**
 * A part of the app that follows the lifecycle of the XMPP connection held by
 * {@link com.welsanor.messaging.util.XmppConnectionUtils}.
 */
public abstract class XmppConnectionBase {

    /**
     * The connection is connected and logged in.
     */
    public abstract void onConnected(XMPPConnection connection);

    /**
     * The connection is about to be closed on purpose.
     */
    public abstract void onDisconnected(XMPPConnection connection);

    /**
     * The connection was dropped (closed on error) and a new one will be built on the next connect.
     */
    public abstract void onConnectionReset();
}
