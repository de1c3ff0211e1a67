package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST stand-in's paths for prepare call (each call the app places is announced first; the
 * signed-in user's own SIP account places it, so no other account is handed out, but for a call to
 * the user's own extension, the diagnosis's test call: that one the user's SIP account, as "account",
 * registers anew and places) and the extra
 * settings: call parking is on, its spots numbered 700 to 709 (the speed dials in that range).
 */
final class CallRoutes {
    private static final String APP = "frsipacute";
    private static final int PARKING_START = 700;
    private static final int PARKING_END = 709;

    void register(RestBackend backend) {
        backend.on("post/" + APP + "/call", call -> {
            if (call.user(backend) == null) {
                return RestBackend.unauthorized();
            }
            String target = call.field("target") != null ? call.field("target") : call.field("group");
            if (target == null || target.isEmpty()) {
                return RestBackend.Reply.json(new JSONObject().put("success", false).put("message", "No target"));
            }
            if (target.equals(call.user(backend).extension)) {
                return RestBackend.Reply.json(new JSONObject().put("success", true).put("account",
                        new JSONObject().put("u", call.user(backend).extension).put("s", call.user(backend).pin)));
            }
            return RestBackend.Reply.json(new JSONObject().put("success", true));
        });
        backend.on("get/" + APP + "/extra/view/list", call -> {
            if (call.user(backend) == null) {
                return RestBackend.unauthorized();
            }
            JSONArray list = new JSONArray().put(new JSONObject().put("name", "CallParking").put("value", "1")
                    .put("start", String.valueOf(PARKING_START)).put("end", String.valueOf(PARKING_END)));
            return RestBackend.Reply.json(new JSONObject().put("success", true).put("list", list));
        });
    }
}
