/*
 * Both creation callbacks build their connection through createConnection, which reads the call id
 * and display name from the request extras and records the connection in LinphoneManager's
 * phoneAccounts when that manager exists. The two callbacks differ only in where the address comes
 * from and in the starting state. An incoming connection is put into the ringing state, while an
 * outgoing one goes straight to active. The two failure callbacks only log.
 */
package com.welsanor.call;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import unnamed.ConnectionRegistry;
import unnamed.Logger2;
import unnamed.TelecomConnection;

/**
 * The connection service of the app's self-managed phone account. LinphoneManager tells the
 * system of each incoming and outgoing SIP call (addTelecomIncomingCall, placeTelecomCall) with
 * the call's extras (buildCallExtras: "Call-ID", "DisplayName"); the system then asks here for the
 * connection, which LinphoneManager keeps in its phoneAccounts until the call ends.
 */
public class TelecomConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        // The extras may be null; each read below checks for that, and a missing address leaves
        // the connection without one.
        Bundle extras = request.getExtras();
        TelecomConnection connection = createConnection(extras);
        // This key is the string value of TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, the extra
        // under which the incoming call's address is read.
        Uri address = extras != null ? (Uri) extras.getParcelable("android.telecom.extra.INCOMING_CALL_ADDRESS") : null;
        if (address != null) {
            connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
        }
        connection.setRinging();
        Logger2.info("[Telecom Connection Service] incoming connection for call %s", connection.getCallId());
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        TelecomConnection connection = createConnection(request.getExtras());
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // The outgoing connection is marked active at once, with no dialing state in between.
        connection.setActive();
        Logger2.info("[Telecom Connection Service] outgoing connection for call %s", connection.getCallId());
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
        Logger2.warn("[Telecom Connection Service] incoming connection failed");
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
        Logger2.warn("[Telecom Connection Service] outgoing connection failed");
    }

    private TelecomConnection createConnection(Bundle extras) {
        // Without extras, or without a "Call-ID" entry, the id falls back to the empty string.
        String callId = extras != null ? extras.getString("Call-ID", "") : "";
        TelecomConnection connection = new TelecomConnection(callId);
        String displayName = extras != null ? extras.getString("DisplayName") : null;
        if (displayName != null) {
            connection.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED);
        }
        // Without a LinphoneManager instance, the connection is still returned, but it is neither
        // added to phoneAccounts nor passed through ConnectionRegistry.acquire().
        if (LinphoneManager.isInstanceCreated()) {
            LinphoneManager.getInstance().phoneAccounts.add(connection);
            ConnectionRegistry.acquire();
        }
        return connection;
    }
}
