package standin;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST stand-in's paths for sign-in, two-factor code, app token, device register and sign-out, passwords: state and handlers.
 * QR web login: a signed-in user's API token (post/api/token/request), and the approval of a code that a web page's
 * login shows as its QR (post/auth/qr/approve, with that token in X-frSIP-API-Token), once for each code.
 */
public final class AccountRoutes {
    private static final String APP = "frsipacute";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Device uuid -> the user registered on it. */
    private final Map<String, RestBackend.User> devices = new ConcurrentHashMap<>();
    /** Pending two-factor registration id -> the user who passed the PIN check. */
    private final Map<String, RestBackend.User> pendingCodes = new ConcurrentHashMap<>();
    /** Extension -> the user's API token, and API token -> its user. */
    private final Map<String, String> apiTokenOf = new ConcurrentHashMap<>();
    private final Map<String, RestBackend.User> apiTokens = new ConcurrentHashMap<>();
    /** Web login code -> "" while its page waits, then the extension of the user who approved it. */
    public final Map<String, String> webLogins = new ConcurrentHashMap<>();

    /** A web page's login: a new code, waiting for a phone's approval, which the page shows as its QR. */
    public String webPageLogin() {
        String code = UUID.randomUUID().toString();
        webLogins.put(code, "");
        return code;
    }

    void register(RestBackend backend) {
        backend.on("post/" + APP + "/device/login", call -> {
            RestBackend.User user = checkPin(backend, call);
            if (user == null) {
                return failure("Invalid extension or PIN");
            }
            if (user.twoFactor) {
                String registrationId = UUID.randomUUID().toString();
                user.mailedCode = String.format("%06d", RANDOM.nextInt(1_000_000));
                pendingCodes.put(registrationId, user);
                return RestBackend.Reply.json(new JSONObject().put("success", true).put("twofa", true)
                        .put("email", user.email).put("registrationId", registrationId)
                        .put("expiryTime", System.currentTimeMillis() / 1000 + 300));
            }
            return signedIn(backend, call, user);
        });
        backend.on("post/" + APP + "/device/login/validate", call -> {
            RestBackend.User user = checkPin(backend, call);
            RestBackend.User pending = pendingCodes.get(String.valueOf(call.field("registrationId")));
            if (user == null || pending != user) {
                return failure("Invalid extension or PIN");
            }
            if (!String.valueOf(call.field("otp")).equals(user.mailedCode)) {
                return RestBackend.Reply.json(new JSONObject().put("success", false).put("otpValid", false)
                        .put("message", "Wrong code"));
            }
            pendingCodes.remove(call.field("registrationId"));
            user.mailedCode = null;
            return signedIn(backend, call, user);
        });
        backend.on("post/" + APP + "/token/request", call -> {
            RestBackend.User user = checkPin(backend, call);
            if (user == null) {
                return failure("Invalid extension or PIN");
            }
            return RestBackend.Reply.json(new JSONObject().put("success", true).put("token", newToken(backend, user)));
        });
        backend.on("post/" + APP + "/token/refresh", call -> signedInOnly(backend, call, user -> ok()));
        backend.on("post/" + APP + "/token/expire", call -> signedInOnly(backend, call, user -> {
            backend.tokens.remove(call.header("X-frSIP-App-Token"));
            return ok();
        }));
        backend.on("post/" + APP + "/device/register", call -> signedInOnly(backend, call, user -> {
            devices.put(String.valueOf(call.field("uuid")), user);
            return ok();
        }));
        backend.on("post/" + APP + "/device/unregister", call -> signedInOnly(backend, call, user -> {
            devices.remove(String.valueOf(call.field("uuid")));
            return ok();
        }));
        backend.on("post/" + APP + "/device/logout", call -> signedInOnly(backend, call, user -> {
            devices.remove(String.valueOf(call.field("uuid")));
            backend.tokens.remove(call.header("X-frSIP-App-Token"));
            return ok();
        }));
        backend.on("post/" + APP + "/device/logoutall", call -> signedInOnly(backend, call, user -> {
            devices.values().removeIf(user::equals);
            backend.tokens.values().removeIf(user::equals);
            return ok();
        }));
        backend.on("post/api/token/request", call -> signedInOnly(backend, call, user -> {
            String token = apiTokenOf.computeIfAbsent(user.extension, extension -> new BigInteger(128, RANDOM).toString(16));
            apiTokens.put(token, user);
            return RestBackend.Reply.json(new JSONObject().put("success", true).put("token", token));
        }));
        backend.on("post/auth/qr/approve", call -> {
            RestBackend.User user = apiTokens.get(String.valueOf(call.header("X-frSIP-API-Token")));
            if (user == null) {
                return RestBackend.unauthorized();
            }
            String code = String.valueOf(call.field("qr"));
            if (!webLogins.replace(code, "", user.extension)) {
                return RestBackend.Reply.status(400, new JSONObject().put("success", false)
                        .put("message", "Unknown or used QR code"));
            }
            return ok();
        });
        // The new password becomes the secret the user signs in with; without keep_session every session ends.
        backend.on("v1/put/personal/password", call -> signedInOnly(backend, call, user -> {
            if (!user.pin.equals(call.field("current_password"))) {
                return RestBackend.Reply.status(400, new JSONObject().put("success", false)
                        .put("errors", new JSONObject().put("current_password", "The current password is wrong")));
            }
            user.pin = call.field("password");
            user.changePasswordActive = false;
            if ("0".equals(call.field("keep_session"))) {
                backend.tokens.values().removeIf(user::equals);
            }
            return ok();
        }));
        // Forgot password: a tool page beside the REST API; the reset link goes to the user's e-mail address.
        backend.on("/tools/resetAclPassword\\.php", call -> {
            RestBackend.User user = backend.users.get(String.valueOf(call.field("username")));
            if (user == null || !user.email.equalsIgnoreCase(String.valueOf(call.field("email")))) {
                return RestBackend.Reply.json(new JSONObject().put("success", false)
                        .put("error", "Invalid user ID and E-mail address"));
            }
            user.resetMailed = true;
            return ok();
        });
    }

    /** The user whose extension and PIN hashes the request carries, or null. */
    private static RestBackend.User checkPin(RestBackend backend, RestBackend.Call call) throws Exception {
        String extension = call.field("username");
        RestBackend.User user = extension == null ? null : backend.users.get(extension.trim());
        if (user == null || !md5(user.pin + "@examplevendor").equals(call.field("data"))
                || !md5(md5(user.pin) + "@examplevendor").equals(call.field("info"))) {
            return null;
        }
        return user;
    }

    private static RestBackend.Reply signedIn(RestBackend backend, RestBackend.Call call, RestBackend.User user)
            throws Exception {
        String host = String.valueOf(call.header("Host")).replaceFirst(":\\d+$", "");
        return RestBackend.Reply.json(new JSONObject().put("success", true).put("token", newToken(backend, user))
                .put("sipUsername", user.extension).put("sipPassword", user.pin).put("address", host)
                .put("fullname", user.fullName).put("version", RestBackend.VERSION)
                .put("messaging", user.messaging).put("activechangepassword", user.changePasswordActive)
                .put("numberingplan", true));
    }

    private static String newToken(RestBackend backend, RestBackend.User user) {
        String token = new BigInteger(128, RANDOM).toString(16);
        backend.tokens.put(token, user);
        return token;
    }

    private interface SignedInHandler {
        RestBackend.Reply handle(RestBackend.User user) throws Exception;
    }

    /** Runs the handler for the user of the request's app token; an unknown or expired token gets 401. */
    private static RestBackend.Reply signedInOnly(RestBackend backend, RestBackend.Call call, SignedInHandler handler)
            throws Exception {
        RestBackend.User user = call.user(backend);
        return user == null ? RestBackend.unauthorized() : handler.handle(user);
    }

    private static RestBackend.Reply ok() throws Exception {
        return RestBackend.Reply.json(new JSONObject().put("success", true));
    }

    private static RestBackend.Reply failure(String message) throws Exception {
        return RestBackend.Reply.json(new JSONObject().put("success", false).put("message", message));
    }

    static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }
}
