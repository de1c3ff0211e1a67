package standin;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.RestBackend.Reply;

/**
 * The REST stand-in's paths for the settings screens: the user's avatar upload and the diagnose
 * report or log upload. Each is taken from a signed-in user with the multipart part the app sends
 * ("change_avatar"; "log" and/or the zipped logs, "attachment"), and kept: the avatar by user name,
 * the report by extension. The avatar is served back as the bytes uploaded.
 */
final class SettingsRoutes {

    final Map<String, Map<String, String>> avatars = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, Map<String, String>> diagnoses = Collections.synchronizedMap(new LinkedHashMap<>());

    void register(RestBackend backend) {
        backend.on("put/im/user/([^/]+)/avatar", call -> {
            if (call.user(backend) == null) {
                return RestBackend.unauthorized();
            }
            Map<String, String> parts = parts(call, StandardCharsets.ISO_8859_1);
            if (!parts.containsKey("change_avatar")) {
                return Reply.status(400, new JSONObject().put("success", false).put("message", "No avatar"));
            }
            avatars.put(call.groups.get(0), parts);
            return Reply.json(new JSONObject().put("success", true));
        });
        backend.on("get/im/user/([^/]+)/avatar", call -> {
            Map<String, String> parts = avatars.get(call.groups.get(0));
            return parts == null ? Reply.status(404, new JSONObject().put("success", false).put("message", "No avatar"))
                    : new Reply(200, parts.get("change_avatar").getBytes(StandardCharsets.ISO_8859_1), "application/octet-stream");
        });
        backend.on("post/frsipacute/diagnosis/", call -> {
            RestBackend.User user = call.user(backend);
            if (user == null) {
                return RestBackend.unauthorized();
            }
            Map<String, String> parts = parts(call, StandardCharsets.UTF_8);
            if (!parts.containsKey("log") && !parts.containsKey("attachment")) {
                return Reply.status(400, new JSONObject().put("success", false).put("message", "No report"));
            }
            diagnoses.put(user.extension, parts);
            return Reply.json(new JSONObject().put("success", true));
        });
    }

    /** The parts of a multipart/form-data body, by name, read in the charset (ISO-8859-1 keeps a file's bytes). */
    private static Map<String, String> parts(RestBackend.Call call, Charset charset) {
        Map<String, String> parts = new LinkedHashMap<>();
        String type = call.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : new String(call.bytes, charset).split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(start < 0 ? "" : part.substring(0, start));
            if (name.find()) {
                parts.put(name.group(1), part.substring(start + 4, Math.max(start + 4, part.length() - 2)));
            }
        }
        return parts;
    }
}
