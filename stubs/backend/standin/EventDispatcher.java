package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the product's event dispatcher, the websocket (wss://host:ED_PORT/) that pushes server
 * commands, presence and meet-me events to the app. Part of the REST stand-in, on 127.0.0.1 and a free
 * port, with its certificate; Java-WebSocket does the protocol. A connection signs in with its app token
 * (X-frSIP-App-Token). It answers the app's requests (subscribe, getPcPresenceWithStatus, pcPresence,
 * getMeetme) from its state, and tests and tries send commands and events through its methods.
 */
public final class EventDispatcher extends WebSocketServer {

    /** Presence state codes (com.welsanor.frsiplibrary.presence.State): 1 is available. */
    public static final int AVAILABLE = 1;

    private final RestBackend backend;
    private final CountDownLatch started = new CountDownLatch(1);
    /** Extension -> {"state", "status"}. */
    private final Map<String, Map<String, Object>> presence = new ConcurrentHashMap<>();
    /** Meet-me room number -> "-" {"lock"} and participants by usernum, as getMeetme answers. */
    private final Map<String, Map<String, Map<String, Object>>> meetme = new ConcurrentHashMap<>();
    /** Every text message the app sent, for tests and tries to look at. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    EventDispatcher(RestBackend backend, SSLContext tls) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.backend = backend;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        for (RestBackend.User user : backend.users.values()) {
            presence.put(user.extension, map("state", AVAILABLE, "status", ""));
        }
        start();
        started.await();
    }

    /** The URL the app connects to: "wss://127.0.0.1:<port>/". */
    public String url() {
        return "wss://127.0.0.1:" + getPort() + "/";
    }

    // ----- what tests and tries send -----

    /** A server command ({"commands": [{key: value}]}) to the user's connections, or to all for a null extension. */
    public void command(String extension, String key, String value) {
        String text = json("commands", List.of(map(key, value == null ? "" : value))).toString();
        for (WebSocket socket : getConnections()) {
            Client client = socket.getAttachment();
            if (client != null && (extension == null || extension.equals(client.user.extension))) {
                socket.send(text);
            }
        }
    }

    /** A user's presence changes: stored, and the PcPresence event goes to every connection. */
    public void presence(String extension, int state, String status) {
        presence.put(extension, map("state", state, "status", status));
        broadcast(json("e", "PcPresence", "user", extension, "state", state, "status", status).toString());
    }

    public void meetmeJoin(String room, String usernum, String name, String number, boolean admin) {
        String joined = String.valueOf(System.currentTimeMillis() / 1000);
        room(room).put(usernum, map("usernum", usernum, "calleridname", name, "calleridnum", number,
                "jointime", joined, "muted", "No", "talk", "Yes", "listen", "Yes", "isadmin", admin ? "Yes" : "No"));
        toMeetme(json("Event", "MeetmeJoin", "Meetme", room, "Usernum", usernum, "CallerIDname", name,
                "CallerIDnum", number, "JoinTime", joined, "Mute", "No", "Talk", "Yes", "Listen", "Yes",
                "Admin", admin ? "Yes" : "No"));
    }

    public void meetmeLeave(String room, String usernum) {
        room(room).remove(usernum);
        toMeetme(json("Event", "MeetmeLeave", "Meetme", room, "Usernum", usernum));
    }

    public void meetmeLock(String room, boolean locked) {
        room(room).get("-").put("lock", locked ? "on" : "off");
        toMeetme(json("Event", "MeetmeLock", "Meetme", room, "Status", locked ? "on" : "off"));
    }

    public void meetmeMute(String room, String usernum, boolean muted) {
        Map<String, Object> participant = room(room).get(usernum);
        if (participant != null) {
            participant.put("muted", muted ? "Yes" : "No");
        }
        toMeetme(json("Event", "MeetmeMute", "Meetme", room, "Usernum", usernum, "Status", muted ? "on" : "off"));
    }

    /** The room's state ("-" {"lock"}, participants by usernum), made unlocked and empty when first named. */
    public Map<String, Map<String, Object>> room(String room) {
        return meetme.computeIfAbsent(room, number -> {
            Map<String, Map<String, Object>> state = new ConcurrentHashMap<>();
            state.put("-", map("lock", "off"));
            return state;
        });
    }

    /** The number of open connections of the user. */
    public int connections(String extension) {
        int count = 0;
        for (WebSocket socket : getConnections()) {
            Client client = socket.getAttachment();
            count += client != null && client.user.extension.equals(extension) ? 1 : 0;
        }
        return count;
    }

    private void toMeetme(JSONObject event) {
        String text = event.toString();
        for (WebSocket socket : getConnections()) {
            Client client = socket.getAttachment();
            if (client != null && client.topics.contains("Meetme")) {
                socket.send(text);
            }
        }
    }

    // ----- the protocol -----

    private static final class Client {
        final RestBackend.User user;
        final Set<String> topics = ConcurrentHashMap.newKeySet();

        Client(RestBackend.User user) {
            this.user = user;
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                       ClientHandshake request) throws InvalidDataException {
        if (backend.tokens.get(request.getFieldValue("X-frSIP-App-Token")) == null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Invalid token");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client(backend.tokens.get(handshake.getFieldValue("X-frSIP-App-Token"))));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        Client client = conn.getAttachment();
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String uuid = request.optString("uuid");
        switch (request.optString("cmd")) {
            case "subscribe":
                JSONArray topics = request.optJSONArray("topics");
                for (int i = 0; topics != null && i < topics.length(); i++) {
                    client.topics.add(topics.optString(i));
                }
                break;
            case "getPcPresenceWithStatus":
                conn.send(answer(uuid, presence));
                break;
            case "pcPresence":
                presence(client.user.extension, request.optInt("state"), request.optString("status"));
                break;
            case "getMeetme":
                conn.send(answer(uuid, meetme));
                break;
            default:
                break;
        }
    }

    private static String answer(String uuid, Map<String, ?> state) {
        return json("uuid", uuid, "success", true, "data", map("m", state)).toString();
    }

    /** A map of the name/value pairs (org.json's put may throw; its Map constructor doesn't). */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new ConcurrentHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static JSONObject json(Object... pairs) {
        return new JSONObject(map(pairs));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
