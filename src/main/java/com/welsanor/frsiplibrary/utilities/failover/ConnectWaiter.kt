/*
 * Bridges the neovisionaries WebSocket listener callbacks into a suspended coroutine. Whichever of
 * connect, error or disconnect fires resumes the waiting Continuation, with true for a connection
 * and false otherwise. Every callback detaches this listener and disconnects the socket, so an
 * opened connection serves only as a reachability probe.
 */
package com.welsanor.frsiplibrary.utilities.failover

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFrame
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ConnectWaiter(private val webSocket: WebSocket,
                    private val continuation: Continuation<Boolean>
) : WebSocketAdapter() {

    override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
        webSocket.removeListener(this)
        webSocket.disconnect()
        continuation.resume(false)
    }

    override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
        super.onError(websocket, cause)
        webSocket.removeListener(this)
        webSocket.disconnect()
        continuation.resume(false)
    }

    override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
        super.onConnected(websocket, headers)
        // The listener is removed before disconnecting, so the disconnect triggered here does not
        // reach this waiter's onDisconnected as well.
        webSocket.removeListener(this)
        webSocket.disconnect()
        continuation.resume(true)
    }
}
