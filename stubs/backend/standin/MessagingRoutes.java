package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The REST stand-in's paths for IM users, groups and message status: state and handlers. Groups live
 * here (the XMPP rooms themselves are the XMPP server's); what the chat's XMPP server would report to
 * the backend, a user sending a message and a member's client receiving or reading it, comes in through
 * {@link #sent}, {@link #delivered} and {@link #read}; the message states and unread answers are made from it.
 */
public final class MessagingRoutes {
    private static final String IM = "im";

    /** A group chat: its id, name and members (user name -> OWNER, ADMIN or MEMBER). */
    static final class Group {
        final String id;
        volatile String name;
        final Map<String, String> members = new LinkedHashMap<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized JSONObject json() throws Exception {
            JSONArray member = new JSONArray();
            for (Map.Entry<String, String> entry : members.entrySet()) {
                member.put(new JSONObject().put("username", entry.getKey()).put("type", entry.getValue()));
            }
            return new JSONObject().put("unique_id", id).put("name", name).put("group_type", "IM").put("member", member);
        }
    }

    /** Group id -> group. */
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Message id -> (recipient -> seconds) it was received and read at. */
    private final Map<String, Map<String, Long>> receivedAt = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> readAt = new ConcurrentHashMap<>();
    /** Message id -> its sender and the user or group id it went to. */
    private final Map<String, String[]> sent = new ConcurrentHashMap<>();
    /** Uploaded files: file id -> name and content. */
    public final Map<String, String[]> attachments = new ConcurrentHashMap<>();

    /** A group made earlier: its id, name and members (user name -> OWNER, ADMIN or MEMBER). */
    public void group(String id, String name, Map<String, String> members) {
        Group group = new Group(id, name);
        group.members.putAll(members);
        groups.put(id, group);
    }

    /** The group's members as the server holds them, or null for no such group. */
    public Map<String, String> members(String id) {
        Group group = groups.get(id);
        if (group == null) {
            return null;
        }
        synchronized (group) {
            return new LinkedHashMap<>(group.members);
        }
    }

    /** The group's name as the server holds it. */
    public String name(String id) {
        return groups.get(id).name;
    }

    /** The XMPP server's report that a user sent the message to a user or to a group (its id). */
    public void sent(String messageId, String from, String to) {
        sent.put(messageId, new String[]{from, to});
    }

    /** The XMPP server's report that the user's client received the message. */
    public void delivered(String messageId, String user) {
        receivedAt.computeIfAbsent(messageId, id -> new ConcurrentHashMap<>()).put(user, System.currentTimeMillis() / 1000);
    }

    /** The XMPP server's report that the user read the message. */
    public void read(String messageId, String user) {
        delivered(messageId, user);
        readAt.computeIfAbsent(messageId, id -> new ConcurrentHashMap<>()).put(user, System.currentTimeMillis() / 1000);
    }

    void register(RestBackend backend) {
        backend.on("(?:v2/)?post/" + IM + "/user/([^/]+)/init", call -> signedIn(backend, call, user -> {
            JSONArray groupchat = new JSONArray();
            for (Group group : groups.values()) {
                if (group.members.containsKey(call.groups.get(0))) {
                    groupchat.put(group.json());
                }
            }
            return RestBackend.Reply.json(ok().put("groupchat", groupchat));
        }));
        // The user's one-to-one messages whose state changed since "since" (ms), and group messages not yet read by every member.
        backend.on("get/" + IM + "/user/([^/]+)/messages/state", call -> signedIn(backend, call, user -> {
            long since = call.field("since") == null ? 0 : Long.parseLong(call.field("since")) / 1000;
            JSONArray messages = new JSONArray();
            JSONArray unacked = new JSONArray();
            for (Map.Entry<String, String[]> message : sent.entrySet()) {
                if (!message.getValue()[0].equals(call.groups.get(0))) {
                    continue;
                }
                String id = message.getKey();
                Map<String, Long> received = receivedAt.getOrDefault(id, Map.of());
                Map<String, Long> read = readAt.getOrDefault(id, Map.of());
                Map<String, String> members = members(message.getValue()[1]);
                if (members != null) {
                    members.remove(message.getValue()[0]);
                    if (!read.keySet().containsAll(members.keySet())) {
                        unacked.put(status(id));
                    }
                } else if (received.values().stream().anyMatch(time -> time >= since)) {
                    messages.put(status(id).put("state", String.valueOf(!read.isEmpty() ? 4 : 2)));
                }
            }
            return RestBackend.Reply.json(ok().put("messages", messages).put("unacked", unacked));
        }));
        // Nothing unread is kept (the messages go over XMPP); readStatus: the messages the user read, by chat.
        backend.on("v[12]/get/" + IM + "/user/([^/]+)/unread", call -> signedIn(backend, call, user -> {
            String host = String.valueOf(call.header("Host")).replaceFirst(":\\d+$", "");
            boolean group = "groupchat".equals(call.field("type"));
            JSONArray readStatus = new JSONArray();
            for (Map.Entry<String, String[]> message : sent.entrySet()) {
                if (readAt.getOrDefault(message.getKey(), Map.of()).containsKey(call.groups.get(0))
                        && groups.containsKey(message.getValue()[1]) == group) {
                    readStatus.put(new JSONObject().put("msgId", message.getKey()).put("isGroup", group ? "1" : "0")
                            .put("toJid", group ? message.getValue()[1] + "@conference." + host : message.getValue()[0] + "@" + host));
                }
            }
            return RestBackend.Reply.json(ok().put("messages", new JSONArray()).put("readStatus", readStatus));
        }));
        backend.on("get/" + IM + "/user/([^/]+)/message/([^/]+)", call -> signedIn(backend, call,
                user -> RestBackend.Reply.json(ok().put("message", status(call.groups.get(1))))));
        backend.on("get/" + IM + "/group/([^/]+)/message/([^/]+)", call -> signedIn(backend, call,
                user -> RestBackend.Reply.json(ok().put("message", status(call.groups.get(1))))));

        // The groups a user may broadcast to: those the user is in.
        backend.on("get/frsipacute/broadcastlist/view/list", call -> signedIn(backend, call, user -> {
            JSONArray list = new JSONArray();
            for (Group group : groups.values()) {
                if (group.members.containsKey(user.extension)) {
                    list.put(new JSONObject().put("roomId", group.id).put("roomName", group.name).put("serverName", ""));
                }
            }
            return RestBackend.Reply.json(ok().put("list", list));
        }));
        backend.on("post/" + IM + "/attachment/", call -> signedIn(backend, call, user -> {
            String type = call.header("Content-Type");
            String boundary = type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
            String part = call.body.split(Pattern.quote("--" + boundary))[1];
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, start));
            String id = UUID.randomUUID().toString();
            attachments.put(id, new String[]{name.find() ? name.group(1) : id, part.substring(start + 4, part.length() - 2)});
            return RestBackend.Reply.json(ok().put("meta", new JSONObject().put("fid", id).put("thumbnail", false)));
        }));
        backend.on("get/" + IM + "/attachment/([^/]+)", call -> signedIn(backend, call, user -> {
            String[] file = attachments.get(call.groups.get(0));
            return file == null ? RestBackend.Reply.status(404, failure("No such file").body)
                    : new RestBackend.Reply(200, file[1], "application/octet-stream");
        }));

        backend.on("post/" + IM + "/group/", call -> signedIn(backend, call, user -> {
            Group group = new Group(call.field("unique_id"), call.field("name"));
            JSONArray members = new JSONArray(call.field("member"));
            for (int i = 0; i < members.length(); i++) {
                group.members.put(members.getString(i), "MEMBER");
            }
            group.members.put(call.field("owner"), "OWNER");
            groups.put(group.id, group);
            return RestBackend.Reply.json(ok());
        }));
        backend.on("get/" + IM + "/group/([^/]+)/", call -> signedIn(backend, call, user -> {
            Group group = groups.get(call.groups.get(0));
            return group == null ? failure("No such group") : RestBackend.Reply.json(group.json().put("success", true));
        }));
        backend.on("put/" + IM + "/group/([^/]+)/", call -> inGroup(backend, call, group -> group.name = call.field("name")));
        backend.on("post/" + IM + "/group/([^/]+)/member", call -> inGroup(backend, call,
                group -> group.members.put(call.field("username"), "MEMBER")));
        backend.on("put/" + IM + "/group/([^/]+)/member/([^/]+)", call -> inGroup(backend, call,
                group -> group.members.replace(call.groups.get(1), "ADMIN")));
        backend.on("delete/" + IM + "/group/([^/]+)/member/([^/]+)", call -> inGroup(backend, call,
                group -> group.members.remove(call.groups.get(1))));
    }

    /** A message's status as the status parsers read it: recipient -> seconds. */
    private JSONObject status(String messageId) throws Exception {
        return new JSONObject().put("msgId", messageId)
                .put("receivedAt", new JSONObject(receivedAt.getOrDefault(messageId, Map.of())))
                .put("readAt", new JSONObject(readAt.getOrDefault(messageId, Map.of())));
    }

    private interface Change {
        void apply(Group group) throws Exception;
    }

    /** Changes the group of the path's first part, for a signed-in user. */
    private RestBackend.Reply inGroup(RestBackend backend, RestBackend.Call call, Change change) throws Exception {
        return signedIn(backend, call, user -> {
            Group group = groups.get(call.groups.get(0));
            if (group == null) {
                return failure("No such group");
            }
            synchronized (group) {
                change.apply(group);
            }
            return RestBackend.Reply.json(ok());
        });
    }

    private interface SignedInHandler {
        RestBackend.Reply handle(RestBackend.User user) throws Exception;
    }

    private static RestBackend.Reply signedIn(RestBackend backend, RestBackend.Call call, SignedInHandler handler)
            throws Exception {
        RestBackend.User user = call.user(backend);
        return user == null ? RestBackend.unauthorized() : handler.handle(user);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static RestBackend.Reply failure(String message) throws Exception {
        return RestBackend.Reply.json(new JSONObject().put("success", false).put("message", message));
    }
}
