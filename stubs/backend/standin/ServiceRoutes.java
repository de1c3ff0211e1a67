package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.RestBackend.Reply;

/**
 * The REST stand-in's paths for speed dials, voicemail and greetings, announcements, BMS alarms,
 * healthcare, block list: state and handlers. Each user's data is seeded here and changed by what
 * the app posts, puts and deletes.
 */
final class ServiceRoutes {

    private final Map<String, JSONArray> speedDials = new LinkedHashMap<>();
    private final JSONArray globalSpeedDials = new JSONArray();
    private final Map<String, List<JSONObject>> mailboxes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> greetings = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> announcements = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> bmsAlarms = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> healthcareAlerts = new LinkedHashMap<>();
    private final Map<String, Integer> presence = new LinkedHashMap<>();
    /** Block entries in the form the app stores them (BlockItem.toJson). */
    private final List<JSONObject> blockList = new ArrayList<>();

    private static final String APP = "frsipacute";
    private static final String[] BLOCK_TYPES = {"IM", "Call", "All"};

    private RestBackend backend;

    void register(RestBackend backend) {
        this.backend = backend;
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        backend.on("get/phonebook/speeddial/global", call -> Reply.json(globalSpeedDials));
        backend.on("get/phonebook/speeddial/([^/]+)", call -> Reply.json(userSpeedDials(call.groups.get(0))));
        backend.on("put/phonebook/speeddial/([^/]+)", call -> {
            synchronized (this) {
                speedDials.put(extension(call.groups.get(0)), new JSONArray(call.field("data")));
            }
            return Reply.json(ok());
        });

        backend.on("v1/get/user/mailbox/([^/]+)/message/view/list",
                call -> Reply.json(ok().put("list", new JSONArray(mailbox(call.groups.get(0))))));
        backend.on("v1/get/user/mailbox/([^/]+)/message/([^/]+)/download", call -> {
            JSONObject message = find(mailbox(call.groups.get(0)), "id", call.groups.get(1));
            return message == null ? notFound() : new Reply(200, audio(message.getString("id")), "audio/wav");
        });
        backend.on("v1/put/user/mailbox/([^/]+)/message/([^/]+)", call -> {
            synchronized (this) {
                boolean moved = false;
                for (String id : call.groups.get(1).split(",")) {
                    JSONObject message = find(mailbox(call.groups.get(0)), "id", id.trim());
                    if (message != null && !message.optBoolean("read")) {
                        message.put("read", Boolean.parseBoolean(call.field("read")));
                        moved = true;
                    }
                }
                return Reply.json(moved ? ok() : failed("Cannot move to the same folder."));
            }
        });
        backend.on("v1/delete/user/mailbox/message/([^/]+)", call -> {
            List<JSONObject> mailbox = mailbox(call.user(backend).extension);
            synchronized (this) {
                for (String id : call.groups.get(0).split(",")) {
                    mailbox.remove(find(mailbox, "id", id.trim()));
                }
            }
            return Reply.json(ok());
        });
        backend.on("v1/get/user/mailboxgreeting/([^/]+)", call -> {
            JSONArray data = new JSONArray();
            for (String name : greetings(call.groups.get(0)).keySet()) {
                data.put(new JSONObject().put("filename", name));
            }
            return Reply.json(ok().put("data", data));
        });
        backend.on("v1/get/user/mailboxgreeting/([^/]+)/([^/]+)/download", call -> {
            String greeting = greetings(call.groups.get(0)).get(call.groups.get(1));
            return greeting == null ? notFound() : new Reply(200, greeting, "audio/mp4");
        });
        backend.on("v1/delete/user/mailboxgreeting/([^/]+)/([^/]+)", call ->
                Reply.json(greetings(call.groups.get(0)).remove(call.groups.get(1)) == null ? failed("No greeting") : ok()));
        backend.on("v1/post/user/mailboxgreeting/([^/]+)", call -> {
            String file = part(call.body, "file");
            for (String[] type : new String[][]{{"busy", "busy"}, {"unavail", "unavailable"}}) {
                if ("1".equals(part(call.body, "greet_add_method_" + type[0]))) {
                    greetings(call.groups.get(0)).put(type[1], file == null ? "" : file);
                }
            }
            return Reply.json(ok());
        });

        backend.on("get/announcement/event/view/list/user/([^/]+)",
                call -> page(call, missedIfAsked(call, events(announcements, call.groups.get(0)))));
        backend.on("post/announcement/event/acknowledge",
                call -> acknowledge(events(announcements, call.field("username")), call.field("frSIPAnnouncementId")));
        backend.on("get/bms/alarm/view/list/user/([^/]+)", call -> page(call, events(bmsAlarms, call.groups.get(0))));
        backend.on("post/bms/alarm/acknowledge",
                call -> acknowledge(events(bmsAlarms, call.field("username")), call.field("frSIPBMSAlarmId")));

        backend.on("get/healthcare/alert/view/list/user/([^/]+)",
                call -> page(call, missedIfAsked(call, events(healthcareAlerts, call.groups.get(0)))));
        backend.on("post/healthcare/alert/acknowledge",
                call -> acknowledge(events(healthcareAlerts, call.field("username")), call.field("frSIPHealthcareAlertId")));
        backend.on("get/healthcare/presence/([^/]+)", call -> {
            RestBackend.User user = backend.users.get(extension(call.groups.get(0)));
            if (user == null) {
                return notFound();
            }
            Integer status = presence.get(user.extension);
            return Reply.json(ok().put("status", status == null ? 1 : status).put("message", "")
                    .put("address", user.extension));
        });
        backend.on("put/healthcare/presence", call -> {
            presence.put(extension(call.field("username")), Integer.parseInt(call.field("status")));
            return Reply.json(ok().put("origin", call.header("User-Agent")));
        });

        backend.on("post/" + APP + "/blocklist", call -> {
            synchronized (this) {
                JSONObject item = blockItem(call);
                blockList.remove(find(item));
                blockList.add(item);
            }
            return Reply.json(ok());
        });
        backend.on("delete/" + APP + "/blocklist", call -> {
            synchronized (this) {
                JSONObject item = find(blockItem(call));
                return Reply.json(item != null && blockList.remove(item) ? ok() : failed("Not blocked"));
            }
        });
        backend.on("get/" + APP + "/blocklist/view/list", call -> {
            RestBackend.User me = call.user(backend);
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (JSONObject item : blockList) {
                    String to = item.getString("toBareJID");
                    if (me != null && (to.startsWith(me.extension + "@") || to.startsWith(me.username + "@"))) {
                        list.put(item);
                    }
                }
            }
            return Reply.json(ok().put("list", list));
        });
    }

    private void seed() throws Exception {
        globalSpeedDials.put(new JSONObject().put("id", "900").put("firstname", "Reception")
                .put("phone_number", "2000").put("type", "40"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        mailbox("alice").add(new JSONObject().put("id", "1").put("name", "Bob Brown").put("number", "202")
                .put("date", now).put("duration", "12").put("video", false).put("read", false));
        mailbox("alice").add(new JSONObject().put("id", "2").put("name", "Carol Clark").put("number", "203")
                .put("date", now).put("duration", "30").put("video", true).put("read", true));
        greetings("alice").put("busy", "busy greeting of alice");
        events(announcements, "alice").add(new JSONObject().put("id", "31").put("time", now)
                .put("title", "Fire drill").put("content", "Fire drill at 10:00, assemble at the car park")
                .put("sender", "203").put("firstname", "Carol").put("lastname", "Clark").put("missed", "1"));
        events(bmsAlarms, "alice").add(new JSONObject().put("id", "41").put("time", now)
                .put("description", "Cooling unit 3 offline").put("missed", "1"));
        events(healthcareAlerts, "alice").add(new JSONObject().put("id", "51").put("time", now)
                .put("url", "https://127.0.0.1/alert/51").put("message", "Room 12 call").put("missed", "1"));
        events(healthcareAlerts, "alice").add(new JSONObject().put("id", "52").put("time", now)
                .put("url", "https://127.0.0.1/alert/52").put("message", "Room 7 call").put("missed", "0"));
    }

    /** The extension of the user that a path or field names by extension or username. */
    private String extension(String user) {
        for (RestBackend.User u : backend.users.values()) {
            if (u.username.equals(user)) {
                return u.extension;
            }
        }
        return user;
    }

    private synchronized JSONArray userSpeedDials(String user) {
        return speedDials.computeIfAbsent(extension(user), u -> new JSONArray());
    }

    private synchronized List<JSONObject> mailbox(String user) {
        return mailboxes.computeIfAbsent(extension(user), u -> new ArrayList<>());
    }

    private synchronized Map<String, String> greetings(String user) {
        return greetings.computeIfAbsent(extension(user), u -> new LinkedHashMap<>());
    }

    private synchronized List<JSONObject> events(Map<String, List<JSONObject>> store, String user) {
        return store.computeIfAbsent(extension(user), u -> new ArrayList<>());
    }

    /** The events not yet acknowledged when the app asks for missed=1, else all. */
    private static List<JSONObject> missedIfAsked(RestBackend.Call call, List<JSONObject> events) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : events) {
            if (!"1".equals(call.field("missed")) || "1".equals(event.getString("missed"))) {
                list.add(event);
            }
        }
        return list;
    }

    /** One page of a list: "start" and "limit" as the app sends them, "count" the whole size. */
    private static Reply page(RestBackend.Call call, List<JSONObject> list) throws Exception {
        int start = call.field("start") == null ? 0 : Integer.parseInt(call.field("start"));
        int limit = call.field("limit") == null ? list.size() : Integer.parseInt(call.field("limit"));
        JSONArray page = new JSONArray();
        for (int i = start; i < list.size() && i < start + limit; i++) {
            page.put(list.get(i));
        }
        return Reply.json(ok().put("list", page).put("count", list.size()));
    }

    private synchronized Reply acknowledge(List<JSONObject> events, String id) throws Exception {
        JSONObject event = find(events, "id", id);
        if (event == null) {
            return Reply.json(failed("Unknown event " + id));
        }
        event.put("missed", "0");
        return Reply.json(ok());
    }

    private static JSONObject blockItem(RestBackend.Call call) throws Exception {
        String type = call.field("type");
        for (String name : BLOCK_TYPES) {
            type = name.equalsIgnoreCase(type) ? name : type;
        }
        return new JSONObject().put("blockType", type).put("fromBareJID", call.field("from"))
                .put("toBareJID", call.field("to")).put("autoReplyMessage", String.valueOf(call.field("auto_reply_im")))
                .put("remarksString", String.valueOf(call.field("remarks")));
    }

    private JSONObject find(JSONObject item) throws Exception {
        for (JSONObject stored : blockList) {
            if (stored.getString("blockType").equals(item.getString("blockType"))
                    && stored.getString("fromBareJID").equals(item.getString("fromBareJID"))
                    && stored.getString("toBareJID").equals(item.getString("toBareJID"))) {
                return stored;
            }
        }
        return null;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** A multipart form field's value, or null. */
    private static String part(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r]*)")
                .matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A message's recording: 8 kHz 8-bit mono WAV, a quiet square wave whose period follows the
     * message id, with every byte below 128 so that it passes the stand-in's text replies unchanged.
     */
    private static String audio(String id) {
        int samples = 1024;
        StringBuilder wav = new StringBuilder("RIFF").append(le(36 + samples)).append("WAVEfmt ")
                .append(le(16)).append("\u0001\u0000\u0001\u0000").append(le(8000)).append(le(8000))
                .append("\u0001\u0000\u0008\u0000").append("data").append(le(samples));
        int period = 8 + Math.abs(id.hashCode() % 32);
        for (int i = 0; i < samples; i++) {
            wav.append((char) (i % period < period / 2 ? 0x70 : 0x7F));
        }
        return wav.toString();
    }

    private static String le(int value) {
        return new String(new char[]{(char) (value & 0xFF), (char) ((value >> 8) & 0xFF),
                (char) ((value >> 16) & 0xFF), (char) ((value >> 24) & 0xFF)});
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failed(String message) throws Exception {
        return new JSONObject().put("success", false).put("msg", message).put("message", message);
    }

    private static Reply notFound() throws Exception {
        return Reply.status(404, new JSONObject().put("success", false).put("message", "Not found"));
    }
}
