package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.RestBackend.Reply;

/**
 * The REST stand-in's paths for the numbering plan and the switchboard schedule, each user's own:
 * number statuses (name, description, routing steps and busy steps), time slots (periods, owner,
 * the status each is matched with and its priority), the schedule mode (following the schedule,
 * or one status in simple mode), an override of the schedule for a period, the call forward, the
 * call waiting setting and the call pickup neighbours. Today's schedule is worked out from these
 * for the asked day, minute by minute: the override, else the first matched slot by priority whose
 * period holds the minute, else "Disconnect". Each user starts with three statuses (Office, Lunch,
 * Closed) and three matched slots (lunch break, office hours on weekdays, the evening, a global
 * slot the user can't edit); what the app posts, puts or deletes changes what it reads back.
 */
public final class ScheduleRoutes {

    /** One user's numbering plan. */
    private static final class Plan {
        String numberId;
        final List<JSONObject> statuses = new ArrayList<>();
        final List<JSONObject> slots = new ArrayList<>();
        /** The status followed in simple mode; null while the schedule is followed. */
        String simpleStatus;
        /** {id, number_status_id, start, end} (epoch seconds), or null. */
        JSONObject override;
        String callForward;
        String callForwardId;
        boolean callWaiting = true;
    }

    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private int nextId = 100;
    private RestBackend backend;

    void register(RestBackend backend) {
        this.backend = backend;
        on("get/frsipswitchboard/schedule/view/form", (call, plan) -> ok()
                .put("numberStatusList", new JSONArray(plan.statuses))
                .put("viewableTimeSlots", new JSONArray(plan.slots))
                .put("userNumber", new JSONObject().put("id", plan.numberId)));
        on("get/frsipswitchboard/schedule", this::schedule);
        on("put/frsipswitchboard/schedule", (call, plan) -> {
            if ("advanced".equals(call.field("mode"))) {
                plan.simpleStatus = null;
                return ok();
            }
            if (status(plan, call.field("number_status_id")) == null) {
                return failed("number_status_id", "Unknown status");
            }
            plan.simpleStatus = call.field("number_status_id");
            return ok();
        });
        on("put/frsipswitchboard/schedule/matching", (call, plan) -> {
            JSONArray matching = new JSONArray(call.field("matching"));
            for (int i = 0; i < matching.length(); i++) {
                JSONObject match = matching.getJSONObject(i);
                JSONObject slot = slot(plan, match.getString("time_slot_id"));
                if (slot == null || status(plan, match.getString("number_status_id")) == null) {
                    return failed("matching", "Unknown time slot or status");
                }
                slot.put("number_status_id", match.getString("number_status_id"))
                        .put("time_slot_priority", match.getString("time_slot_priority"));
            }
            return ok();
        });
        on("put/frsipswitchboard/schedule/matching/status", (call, plan) -> {
            JSONObject slot = slot(plan, call.field("time_slot_id"));
            if (slot == null || status(plan, call.field("number_status_id")) == null) {
                return failed("time_slot_id", "Unknown time slot or status");
            }
            if (!slot.has("time_slot_priority")) {
                slot.put("time_slot_priority", String.valueOf(lowestPriority(plan) + 1));
            }
            slot.put("number_status_id", call.field("number_status_id"));
            return ok();
        });

        on("post/numberingplan/numberstatus/", (call, plan) -> saveStatus(call, plan, null));
        on("put/numberingplan/numberstatus/([^/]+)", (call, plan) -> {
            JSONObject status = status(plan, call.groups.get(0));
            return status == null ? failed("id", "Unknown status") : saveStatus(call, plan, status);
        });
        on("delete/numberingplan/numberstatus/([^/]+)", (call, plan) -> {
            JSONObject status = status(plan, call.groups.get(0));
            if (status == null) {
                return failed("id", "Unknown status");
            }
            plan.statuses.remove(status);
            for (JSONObject slot : plan.slots) {
                if (status.getString("value").equals(slot.optString("number_status_id"))) {
                    slot.remove("number_status_id");
                    slot.remove("time_slot_priority");
                }
            }
            if (status.getString("value").equals(plan.simpleStatus)) {
                plan.simpleStatus = null;
            }
            return ok();
        });

        on("post/numberingplan/timeslot", (call, plan) -> saveSlot(call, plan, null));
        on("put/numberingplan/timeslot/([^/]+)", (call, plan) -> {
            JSONObject slot = slot(plan, call.groups.get(0));
            if (slot == null || slot.getInt("slot_owner_type") != 0) {
                return failed("id", "Not your time slot");
            }
            return saveSlot(call, plan, slot);
        });
        on("delete/numberingplan/timeslot/([^/]+)", (call, plan) -> {
            JSONObject slot = slot(plan, call.groups.get(0));
            if (slot == null || slot.getInt("slot_owner_type") != 0) {
                return failed("id", "Not your time slot");
            }
            plan.slots.remove(slot);
            return ok();
        });

        on("post/numberingplan/numberstatusoverride", (call, plan) -> {
            SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long start = stamp.parse(call.field("override_duration_start_date") + " "
                    + call.field("override_duration_start_time")).getTime() / 1000;
            long end = stamp.parse(call.field("override_duration_end_date") + " "
                    + call.field("override_duration_end_time")).getTime() / 1000;
            if (!plan.numberId.equals(call.field("number_id")) || status(plan, call.field("number_status_id")) == null) {
                return failed("number_status_id", "Unknown status");
            }
            if (end <= start) {
                return failed("override_duration_end_time", "The end must follow the start");
            }
            plan.override = new JSONObject().put("id", String.valueOf(nextId++))
                    .put("number_status_id", call.field("number_status_id"))
                    .put("start", String.valueOf(start)).put("end", String.valueOf(end));
            return ok();
        });
        on("delete/numberingplan/numberstatusoverride/([^/]+)", (call, plan) -> {
            if (plan.override == null || !plan.override.getString("id").equals(call.groups.get(0))) {
                return failed("id", "No such override");
            }
            plan.override = null;
            return ok();
        });

        on("get/numberingplan/numbercallforward/view/list", (call, plan) -> {
            JSONArray data = new JSONArray();
            for (RestBackend.User user : backend.users.values()) {
                Plan other = plan(user);
                data.put(new JSONObject().put("number", user.extension)
                        .put("call_forward", other.callForward == null ? "" : other.callForward));
            }
            return ok().put("data", data);
        });
        on("get/numberingplan/numbercallforward/view/form", (call, plan) -> ok()
                .put("number_id", new JSONArray().put(new JSONObject().put("value", plan.numberId))));
        on("post/numberingplan/numbercallforward", (call, plan) -> {
            if (!plan.numberId.equals(call.field("number_id"))) {
                return failed("number_id", "Not your number");
            }
            String to = call.field("call_forward");
            if (to == null || !to.matches("\\+?[0-9*#]+")) {
                return failed("call_forward", "Not a number");
            }
            plan.callForward = to;
            plan.callForwardId = String.valueOf(nextId++);
            return ok();
        });
        on("delete/numberingplan/numbercallforward/([^/]+)", (call, plan) -> {
            if (plan.callForward == null || !(plan.callForwardId.equals(call.groups.get(0))
                    || plan.numberId.equals(call.groups.get(0)))) {
                return failed("id", "No call forward");
            }
            plan.callForward = null;
            plan.callForwardId = null;
            return ok();
        });

        on("configuration/extra/view/list", (call, plan) -> ok().put("list", new JSONArray().put(new JSONObject()
                .put("username", call.user(backend).extension).put("attr", "userCallWaiting")
                .put("value", plan.callWaiting ? "on" : "off"))));
        on("put/configuration/extra/", (call, plan) -> {
            if (!"userCallWaiting".equals(call.field("attr")) || !call.user(backend).extension.equals(call.field("username"))) {
                return failed("attr", "Unknown setting");
            }
            plan.callWaiting = "on".equals(call.field("value"));
            return ok();
        });

        on("get/user/callpickupgroup/pickupneighbours/([^/]+)", (call, plan) -> {
            JSONArray data = new JSONArray();
            for (RestBackend.User user : backend.users.values()) {
                if (!user.extension.equals(call.groups.get(0))) {
                    data.put(new JSONObject().put("name", user.fullName).put("ext", user.extension));
                }
            }
            return ok().put("data", data);
        });
    }

    /** The name of the status the user's calls follow in simple mode, or null while the schedule is followed. */
    public synchronized String simpleStatus(String extension) {
        Plan plan = plan(backend.users.get(extension));
        JSONObject status = status(plan, plan.simpleStatus);
        return status == null ? null : status.optString("display");
    }

    /** The number the user's calls are forwarded to, or null. */
    public synchronized String callForward(String extension) {
        return plan(backend.users.get(extension)).callForward;
    }

    private interface PlanHandler {
        JSONObject handle(RestBackend.Call call, Plan plan) throws Exception;
    }

    /** A path of a signed-in user's plan; the answer is JSON. */
    private void on(String path, PlanHandler handler) {
        backend.on(path, call -> {
            RestBackend.User user = call.user(backend);
            if (user == null) {
                return RestBackend.unauthorized();
            }
            synchronized (this) {
                return Reply.json(handler.handle(call, plan(user)));
            }
        });
    }

    private Plan plan(RestBackend.User user) {
        Plan plan = plans.get(user.extension);
        if (plan == null) {
            plan = seeded(user.extension);
            plans.put(user.extension, plan);
        }
        return plan;
    }

    private Plan seeded(String extension) {
        try {
            Plan plan = new Plan();
            plan.numberId = String.valueOf(nextId++);
            String office = addStatus(plan, "Office", "At my desk",
                    step(1, "dial", extension + ",0,0,,0,,,,{SELFEXT},,,0"), step(1, "voicemail", "{SELFEXT},busy"));
            String lunch = addStatus(plan, "Lunch", "Out for lunch", step(1, "voicemail", "{SELFEXT},unavailable"));
            String closed = addStatus(plan, "Closed", "Out of hours", step(1, "hangup", ""));
            addSlot(plan, "Lunch break", "Every day", 0, period("12:00-13:00", ""), lunch, 1);
            addSlot(plan, "Office hours", "Monday to Friday", 0, period("08:00-17:00", "12345"), office, 2);
            addSlot(plan, "Evening", "Set by the administrator", 1, period("17:00-23:59", ""), closed, 3);
            return plan;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject step(int order, String type, String parameter) throws Exception {
        return new JSONObject().put("step", String.valueOf(order)).put("step_type", type).put("parameter", parameter);
    }

    private String addStatus(Plan plan, String name, String desc, JSONObject... steps) throws Exception {
        String id = String.valueOf(nextId++);
        JSONArray busy = new JSONArray();
        if (steps.length > 1) {
            busy.put(steps[1]);
        }
        plan.statuses.add(new JSONObject().put("value", id).put("display", name).put("desc", desc)
                .put("steps", new JSONArray().put(steps[0])).put("busysteps", busy));
        return id;
    }

    private static JSONObject period(String time, String week) throws Exception {
        return new JSONObject().put("detail_name", "").put("detail_desc", "").put("time", time).put("week", week)
                .put("month", "").put("day", "").put("once_start", "").put("once_end", "");
    }

    private void addSlot(Plan plan, String name, String desc, int ownerType, JSONObject period, String status,
                         int priority) throws Exception {
        plan.slots.add(new JSONObject().put("time_slot_id", String.valueOf(nextId++)).put("slot_name", name)
                .put("slot_desc", desc).put("slot_owner_type", ownerType)
                .put("slot_details", new JSONArray().put(period))
                .put("number_status_id", status).put("time_slot_priority", String.valueOf(priority)));
    }

    /** Create (existing null) or edit a status: it needs a name. */
    private JSONObject saveStatus(RestBackend.Call call, Plan plan, JSONObject existing) throws Exception {
        String name = call.field("status_name");
        if (name == null || name.trim().isEmpty()) {
            return failed("status_name", "The status needs a name");
        }
        if (existing == null && !plan.numberId.equals(call.field("number_id"))) {
            return failed("number_id", "Not your number");
        }
        JSONObject status = existing != null ? existing : new JSONObject().put("value", String.valueOf(nextId++));
        status.put("display", name.trim()).put("desc", call.field("status_desc") == null ? "" : call.field("status_desc"))
                .put("steps", new JSONArray(call.field("step") == null ? "[]" : call.field("step"))).put("busysteps", new JSONArray(call.field("busystep") == null ? "[]" : call.field("busystep")));
        if (existing == null) {
            plan.statuses.add(status);
        }
        return ok();
    }

    /** Create (existing null) or edit one of the user's time slots: a name and at least one period. */
    private JSONObject saveSlot(RestBackend.Call call, Plan plan, JSONObject existing) throws Exception {
        String name = call.field("slot_name");
        if (name == null || name.trim().isEmpty()) {
            return failed("slot_name", "The time slot needs a name");
        }
        if (existing == null && !plan.numberId.equals(call.field("slot_owner"))) {
            return failed("slot_owner", "Not your number");
        }
        JSONArray details = new JSONArray(call.field("detail") == null ? "[]" : call.field("detail"));
        if (details.length() == 0) {
            return failed("detail", "The time slot needs a period");
        }
        JSONObject slot = existing != null ? existing
                : new JSONObject().put("time_slot_id", String.valueOf(nextId++)).put("slot_owner_type", 0);
        slot.put("slot_name", name.trim()).put("slot_desc", call.field("slot_desc") == null ? "" : call.field("slot_desc"))
                .put("slot_details", details);
        if (existing == null) {
            plan.slots.add(slot);
        }
        return ok();
    }

    /** Today's schedule between todaystart and todayend (epoch seconds), in the mode the user chose. */
    private JSONObject schedule(RestBackend.Call call, Plan plan) throws Exception {
        long from = Long.parseLong(call.field("todaystart"));
        long to = Long.parseLong(call.field("todayend"));
        if (plan.callForward != null) {
            return ok().put("call_forward", true).put("overrideId", plan.callForwardId)
                    .put("call_forward_to", plan.callForward).put("timeline", new JSONArray());
        }
        if (plan.simpleStatus != null) {
            return ok().put("simplemode", true).put("timeline", new JSONArray()
                    .put(entry(from, to, status(plan, plan.simpleStatus), null)));
        }
        JSONArray timeline = new JSONArray();
        String shown = null;
        long start = from;
        JSONObject[] current = null;
        for (long t = from; t <= to; t += 60) {
            JSONObject[] now = at(plan, t);
            String key = (now[0] == null ? "" : now[0].getString("value")) + "/" + (now[1] == null ? "" : now[1].optString("time_slot_id"));
            if (!key.equals(shown)) {
                if (current != null) {
                    timeline.put(entry(start, t, current[0], current[1]));
                }
                shown = key;
                start = t;
                current = now;
            }
        }
        if (current != null) {
            timeline.put(entry(start, to, current[0], current[1]));
        }
        JSONObject answer = ok().put("timeline", timeline);
        if (plan.override != null) {
            answer.put("override", true).put("overrideId", plan.override.getString("id"))
                    .put("overridePeriod", new JSONObject().put("override", true)
                            .put("start", plan.override.getString("start")).put("end", plan.override.getString("end")));
        }
        return answer;
    }

    /** The status and slot at epoch second t: the override's, else the first matched slot's by priority. */
    private JSONObject[] at(Plan plan, long t) throws Exception {
        if (plan.override != null && t >= plan.override.getLong("start") && t < plan.override.getLong("end")) {
            return new JSONObject[]{status(plan, plan.override.getString("number_status_id")),
                    new JSONObject().put("time_slot_id", "override").put("slot_name", "Override")};
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(t * 1000);
        JSONObject best = null;
        for (JSONObject slot : plan.slots) {
            if (!slot.has("number_status_id") || (best != null && Integer.parseInt(best.getString("time_slot_priority"))
                    <= Integer.parseInt(slot.getString("time_slot_priority")))) {
                continue;
            }
            JSONArray details = slot.getJSONArray("slot_details");
            for (int i = 0; i < details.length(); i++) {
                if (holds(details.getJSONObject(i), at)) {
                    best = slot;
                }
            }
        }
        return new JSONObject[]{best == null ? null : status(plan, best.getString("number_status_id")), best};
    }

    /** Whether a period ("time" H:mm-H:mm with "week", "day" months, "month" days, or once) holds the minute. */
    private static boolean holds(JSONObject period, Calendar at) {
        String once = period.optString("once_start");
        if (!once.isEmpty() && !once.startsWith("0000")) {
            String stamp = String.format(Locale.US, "%tF %<tT", at);
            return stamp.compareTo(once) >= 0 && stamp.compareTo(period.optString("once_end")) < 0;
        }
        String time = period.optString("time");
        if (time.isEmpty()) {
            return false;
        }
        int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        int end = minutes(time.split("-")[1]);
        if (minute < minutes(time.split("-")[0]) || minute >= (end == 23 * 60 + 59 ? 24 * 60 : end)) {
            return false;
        }
        String[] week = period.optString("week").split(":");
        if (!week[0].isEmpty() && !week[0].contains(String.valueOf(at.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) {
            return false;
        }
        if (week.length > 1 && (at.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1 != Integer.parseInt(week[1])) {
            return false;
        }
        return within(period.optString("day"), at.get(Calendar.MONTH) + 1)
                && within(period.optString("month"), at.get(Calendar.DAY_OF_MONTH));
    }

    private static int minutes(String clock) {
        String[] parts = clock.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static boolean within(String range, int value) {
        if (range.isEmpty()) {
            return true;
        }
        String[] bounds = range.split("-");
        return value >= Integer.parseInt(bounds[0].trim()) && value <= Integer.parseInt(bounds[1].trim());
    }

    private static JSONObject entry(long start, long end, JSONObject status, JSONObject slot) throws Exception {
        JSONObject shown = status == null ? new JSONObject().put("status_name", "Disconnect")
                : new JSONObject().put("id", status.getString("value")).put("status_name", status.getString("display"))
                .put("status_desc", status.getString("desc"));
        JSONArray slots = new JSONArray();
        if (slot != null) {
            slots.put(new JSONObject().put("id", slot.getString("time_slot_id")).put("slot_name", slot.getString("slot_name")));
        }
        return new JSONObject().put("start", String.valueOf(start)).put("end", String.valueOf(end))
                .put("status", shown).put("activeTimeSlots", slots);
    }

    private static JSONObject status(Plan plan, String id) {
        for (JSONObject status : plan.statuses) {
            if (status.optString("value").equals(id)) {
                return status;
            }
        }
        return null;
    }

    private static JSONObject slot(Plan plan, String id) {
        for (JSONObject slot : plan.slots) {
            if (slot.optString("time_slot_id").equals(id)) {
                return slot;
            }
        }
        return null;
    }

    private static int lowestPriority(Plan plan) {
        int lowest = 0;
        for (JSONObject slot : plan.slots) {
            lowest = Math.max(lowest, Integer.parseInt(slot.optString("time_slot_priority", "0")));
        }
        return lowest;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    /** The failure answer: success false, with the field's error. */
    private static JSONObject failed(String field, String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message)
                .put("errors", new JSONObject().put(field, message));
    }
}
