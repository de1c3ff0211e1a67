package unnamed

import android.content.Context
import android.os.Handler
import androidx.preference.PreferenceManager
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketListener
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/**
 * Web socket client of the event dispatcher (ED). It connects with the app token, subscribes to
 * the given topics ("Meetme", ...) and hands every text message to its [ManagerEventListener]s and
 * the server commands in it to the command listener. A lost connection is retried until
 * [disconnect] is called.
 *
 * The host is the profile's host, or its backup host while [setUnavailable] says the primary is
 * down, unless a backup server has been selected with [setHost].
 */
class EventDispatcherManager(private val context: Context, private val tag: String) {

    private val handler = Handler(context.mainLooper)
    private val listeners = CopyOnWriteArrayList<ManagerEventListener>()
    private val adapters = CopyOnWriteArrayList<WebSocketListener>()
    private var commandListener: ManagerEventListener? = null
    private var token: String? = null
    private var topics: List<String> = emptyList()
    private var unavailable = false
    @Volatile
    private var released = false
    @Volatile
    private var socket: WebSocket? = null

    private val reconnect = Runnable { open() }

    fun connect(token: String?, topics: List<String>) {
        this.token = token
        this.topics = ArrayList(topics)
        released = false
        open()
    }

    fun disconnect() {
        released = true
        handler.removeCallbacks(reconnect)
        close()
    }

    /** Adds a raw web socket listener to the current and every later socket. */
    fun register(adapter: WebSocketListener) {
        adapters.add(adapter)
        socket?.addListener(adapter)
    }

    fun addListener(listener: ManagerEventListener) {
        listeners.add(listener)
    }

    fun setCommandListener(listener: ManagerEventListener) {
        commandListener = listener
    }

    /**
     * Switches to the ED URL of a backup server (see [buildHostUrl]). The URL is kept in the
     * preferences under [getDispatcherKey], so a manager created later connects there as well.
     */
    fun setHost(host: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(getDispatcherKey(context), host).apply()
        Logger2.d("$tag: ED host set to $host")
        reopen()
    }

    /** Moves the connection to the backup host while the primary host is unavailable. */
    fun setUnavailable(unavailable: Boolean) {
        if (this.unavailable != unavailable) {
            this.unavailable = unavailable
            Logger2.d("$tag: primary host ${if (unavailable) "unavailable" else "available"}")
            reopen()
        }
    }

    fun send(text: String) {
        val webSocket = socket
        if (webSocket != null && webSocket.isOpen) {
            webSocket.sendText(text)
        } else {
            Logger2.w("$tag: not connected, message not sent")
        }
    }

    private fun currentUrl(): String {
        val selected = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(getDispatcherKey(context), null)
        if (!selected.isNullOrEmpty()) {
            return selected
        }
        val host = if (unavailable) Profile.getBackupHost(context) else Profile.getHost(context)
        return "wss://$host:$ED_PORT/"
    }

    private fun reopen() {
        if (!released && socket != null) {
            handler.removeCallbacks(reconnect)
            close()
            open()
        }
    }

    private fun close() {
        val webSocket = socket
        socket = null
        webSocket?.clearListeners()
        webSocket?.disconnect()
    }

    private fun open() {
        if (released) {
            return
        }
        try {
            val trustManagers = arrayOf<TrustManager>(CertificateTrustManager(context, handler))
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())
            val url = currentUrl()
            val webSocket = WebSocketFactory()
                .setSSLContext(sslContext)
                .createSocket(url, 10000)
            webSocket.addHeader("X-frSIP-App-Token", token ?: "")
            webSocket.setPingInterval(PING_INTERVAL)
            webSocket.addListener(SocketListener())
            adapters.forEach { webSocket.addListener(it) }
            socket = webSocket
            Logger2.d("$tag: connecting to $url")
            webSocket.connectAsynchronously()
        } catch (e: Exception) {
            Logger2.e("$tag: cannot connect: ${e.message}")
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (!released) {
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, RECONNECT_DELAY)
        }
    }

    private fun subscribe() {
        if (topics.isNotEmpty()) {
            val request = JSONObject()
            request.put("cmd", "subscribe")
            request.put("topics", JSONArray(topics))
            send(request.toString())
        }
    }

    /** The commands of a message: {"commands": [{"Phonebook": ""}, ...]}, none if it has no such array. */
    private fun parseCommands(message: String): List<Map<String, String>> {
        val json = try {
            JSONObject(message)
        } catch (e: Exception) {
            return emptyList()
        }
        val array = json.optJSONArray("commands") ?: return emptyList()
        val commands = ArrayList<Map<String, String>>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val command = HashMap<String, String>()
            for (key in item.keys()) {
                command[key] = item.optString(key)
            }
            commands.add(command)
        }
        return commands
    }

    private inner class SocketListener : WebSocketAdapter() {
        override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
            Logger2.d("$tag: connected")
            subscribe()
            listeners.forEach { it.onConnected(this@EventDispatcherManager) }
        }

        override fun onTextMessage(websocket: WebSocket?, text: String?) {
            val message = text ?: return
            listeners.forEach { it.onMessage(this@EventDispatcherManager, message) }
            val commands = parseCommands(message)
            if (commands.isNotEmpty()) {
                commandListener?.onCommandReceived(this@EventDispatcherManager, commands)
            }
        }

        override fun onConnectError(websocket: WebSocket?, exception: WebSocketException?) {
            Logger2.w("$tag: connect error: ${exception?.message}")
            if (websocket === socket) {
                scheduleReconnect()
            }
        }

        override fun onDisconnected(
            websocket: WebSocket?,
            serverCloseFrame: WebSocketFrame?,
            clientCloseFrame: WebSocketFrame?,
            closedByServer: Boolean
        ) {
            Logger2.d("$tag: disconnected")
            if (websocket === socket) {
                scheduleReconnect()
            }
        }
    }

    companion object {
        /** Port of the event dispatcher on the profile's host. */
        private const val ED_PORT = 12122
        private const val PING_INTERVAL = 200000L
        private const val RECONNECT_DELAY = 15000L

        /** Preference key of the ED URL selected with [setHost]. */
        @JvmStatic
        fun getDispatcherKey(context: Context): String = context.packageName + ".event_dispatcher_host"

        /** ED URL of a backup server, reached through the host's proxy like the LAS one. */
        @JvmStatic
        fun buildHostUrl(host: String, serverId: String): String =
            "wss://$host:8443/ed-$serverId-$ED_PORT/"
    }
}
