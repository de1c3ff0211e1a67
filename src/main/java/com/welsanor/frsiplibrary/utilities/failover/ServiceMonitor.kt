/*
 * Probes a TCP port, or a WebSocket endpoint when port is -1, every ten seconds on a coroutine and
 * passes results to the caller's Listener on the main thread. start resets the retry budget,
 * registers a connectivity receiver and launches the probe loop. The receiver relaunches the loop
 * when a network returns, and the monitoring flag keeps a second loop from starting while one
 * runs. An inner listener passes availability on at once, but unavailability only from the second
 * failed probe in a row. stop unregisters the receiver and cancels the shared scope.
 */
package com.welsanor.frsiplibrary.utilities.failover

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import unnamed.AppUtils
import unnamed.CertificateTrustManager
import unnamed.Logger2
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketFactory
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

class ServiceMonitor(private val context: Context, private val host: String, private val port: Int, private val listener: Listener) {
    interface Listener {
        fun onAvailable()
        fun onUnavailable()
    }

    companion object

    /**
     * True while a probe loop runs: set in startMonitoring and cleared when a loop leaves its
     * while, so connectivity broadcasts do not start duplicate loops.
     */
    private var monitoring: Boolean = false

    private val job = Job()
    /**
     * Both probe loops run in this scope on Dispatchers.Default. stop cancels its context, which
     * turns isActive false and cancels a pending delay.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * Failures still tolerated before onUnavailable is reported. Starting from 1, the first failed
     * probe lowers it to 0 without reporting and the second reports. Each further failure reports
     * until a successful probe sets it back to 1.
     */
    private var retryCount: Int = 1

    fun start() {
        Logger2.d("Will monitor $host $port")
        retryCount = 1
        registerNetworkReceiver()
        startMonitoring()
    }

    private fun registerNetworkReceiver() {
        context.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun stop() {
        Logger2.d("Stopping monitor $host $port")
        unregisterNetworkReceiver()
        scope.coroutineContext.cancel()
    }

    private fun unregisterNetworkReceiver() {
        try {
            // unregisterReceiver throws for a receiver that is not registered, for example stop
            // without start or stop called twice; that is caught and only logged.
            context.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            Logger2.w("not registered. No need to unregister.")
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }
            // startMonitoring returns early while a loop is still running, so repeated broadcasts
            // add no loops.
            if (hasActiveNetwork(context)) {
                Logger2.i("Network reachable")
                startMonitoring()
            } else {
                Logger2.i("Network unreachable")
            }
        }
    }

    private fun startMonitoring() {
        if (monitoring) {
            Logger2.d("Already monitoring $host and $port")
            return
        }
        monitoring = true
        val monitorListener = object : Listener {
            override fun onAvailable() {
                Logger2.d(if (port == -1) {
                    "websocket on $host"
                } else {
                    "socket on $host:$port"
                } + " available")

                retryCount = 1

                listener.onAvailable()
            }

            override fun onUnavailable() {
                Logger2.d(if (port == -1) {
                    "websocket on $host is unreachable!!"
                } else {
                    "socket on $host:$port is unreachable!!. retry count: $retryCount"
                })
                if (retryCount == 0) {
                    Logger2.d("Reporting service unavailable")
                    listener.onUnavailable()
                } else {
                    retryCount -= 1
                }
            }
        }
        if (port == -1) {
            monitorWebSocket(monitorListener)
        } else {
            monitorSocket(monitorListener)
        }
        Logger2.d("Job $host:$port started")
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun monitorSocket(listener: Listener) =
        scope.launch {
            Logger2.d("socket on $host:$port started")

            while (isActive) {
                try {
                    // While AppUtils.isDeviceIdle returns true, no connection is tried and nothing
                    // is reported, so the retry count stays as it is.
                    if (!AppUtils.isDeviceIdle(context)) {
                        val socket = Socket()
                        // Blocks up to 10000 ms; a refused or timed-out connection throws
                        // IOException and goes to the catch branch.
                        socket.connect(InetSocketAddress(host, port), 10000)
                        // Callbacks are switched to the main thread, so the inner listener's
                        // retryCount changes happen there.
                        withContext(Dispatchers.Main) {
                            listener.onAvailable()
                        }
                        val dos = DataOutputStream(socket.getOutputStream())
                        // writeUTF sends a two-byte length prefix and then the encoded bytes, here
                        // the two bytes of CR LF.
                        dos.writeUTF("\r\n")
                        Logger2.d("Data sent to $host:$port")
                        socket.shutdownInput()
                        socket.shutdownOutput()
                        socket.close()
                    }
                } catch (e: IOException) {
                    if (!AppUtils.isDeviceIdle(context)) {
                        withContext(Dispatchers.Main) {
                            listener.onUnavailable()
                        }
                    }
                }

                // The ten second wait follows every round, whether it succeeded, failed or was
                // skipped.
                delay(10000)
            }

            Logger2.d("socket on $host:$port ended")
            // Reached when the loop finds isActive false; clearing the flag lets start or the
            // receiver launch a new loop.
            monitoring = false
        }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun monitorWebSocket(listener: Listener) =
        scope.launch {
            Logger2.d("websocket on $host started")

            while (isActive) {
                try {
                    Logger2.d("websocket on $host communicating")
                    if (!AppUtils.isDeviceIdle(context)) {
                        // Certificate checks in the TLS handshake are delegated to
                        // CertificateTrustManager, built with a main-looper Handler, while
                        // setVerifyHostname keeps hostname checks on.
                        val trustManagers: Array<TrustManager> = arrayOf<TrustManager>(CertificateTrustManager
                            (context, Handler(context.mainLooper)))
                        val sslContext: SSLContext = SSLContext.getInstance("SSL")
                        sslContext.init(null, trustManagers, SecureRandom())
                        val handler = Handler(context.mainLooper)
                        val factory = WebSocketFactory()
                            .setVerifyHostname(true)
                            .setSSLContext(sslContext)
                        // In WebSocket mode host is used as the URI, and 10000 is the connect
                        // timeout in milliseconds.
                        val webSocketClient =  withContext(Dispatchers.Default) { factory.createSocket(host, 10000) }
                        webSocketClient.setPingInterval(200000L)
                        // Suspends until ConnectWaiter reports the handshake outcome; by then a
                        // disconnect of the probe connection has already been requested.
                        val connected = awaitWebSocketConnected(webSocketClient)
                        if (connected) {
                            withContext(Dispatchers.Main) {
                                listener.onAvailable()
                            }
                        } else {
                            // Unlike socket mode, a failed handshake that throws no exception also
                            // counts as a failure here.
                            if (!AppUtils.isDeviceIdle(context)) {
                                withContext(Dispatchers.Main) {
                                    listener.onUnavailable()
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    if (!AppUtils.isDeviceIdle(context)) {
                        withContext(Dispatchers.Main) {
                            listener.onUnavailable()
                        }
                    }
                }

                delay(10000)
            }

            Logger2.d("websocket on $host ended")
            monitoring = false
        }

    private suspend fun awaitWebSocketConnected(webSocket: WebSocket): Boolean {
        // connectAsynchronously returns at once, and ConnectWaiter resumes the continuation from
        // the library's callback.
        return suspendCoroutine { continuation ->
            webSocket
                .addListener(ConnectWaiter(webSocket, continuation))
                .connectAsynchronously()
        }
    }

    private fun hasActiveNetwork(context: Context): Boolean {
        val activeNetworkInfo =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // activeNetworkInfo is null when there is no default network; otherwise that network must
        // also report isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}
