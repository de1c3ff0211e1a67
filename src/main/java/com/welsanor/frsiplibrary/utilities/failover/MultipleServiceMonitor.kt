package com.welsanor.frsiplibrary.utilities.failover

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppUtils
import unnamed.CertificateTrustManager
import unnamed.Logger2
import unnamed.FailOverServer as Server

/**
 * Monitors the status of several TCP socket servers. Servers must be specified in priority order -
 * the higher the position, the higher the priority. The onServerSelected callback is triggered when there
 * is a change in the availability of the server that has the highest priority and is currently up
 * (or was just started). Its role is to select a service when the one being currently used goes
 * down, or a one with higher priority goes back up.
 *
 * Sockets are created in another IO thread and a short message (\r\n) is sent to
 * the server. The socket is then closed without reading any response. If socket creation fails with
 * IOException, the server is classified as being unreachable.
 *
 * @param hosts List of fqdns or IP addresses of servers
 * @param ports List of ports of servers. Must be in the same order.
 * @param listener Listener called when a server is selected
 */
class MultipleServiceMonitor {

    private val context: Context
    private var hosts: ArrayList<String>
    private var ports: ArrayList<Int>
    private var serviceName: String
    private val job: Job = Job()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    private var listener: ServerSelectionListener?
    private var monitoring: Boolean = false

    // list of servers - those from host/port lists, and other attributes to track state
    // volatile because it can be accessed from different coroutines
    @Volatile
    private var servers: ArrayList<Server> = arrayListOf()

    /**
     * Must be called once after construction, since the constructors only store their arguments.
     * Each call appends to servers, so a second call would add every host again. A server's id is
     * its index in hosts.
     */
    fun initialize() {
        hosts.forEachIndexed { i: Int, host: String ->
            servers.add(
                Server(
                    index = i,
                    host = host,
                    port = if (i < ports.size) ports[i] else -1
                )
            )
        }

        log("Will monitor $servers")
        registerReceiver()
        startMonitoring()
    }

    constructor(context: Context,
                hosts: ArrayList<String> = arrayListOf(),
                ports: ArrayList<Int> = arrayListOf(),
                listener: ServerSelectionListener? = null,
                serviceName: String = "") {
        this.context = context
        this.hosts = hosts
        this.ports = ports
        this.listener = listener
        this.serviceName = serviceName
    }

    /**
     * Special constructor for creation of lists of web sockets.
     */
    constructor(context: Context,
                hosts: ArrayList<String>,
                listener: ServerSelectionListener?,
                serviceName: String) : this(context, hosts, arrayListOf(), listener, serviceName)

    /**
     * Special constructor for creation of different ports for same host (such as a load balancer)
     *
     * @param serviceName Name of service to be used for logging purposes
     */
    constructor(context: Context,
                host: String,
                ports: ArrayList<Int>,
                listener: ServerSelectionListener?,
                serviceName: String) : this(context, arrayListOf(), ports, listener, serviceName) {
        // This fills the hosts property, which is still the empty list passed to the primary
        // constructor. It adds one copy of host per port, so hosts[i] pairs with ports[i].
        ports.forEach { _ ->
            hosts.add(host)
        }
    }

    /**
    * Check whether the servers before the specified socket index are all down.
    * Stops at the first available server.
    */
    private fun areHigherPriorityServersDown(socketIndex: Int): Boolean {
        var high = true
        for ((i, s) in servers.withIndex()) {
            high = i == socketIndex || !s.available
            // Returns true when every server before socketIndex is down; the server at socketIndex
            // itself is not counted. Example: [down, up, down] with index 2
            // stops at index 1 and returns false. [down, down, down] with index 2 returns true. An
            // empty list returns true.
            if (i == socketIndex || !high) {
                log("high priority servers of ${s.name} are ${if (high) "down" else "up"}")
                break // servers after this one are not checked
            }
        }
        return high
    }

    private suspend fun awaitWebSocketConnect(
        socket: WebSocket
    ): Boolean = suspendCoroutine { cont ->
        socket.addListener(
            WebSocketProbeListener(socket, cont)
        ).connectAsynchronously()
    }

    private fun findLiveHighPriorityServer(servers: List<Server>): Server? {
        val server = servers.firstOrNull { it.available }
        if (server != null)
            log("first high priority live server: ${server.name}")
        return server
    }

    private fun hasNetworkConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNet = cm.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network.
        return activeNet != null && activeNet.isConnected
    }

    // attempts to open a socket and if successful writes a short message to it
    private fun monitorSocket(index: Int) = scope.launch {
        val server = servers[index]
        log("socket on ${server.name} started")

        while (isActive) {
            var socket: Socket? = null
            try {
                // While the device is idle, no probe is made and the stored availability is left
                // as it was.
                if (!AppUtils.isDeviceIdle(context)) {
                    socket = Socket()
                    // Connect timeout is 15000 ms. Together with the 15000 ms delay below, one
                    // cycle can take about 30 s.
                    socket.connect(InetSocketAddress(server.host, server.port), 15000)
                    // Availability is reported as soon as the connect succeeds. An IOException
                    // from the write or close that follows still reaches the catch block and
                    // reports false in the same cycle.
                    onServerAvailabilityChanged(index, true)
                    DataOutputStream(socket.getOutputStream()).writeUTF("\r\n")
                    socket.shutdownInput()
                    socket.shutdownOutput()
                    socket.close()
                }
            } catch (e: IOException) {
                try { socket?.close() } catch (ignored: IOException) { }
                // do not check availability if idle mode is on
                if (!AppUtils.isDeviceIdle(context)) {
                    onServerAvailabilityChanged(index, false)
                }
            }

            delay(15000)
        }

        log("socket on ${server.name} ended")
        monitoring = false
    }

    // creates a web socket and connects to the specified host
    // if connecting fails, this means that the server is not available
    private fun monitorWebSocket(index: Int) = scope.launch {
        val server = servers[index]
        log("websocket on ${server.name} started")

        while (isActive) {
            try {
                if (!AppUtils.isDeviceIdle(context)) {
                    var certificateTrustManager = arrayOf<TrustManager>(CertificateTrustManager(
                        context,
                        Handler(context.mainLooper)))
                    var advSSLContext = SSLContext.getInstance("SSL");
                    advSSLContext.init(null, certificateTrustManager, SecureRandom());
                    val factory = WebSocketFactory()
                        .setVerifyHostname(true)
                        .setSSLContext(advSSLContext)
                    // The second argument is the connect timeout in ms.
                    val socket = withContext(Dispatchers.IO) {
                        factory.createSocket(server.host, 10000)
                    }
                    socket.setPingInterval(200000)

                    // Suspends until WebSocketProbeListener resumes with true on connect, or false
                    // on a connect error or disconnect.
                    if (awaitWebSocketConnect(socket)) {
                        onServerAvailabilityChanged(index, true)
                    }
                    else {
                        // do not notify if idle mode is on
                        if (!AppUtils.isDeviceIdle(context)) {
                            onServerAvailabilityChanged(index, false)
                        }
                    }
                }
            } catch (e: IOException) {
                // do not notify if idle mode is on
                if (!AppUtils.isDeviceIdle(context)) {
                    onServerAvailabilityChanged(index, false)
                }
            }

            delay(15000)
        }

        log("websocket on ${server.name} ended")
        monitoring = false
    }

    private class WebSocketProbeListener(
        private val socket: WebSocket,
        private val cont: Continuation<Boolean>
    ) : WebSocketAdapter() {
        override fun onConnectError(websocket: WebSocket?, cause: WebSocketException?) {
            super.onConnectError(websocket, cause)
            // The listener is removed before disconnect(). Otherwise the resulting onDisconnected
            // would resume the continuation a second time, and a second resume throws
            // IllegalStateException.
            socket.removeListener(this)
            socket.disconnect()
            cont.resume(false)
        }

        override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
            super.onConnected(websocket, headers)
            socket.removeListener(this)
            socket.disconnect()
            cont.resume(true)
        }

        override fun onDisconnected(
                websocket: WebSocket?,
                serverCloseFrame: WebSocketFrame?,
                clientCloseFrame: WebSocketFrame?,
                closedByServer: Boolean
        ) {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
            socket.removeListener(this)
            socket.disconnect()
            cont.resume(false)
        }
    }

    /**
     * This is called on every probe result, not only when availability flips. The listener can
     * therefore receive the same server every cycle while the conditions hold.
     */
    private fun onServerAvailabilityChanged(socketIndex: Int, available: Boolean) {
        servers[socketIndex].available = available
        val hostName = servers[socketIndex]
        log("${if(hostName.webSocket) "websocket" else "socket"} ${hostName.name} availability: $available")
        val higherPrioDown = areHigherPriorityServersDown(socketIndex)
        // Index 0 is the top priority, so its result is always acted on.
        if (socketIndex == 0 || higherPrioDown) {
            // the server is the first one or the servers before it are down
            if (available) {
                log("available and high prio servers down. Emitting")
                listener?.onServerSelected(hostName)
            }
            else { // unavailable
                // find the first available server with the highest priority
                log("not available and high prio servers down. Looking for live high prio server:")
                // The first available server in list order is the highest-priority live one. If
                // none is up, nothing is emitted.
                findLiveHighPriorityServer(servers)?.let {
                    log("Live high prio server found. Emitting: $it")
                    listener?.onServerSelected(it)
                }
            }
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let {
                if (hasNetworkConnection(context)) {
                    Logger2.i("Network reachable")
                    // If monitors are already running, startMonitoring only logs and returns.
                    startMonitoring() // restart monitoring if it's not yet started
                }
                else {
                    Logger2.i("Network unreachable")
                }
            }
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(networkReceiver, filter)
    }

    fun unregisterReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second call. That case is caught here.
        try {
            context.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            Logger2.w("not registered. No need to unregister.")
        }
    }

    fun startMonitoring() {
        if (monitoring) {
            log("Already monitoring $servers")
            return
        }

        //Launch a monitor per server (socket or websocket)
        monitoring = true
        servers.forEachIndexed { i, s ->
            if (s.webSocket) monitorWebSocket(i) else monitorSocket(i)
        }
        log("Job $servers started")
    }

    fun stopMonitoring() {
        log("Stopping monitor $hosts $ports")
        unregisterReceiver()
        //Cancel all running coroutines when we need to explicitly stop
        scope.coroutineContext.cancel()
    }

    private fun log(msg: String) {
        Logger2.d("$serviceName:$msg")
    }

    interface ServerSelectionListener {
        fun onServerSelected(server: Server)
    }
}
