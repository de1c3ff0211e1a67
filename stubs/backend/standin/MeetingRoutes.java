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

import standin.RestBackend.Reply;

/**
 * The REST stand-in's paths for virtual meetings (the form's call-to choices, list, get, create,
 * edit, delete) and meet-me conference rooms (rooms, participants, invite, mute, kick, lock,
 * password): state and handlers. A room's participants are the event dispatcher's meet-me state,
 * so what a moderation request changes reaches the app as the meet-me event the server would send.
 */
final class MeetingRoutes {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** Virtual meetings by id, in the shape the app reads (attendees with their ids and access codes). */
    private final Map<String, JSONObject> meetings = new LinkedHashMap<>();
    private int lastMeetingId;
    private int lastAttendeeId;
    /** Meet-me rooms: number -> title, and each room's pins. */
    private final Map<String, String> rooms = new LinkedHashMap<>();
    private final Map<String, String[]> pins = new LinkedHashMap<>();
    private boolean roomsSeeded;

    private RestBackend backend;

    void register(RestBackend backend) {
        this.backend = backend;
        rooms.put("8000", "Team room");
        rooms.put("8001", "Board room");
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        backend.on("get/virtualmeeting/virtualmeeting/view/form", call -> Reply.json(form()));
        backend.on("get/virtualmeeting/virtualmeeting/view/list", call -> {
            RestBackend.User user = call.user(backend);
            if (user == null) {
                return RestBackend.unauthorized();
            }
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (JSONObject meeting : meetings.values()) {
                    if (meeting.getString("username").equals(user.extension)) {
                        JSONObject entry = new JSONObject(meeting.toString());
                        entry.remove("attendees");
                        list.put(entry);
                    }
                }
            }
            return Reply.json(new JSONObject().put("meetings", list));
        });
        backend.on("get/virtualmeeting/virtualmeeting/([^/]+)", call -> {
            synchronized (this) {
                JSONObject meeting = meetings.get(call.groups.get(0));
                return meeting == null ? notFound() : Reply.json(meeting);
            }
        });
        backend.on("post/virtualmeeting/virtualmeeting/", call -> save(call, null));
        backend.on("put/virtualmeeting/virtualmeeting/([^/]+)", call -> save(call, call.groups.get(0)));
        backend.on("delete/virtualmeeting/virtualmeeting/([^/]+)", call -> {
            JSONArray results = new JSONArray();
            synchronized (this) {
                for (String id : call.groups.get(0).split(",")) {
                    JSONObject removed = meetings.remove(id);
                    results.put(new JSONObject().put("identifier", id).put("result", removed == null ? "0" : "1")
                            .put("title", removed == null ? null : removed.getString("title"))
                            .put("msg", removed == null ? "Not found" : "Deleted"));
                }
            }
            return Reply.json(new JSONObject().put("results", results));
        });

        backend.on("get/conference/conference/room", call -> {
            JSONArray list = new JSONArray();
            for (String number : rooms.keySet()) {
                Map<String, Map<String, Object>> room = room(number);
                list.put(new JSONObject().put("confno", number).put("title", rooms.get(number))
                        .put("user_cnt", String.valueOf(room.size() - 1))
                        .put("locked", room.get("-").get("lock")).put("limit", 20));
            }
            return Reply.json(new JSONObject().put("success", true).put("list", list));
        });
        backend.on("get/conference/conference/room/([^/]+)/participants", call -> {
            if (!rooms.containsKey(call.groups.get(0))) {
                return notFound();
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Map<String, Object>> entry : room(call.groups.get(0)).entrySet()) {
                if (entry.getKey().equals("-")) {
                    continue;
                }
                Map<String, Object> participant = entry.getValue();
                list.put(new JSONObject().put("identifier", entry.getKey()).put("number", participant.get("calleridnum"))
                        .put("muted", "Yes".equals(participant.get("muted")) ? "1" : "0")
                        .put("calleridnum", participant.get("calleridnum")).put("calleridname", participant.get("calleridname"))
                        .put("joinTime", participant.get("jointime"))
                        .put("joinAs", "Yes".equals(participant.get("isadmin")) ? "admin" : "user")
                        .put("joinOption", "listenAndTalk"));
            }
            return Reply.json(new JSONObject().put("success", true).put("list", list));
        });
        backend.on("post/conference/conference/room/([^/]+)/participants", call -> {
            String number = call.field("number");
            RestBackend.User invited = number == null ? null : backend.users.get(number);
            if (!rooms.containsKey(call.groups.get(0)) || invited == null) {
                return failed("The number cannot be reached");
            }
            // The invited phone answers: the server reports its join (and its mute, when asked for).
            String room = call.groups.get(0);
            String usernum = nextUsernum(room);
            backend.events.meetmeJoin(room, usernum, invited.fullName, invited.extension, "admin".equals(call.field("joinAs")));
            if ("1".equals(call.field("muted"))) {
                backend.events.meetmeMute(room, usernum, true);
            }
            return Reply.json(new JSONObject().put("success", true));
        });
        backend.on("put/conference/conference/room/([^/]+)/participants/([^/]+)", call -> {
            for (String usernum : targets(call.groups.get(0), call.groups.get(1))) {
                backend.events.meetmeMute(call.groups.get(0), usernum, "1".equals(call.field("mute")));
            }
            return Reply.json(new JSONObject().put("success", true));
        });
        backend.on("delete/conference/conference/room/([^/]+)/participants/([^/]+)", call -> {
            for (String usernum : targets(call.groups.get(0), call.groups.get(1))) {
                backend.events.meetmeLeave(call.groups.get(0), usernum);
            }
            return Reply.json(new JSONObject().put("success", true));
        });
        backend.on("put/conference/conference/room/([^/]+)", call -> {
            if (!rooms.containsKey(call.groups.get(0))) {
                return notFound();
            }
            backend.events.meetmeLock(call.groups.get(0), "1".equals(call.field("lock")));
            return Reply.json(new JSONObject().put("success", true));
        });
        backend.on("put/conference/conference/room/([^/]+)/password", call -> {
            String pin = call.field("pin");
            String adminPin = call.field("adminpin");
            if (!rooms.containsKey(call.groups.get(0)) || pin == null || adminPin == null
                    || !pin.equals(call.field("pin_verify")) || !adminPin.equals(call.field("adminpin_verify"))) {
                return Reply.status(400, failed("The pins do not match").body);
            }
            synchronized (this) {
                pins.put(call.groups.get(0), new String[]{pin, adminPin});
            }
            return Reply.json(new JSONObject().put("success", true));
        });
    }

    /** Alice's (201) weekly planning tomorrow at ten, with bob. */
    private void seed() throws Exception {
        long tomorrow = System.currentTimeMillis() / 86_400_000L * 86_400_000L + 86_400_000L + 36_000_000L;
        JSONObject seeded = meeting(null, "201", Map.of("title", "Weekly planning", "location", "Room 4",
                "company", "", "description", "Plans for the week", "type", "Extension"),
                new Date(tomorrow), new Date(tomorrow + 3_600_000L));
        seeded.put("attendees", attendees(new JSONArray().put(new JSONObject().put("attendee_name", "Bob Brown")
                .put("attendee_email", "bob@example.test").put("attendee_number", "202")
                .put("attendee_role", "attendee").put("attendee_autodialout", "0"))));
    }

    /** The room's participants, as the event dispatcher keeps them; the team room starts with bob and carol. */
    private synchronized Map<String, Map<String, Object>> room(String number) {
        if (!roomsSeeded) {
            roomsSeeded = true;
            backend.events.meetmeJoin("8000", "1", "Bob Brown", "202", false);
            backend.events.meetmeJoin("8000", "2", "Carol Clark", "203", false);
        }
        return backend.events.room(number);
    }

    private String nextUsernum(String room) {
        int last = 0;
        for (String usernum : room(room).keySet()) {
            last = usernum.equals("-") ? last : Math.max(last, Integer.parseInt(usernum));
        }
        return String.valueOf(last + 1);
    }

    /** A participant's usernum, "all" or "users" (everyone but the admins). */
    private List<String> targets(String number, String target) {
        List<String> usernums = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : room(number).entrySet()) {
            boolean admin = "Yes".equals(entry.getValue().get("isadmin"));
            if (!entry.getKey().equals("-") && (target.equals(entry.getKey()) || target.equals("all")
                    || target.equals("users") && !admin)) {
                usernums.add(entry.getKey());
            }
        }
        return usernums;
    }

    /** The call-to choices of the meeting form: the users (by extension, the server's user names), the rooms, no video or gateway numbers. */
    private JSONObject form() throws Exception {
        JSONArray extensions = new JSONArray();
        for (RestBackend.User user : backend.users.values()) {
            extensions.put(new JSONArray().put(user.extension).put(user.extension + " " + user.fullName));
        }
        JSONArray conferences = new JSONArray();
        rooms.forEach((number, title) -> conferences.put(new JSONArray().put(number).put(number + " " + title)));
        return new JSONObject().put("username", extensions).put("conference", conferences)
                .put("guestallownumber", new JSONArray()).put("sfbgatewayvmr", new JSONArray());
    }

    /** Creates (id null) or replaces a meeting from the posted form; a title, attendees and an order of times are required. */
    private Reply save(RestBackend.Call call, String id) throws Exception {
        JSONObject errors = new JSONObject();
        if (call.field("title") == null || call.field("title").isEmpty()) {
            errors.put("title", "A title is required");
        }
        JSONArray posted = call.field("attendees") == null ? new JSONArray() : new JSONArray(call.field("attendees"));
        if (posted.length() == 0) {
            errors.put("attendees", "At least one attendee is required");
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        Date start = format.parse(call.field("start_date") + " " + call.field("start_time"));
        Date stop = format.parse(call.field("stop_date") + " " + call.field("stop_time"));
        if (start.after(stop)) {
            errors.put("starttime", "The start is after the stop");
        }
        if (errors.length() > 0) {
            return Reply.status(400, new JSONObject().put("success", false).put("errors", errors));
        }
        synchronized (this) {
            if (id != null && !meetings.containsKey(id)) {
                return notFound();
            }
            JSONObject meeting = meeting(id, call.field("username"), call.fields, start, stop);
            meeting.put("attendees", attendees(posted));
            return Reply.json(new JSONObject().put("success", "true").put("id", meeting.getString("id")));
        }
    }

    private synchronized JSONObject meeting(String id, String username, Map<String, String> fields, Date start, Date stop) throws Exception {
        String meetingId = id == null ? String.valueOf(++lastMeetingId) : id;
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        JSONObject old = meetings.get(meetingId);
        JSONObject meeting = new JSONObject().put("id", meetingId).put("username", username)
                .put("title", fields.get("title")).put("location", fields.getOrDefault("location", ""))
                .put("company", fields.getOrDefault("company", "")).put("description", fields.getOrDefault("description", ""))
                .put("autodialout", "1".equals(fields.get("autodialout")))
                .put("starttime", format.format(start)).put("stoptime", format.format(stop))
                .put("access_code", old == null ? String.valueOf(500_000 + Integer.parseInt(meetingId)) : old.get("access_code"))
                .put("type", fields.getOrDefault("type", "Extension")).put("target", fields.get("target"));
        meetings.put(meetingId, meeting);
        return meeting;
    }

    /** The posted attendees, each given an id and an access code. */
    private synchronized JSONArray attendees(JSONArray posted) throws Exception {
        JSONArray attendees = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            int attendeeId = ++lastAttendeeId;
            attendees.put(new JSONObject(posted.getJSONObject(i).toString()).put("id", String.valueOf(attendeeId))
                    .put("attendee_access_code", String.valueOf(700_000 + attendeeId)));
        }
        return attendees;
    }

    private static Reply notFound() throws Exception {
        return Reply.status(404, failed("Not found").body);
    }

    private static Reply failed(String message) throws Exception {
        return Reply.json(new JSONObject().put("success", false).put("message", message));
    }
}
