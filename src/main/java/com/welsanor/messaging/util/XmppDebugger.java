package com.welsanor.messaging.util;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;

import unnamed.Logger2;

public class XmppDebugger extends AndroidDebugger {
    /**
     * Create a simple text debugger.
     *
     * @param connection the XMPP connection.
     */
    public XmppDebugger(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Sends every Smack debugger line to the app logger at debug level, tagged SMACK.
     */
    @Override
    public void log(String logMessage) {
        Logger2.tag("SMACK").debug(logMessage);
    }
}
