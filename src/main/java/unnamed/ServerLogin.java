package unnamed;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import welsanor.com.root.R;

/**
 * The app's login against the server the user typed: {@code post/<appUrl>/device/login} with the
 * extension and PIN, then, when the server asks for it, {@code post/<appUrl>/device/login/validate}
 * with the one-time code that was mailed to the user.
 * <p>
 * Request (form fields, besides the device fields FrsipRequest adds): username, info
 * (md5(md5(pin)+"@examplevendor")), data (md5(pin+"@examplevendor")), qrcode, companion, healthcare
 * (0/1), and for the code check registrationId and otp.
 * <p>
 * Answer (JSON): {@code success}; on failure {@code message}; when a code is needed
 * {@code twofa: true}, {@code email}, {@code registrationId}, {@code expiryTime}; when signed in
 * {@code token} (the app token for later requests), {@code sipUsername}, {@code sipPassword},
 * {@code address} (the SIP domain, defaults to the server typed in), {@code messaging} (chat is on
 * for this account), {@code activechangepassword} (the account must change its password),
 * {@code numberingplan} (the account's numbering plan, its statuses, time slots and call forwards,
 * is served over HTTP), and optionally {@code fullname}, {@code version} (server version; 4.0 and
 * later serve push), {@code otpValid: false} for a wrong code.
 */
public final class ServerLogin {

    private ServerLogin() {
    }

    /** First login step: told the SIP account, an error, or that a one-time code was sent. */
    public interface TwoFactorListener {
        void onLoginError(String errorMsg);

        void onLoginSuccess(String sipUsername, String sipPassword, String addressResult);

        void onTwoFactorRequired(String username, String password, String address, boolean isQrCode,
                                 String email, String registrationId, Long expiryTime);
    }

    /** Code check: told the SIP account, an error, or that the code was wrong. */
    public interface OtpListener {
        void onLoginError(String errorMsg);

        void onLoginSuccess(String sipUsername, String sipPassword, String addressResult);

        void onOtpInvalid();
    }

    /**
     * Logs in on the given server only (no backup host is tried). The profile's server address is
     * set first, so the request goes to that server.
     */
    public static void loginWithoutFallback(final Context context, final String address, final String username,
                                            final String password, final boolean isQrCode, boolean isCompanion,
                                            boolean isHealthcare, final TwoFactorListener listener) {
        Map<String, String> params = credentialParams(username, password, isQrCode, isCompanion, isHealthcare);
        send(context, address, username, password, FrsipRequest.FrsipAction.Login, params, new Answer() {
            @Override
            public void onAnswer(JSONObject response) {
                if (response.optBoolean("twofa", false)) {
                    Long expiry = response.has("expiryTime") ? response.optLong("expiryTime") : null;
                    listener.onTwoFactorRequired(username, password, address, isQrCode,
                            response.optString("email", ""), response.optString("registrationId", ""), expiry);
                } else {
                    signedIn(context, address, username, password, response, listener::onLoginSuccess);
                }
            }

            @Override
            public void onError(String message) {
                listener.onLoginError(message);
            }
        });
    }

    public static void validateTwoFactorOtp(final Context context, final String address, final String username,
                                            final String password, boolean isQrCode, boolean isCompanion,
                                            boolean isHealthcare, String registrationId, String otp,
                                            final OtpListener listener) {
        Map<String, String> params = credentialParams(username, password, isQrCode, isCompanion, isHealthcare);
        params.put("registrationId", registrationId == null ? "" : registrationId);
        params.put("otp", otp);
        send(context, address, username, password, FrsipRequest.FrsipAction.ValidateTwoFaOtp, params, new Answer() {
            @Override
            public void onAnswer(JSONObject response) {
                signedIn(context, address, username, password, response, listener::onLoginSuccess);
            }

            @Override
            public void onError(String message) {
                listener.onLoginError(message);
            }

            @Override
            public void onRejected(JSONObject response, String message) {
                if (!response.optBoolean("otpValid", true)) {
                    listener.onOtpInvalid();
                } else {
                    listener.onLoginError(message);
                }
            }
        });
    }

    /**
     * Decrypts the text of a login QR code (base64 of AES/CBC/PKCS5, zero IV). The key is the
     * placeholder the app uses for its other AES messages; a real deployment puts its own there.
     */
    public static String decryptAes(String data) throws Exception {
        byte[] key = new byte[16];
        byte[] keyBytes = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
        System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, 16));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(Base64.decode(data.trim(), Base64.DEFAULT)), "UTF-8");
    }

    // ----- internals -----

    private interface Answer {
        void onAnswer(JSONObject response);

        void onError(String message);

        default void onRejected(JSONObject response, String message) {
            onError(message);
        }
    }

    private interface SignedIn {
        void onSignedIn(String sipUsername, String sipPassword, String address);
    }

    private static Map<String, String> credentialParams(String username, String password, boolean isQrCode,
                                                        boolean isCompanion, boolean isHealthcare) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("info", AppUtils.md5Hex(AppUtils.md5Hex(password) + "@examplevendor"));
        params.put("data", AppUtils.md5Hex(password + "@examplevendor"));
        params.put("qrcode", isQrCode ? "1" : "0");
        params.put("companion", isCompanion ? "1" : "0");
        params.put("healthcare", isHealthcare ? "1" : "0");
        return params;
    }

    private static void send(final Context context, String address, String username, String password,
                             FrsipRequest.FrsipAction action, Map<String, String> params, final Answer answer) {
        // The request goes to the server typed in: it becomes the profile's server address.
        Profile.setAddress(context, address);
        final NetworkManager manager = NetworkManager.getInstance(context);
        manager.addToRequestQueue(new FrsipRequest(manager, action, params, null,
                new FrsipRequest.FrsipResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        if (response.optBoolean("success", false)) {
                            answer.onAnswer(response);
                        } else {
                            answer.onRejected(response, response.optString("message",
                                    context.getString(R.string.failed_to_connect)));
                        }
                    }
                },
                new FrsipRequest.FrsipRequestErrorListener(manager, action, null) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        answer.onError(errorMessage(context, error));
                    }
                }));
    }

    private static void signedIn(Context context, String address, String username, String password,
                                 JSONObject response, SignedIn callback) {
        NetworkManager.getInstance(context).setToken(response.optString("token", ""));
        Profile.setCredentials(context, username, password, address);
        Profile.setLoginServer(context, address);
        Profile.setHost(context, address);
        Profile.setPort(context, address);
        if (response.has("fullname")) {
            Profile.setFullName(context, response.optString("fullname"));
        }
        if (response.has("version")) {
            AppUtils.saveLastLoginServerVersion(context, response.optString("version"));
            AppUtils.setFourPointZero(context, AppUtils.isVersionAtLeast(response.optString("version"), "4.0"));
        }
        AppUtils.setMessagingEnabled(context, response.optBoolean("messaging", false));
        AppUtils.setChangePasswordActive(context, response.optBoolean("activechangepassword", false));
        boolean numberingPlan = response.optBoolean("numberingplan", false);
        AppUtils.setHttpNumberingPlan(context, numberingPlan);
        AppUtils.setHttpNumberingPlanEnabled(context, numberingPlan);
        String sipAddress = response.optString("address", "");
        callback.onSignedIn(response.optString("sipUsername", username),
                response.optString("sipPassword", password),
                sipAddress.isEmpty() ? address : sipAddress);
    }

    private static String errorMessage(Context context, VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                if (body.has("message")) {
                    return body.getString("message");
                }
            } catch (Exception ignored) {
                // not a JSON answer: the generic text below
            }
        }
        if (error.networkResponse == null) {
            return context.getString(R.string.error_network_unreachable);
        }
        return context.getString(R.string.failed_to_connect);
    }
}
