/*
 * Volley request type for the server's REST API. Each FrsipAction is mapped by switch methods to
 * an HTTP verb, a URL path, a retry count and a log name, and the action constructor combines
 * these into the URL at construction time. GET parameters are appended to the query string, while
 * POST parameters are kept in the params field and sent later as a form body through getParams,
 * getBody and encodeParams, with device fields added for login, token and call actions. getHeaders
 * adds the session token to every action except login, token request and OTP validation. Responses
 * are parsed into a JSONObject, and FrsipRequestErrorListener clears the stored token when the
 * server answers 401.
 */
package com.welsanor.frsiplibrary.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import com.android.volley.toolbox.JsonRequest;
import androidx.core.content.ContextCompat;
import com.android.volley.toolbox.HttpHeaderParser;
import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import com.android.volley.DefaultRetryPolicy;
import java.net.HttpURLConnection;

public class FrsipRequest extends JsonRequest<JSONObject> {

	/**
	 * Taken from the session's context; getHeaders and getParams read it to get the user agent,
	 * device id and package info.
	 */
	public Context context;

	public FrsipAction action;

	public NetworkManager session;

	/**
	 * Non-null only for POST actions built through the action constructor; GET parameters are
	 * already in the URL.
	 */
	public Map<String, String> params;

	/**
	 * The switch methods below map each value; a new value that buildPath does not handle gets a
	 * URL ending in null.
	 */
	public enum FrsipAction {
		AppTokenRequest,
		AppTokenExpire,
		AppTokenRefresh,
		DeviceRegister,
		DeviceUnRegister,
		LogoutDevice,
		LogoutAllDevice,
		Login,
		Login_With_Gcm,
		ValidateTwoFaOtp,
		ChangePassword,
		ForgotPassword,
		SearchCorporateContact,
		GetPickupNeighbour,
		GetPickupPrefix,
		GetBmsAlarm,
		AcknowledgeBmsAlarm,
		PrepareCall,
		BlockListCreate,
		BlockListDelete,
		ChangeUserExtra,
		GetExtras,
		GetPermissions,
		GetBroadcastList,
		GetBlockList,
		GetVoiceMailCount,
		GetPresence,
		SetPresence,
		GetSpeedDial,
		GetGlobalSpeedDial,
		UpdateSpeedDial,
		SendNotification,
		GetAnnouncement,
		AcknowledgeAnnouncement,
	}

	/**
	 * Base class that only logs the response; a subclass that overrides onResponse loses this log
	 * unless it calls super.
	 */
	public static abstract class FrsipResponseListener implements Response.Listener<JSONObject> {

		public FrsipAction action;

		public FrsipResponseListener(FrsipAction action) {
			this.action = action;
		}

		public void onResponse(JSONObject response) {
			Logger2.log("Response(" + getActionName(action) + "): " + response.toString());
		}
	}

	public static class FrsipRequestErrorListener implements Response.ErrorListener {

		public NetworkManager session;

		public String actionName;

		public TokenExpiredListener listener;

		/**
		 * Resolves the log name from the action once, at construction time.
		 */
		public FrsipRequestErrorListener(NetworkManager session, FrsipAction action, TokenExpiredListener listener) {
			this.session = session;
			this.actionName = getActionName(action);
			this.listener = listener;
		}

		/**
		 * Takes a ready-made log name for callers that have no FrsipAction.
		 */
		public FrsipRequestErrorListener(NetworkManager session, String actionName, TokenExpiredListener listener) {
			this.session = session;
			this.actionName = actionName;
			this.listener = listener;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger2.log("Error(" + actionName + "): " + error.getMessage() + " " +
					error.toString() + " " +
					(error.networkResponse != null ? error.networkResponse.statusCode : "")
			);

			// Only when networkResponse.statusCode equals 401 is the token cleared and the listener told;
			// every other error is only logged.
			if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// The token is cleared before the listener is called, so a listener that reads the
				// session already finds no token.
				session.clearToken();

				Logger2.log("Invalid token.");
				if (null != listener) {
					listener.onTokenExpired();
				}
			}
		}

		public interface TokenExpiredListener {

			void onTokenExpired();
		}
	}

	/**
	 * Raw form in which the caller gives the method, the full URL and the body. The action is
	 * fixed to DeviceRegister, so getHeaders sends the token, getParams adds nothing and params
	 * stays null. getBody therefore returns requestBody unchanged.
	 */
	public FrsipRequest(NetworkManager session, int method, String url, String requestBody,
						Response.Listener<JSONObject> listener,
						Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);

		// Volley adds timeout times multiplier to the timeout before each retry, so a multiplier
		// of 1.0 doubles it: 15 s, then 30 s, 60 s and 120 s across the 3 retries.
		setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0f));
		setShouldCache(false);

		this.context = session.getContext();
		this.session = session;
		this.action = FrsipAction.DeviceRegister;
	}

	public FrsipRequest(NetworkManager session, FrsipAction action, Map<String, String> params,
						Map<String, String> additionParams, Response.Listener<JSONObject> responseListener,
						Response.ErrorListener errorListener) {
		// Only this call passes true, so the request banner is logged once for each request built;
		// the body is null because POST data goes through getParams.
		super(
				getHttpMethod(action, true),
				buildUrl(session.getContext(), action, params, additionParams),
				null,
				responseListener,
				errorListener
		);

		// Login, logout, unregister and token-expire requests get 0 retries, so each of them is
		// attempted exactly once.
		setRetryPolicy(new DefaultRetryPolicy(15000, getRetryCount(action), 1.0f));
		setShouldCache(false);

		// 1 is POST: its parameters go into the request body
		if (getHttpMethod(action, false) == Method.POST) {
			this.params = params;
		}
		this.context = session.getContext();
		this.session = session;
		this.action = action;
	}

	/**
	 * The host comes from the stored profile address, and every path from buildPath is appended
	 * after index.php/.
	 */
	public static String getBaseUrl(Context context) {
		return  "https://" + NetworkManager.getProfileAddress(context) + "/RESTful/index.php/";
	}

	public final int getRetryCount(FrsipAction action) {
		int ret = 3;

		switch (action) {
			case Login:
			case Login_With_Gcm:
			case LogoutDevice:
			case DeviceUnRegister:
			case AppTokenExpire:
				ret = 0;
				break;
			default:
				break;
		}

		return ret;
	}

	// Returns 1 for POST and 0 for GET
	public static int getHttpMethod(FrsipAction action, boolean isLogEnable) {
		int ret = Method.GET;

		switch (action) {
			case AppTokenRequest:
			case AppTokenExpire:
			case AppTokenRefresh:
			case DeviceRegister:
			case DeviceUnRegister:
			case LogoutDevice:
			case LogoutAllDevice:
			case Login:
			case Login_With_Gcm:
			case ValidateTwoFaOtp:
			case ChangePassword:
			case ForgotPassword:
			case AcknowledgeBmsAlarm:
			case PrepareCall:
			case SetPresence:
			case BlockListCreate:
			case BlockListDelete:
			case ChangeUserExtra:
			case UpdateSpeedDial:
			case SendNotification:
			case AcknowledgeAnnouncement:
				ret = Method.POST;
				break;
			default:
				break;
		}

		if (isLogEnable) {
			Logger2.log("********** Request: " + getActionName(action) + " " +
					((ret == Method.POST) ? "(POST)" : "(GET)") + " **********");
		}

		return ret;
	}

	/**
	 * Used only in log lines. UpdateSpeedDial and SendNotification have no case here and log as
	 * n/a.
	 */
	public static String getActionName(FrsipAction action) {
		String ret = "n/a";

		switch (action) {
			case AppTokenRequest:
				ret = "App Token Request";
				break;
			case AppTokenRefresh:
				ret = "App Token Refresh";
				break;
			case AppTokenExpire:
				ret = "AppTokenExpire";
				break;
			case DeviceRegister:
				ret = "DeviceRegister";
				break;
			case DeviceUnRegister:
				ret = "DeviceUnRegister";
				break;
			case LogoutDevice:
				ret = "LogoutDevice";
				break;
			case LogoutAllDevice:
				ret = "LogoutAllDevice";
				break;
			case Login:
				ret = "Login";
				break;
			case Login_With_Gcm:
				ret = "Login with registration ID";
				break;
			case ValidateTwoFaOtp:
				ret = "2FA OTP Validation";
				break;
			case ChangePassword:
				ret = "ChangePassword";
				break;
			case ForgotPassword:
				ret = "ForgotPassword";
				break;
			case SearchCorporateContact:
				ret = "SearchCorporateContact";
				break;
			case GetPickupNeighbour:
				ret = "GetPickupNeighbour";
				break;
			case GetPickupPrefix:
				ret = "GetPickupPrefix";
				break;
			case GetBmsAlarm:
				ret = "GetBmsAlarm";
				break;
			case AcknowledgeBmsAlarm:
				ret = "AcknowledgeBmsAlarm";
				break;
			case PrepareCall:
				ret = "PrepareCall";
				break;
			case BlockListCreate:
				ret = "BlockListCreate";
				break;
			case BlockListDelete:
				ret = "BlockListDelete";
				break;
			case ChangeUserExtra:
				ret = "ChangeUserExtra";
				break;
			case GetExtras:
				ret = "GetExtras";
				break;
			case GetPermissions:
				ret = "GetPermissions";
				break;
			case GetBroadcastList:
				ret = "GetBroadcastList";
				break;
			case GetBlockList:
				ret = "GetBlockList";
				break;
			case GetVoiceMailCount:
				ret = "GetVoiceMailCount";
				break;
			case GetPresence:
				ret = "GetPresence";
				break;
			case SetPresence:
				ret = "SetPresence";
				break;
			case GetSpeedDial:
				ret = "GetSpeedDial";
				break;
			case GetGlobalSpeedDial:
				ret = "GetGlobalSpeedDial";
				break;
			case GetAnnouncement:
				ret = "GetAnnouncement";
				break;
			case AcknowledgeAnnouncement:
				ret = "AcknowledgeAnnouncement";
				break;
			default:
				break;
		}

		return ret;
	}

	public static String buildUrl(Context context, FrsipAction action, Map<String, String> params,
			Map<String, String> additionParams) {
		// ForgotPassword has an empty path, so its URL is the base URL itself.
		String ret = getBaseUrl(context) + buildPath(context, action, params, additionParams);

		Logger2.log("Url: " + ret);
		return ret;
	}

	public static String buildPath(Context context, FrsipAction action, Map<String, String> params, Map<String, String> additionParams) {
		String ret = null;
		String appUrl = context.getString(R.string.appUrl);

		switch (action) {
			case AppTokenRequest:
				ret = "post/" + appUrl + "/token/request";
				break;
			case AppTokenExpire:
				ret = "post/" + appUrl + "/token/expire";
				break;
			case AppTokenRefresh:
				ret = "post/" + appUrl + "/token/refresh";
				break;
			case DeviceRegister:
				ret = "post/" + appUrl + "/device/register";
				break;
			case DeviceUnRegister:
				ret = "post/" + appUrl + "/device/unregister";
				break;
			case LogoutDevice:
				ret = "post/" + appUrl + "/device/logout";
				break;
			case LogoutAllDevice:
				ret = "post/" + appUrl + "/device/logoutall";
				break;
			case Login:
			case Login_With_Gcm:
				ret = "post/" + appUrl + "/device/login";
				break;
			case ValidateTwoFaOtp:
				ret = "post/" + appUrl + "/device/login/validate";
				break;
			case ChangePassword:
				ret = "v1/put/personal/password";
				break;
			case ForgotPassword:
				ret = "";
				break;
			case SearchCorporateContact:
				ret = "get/phonebook/corporatephonebook/view/list";
				break;
			case GetPickupNeighbour:
				// This and the other paths that read additionParams (user, username or extension)
				// throw NullPointerException when that map is null, append the text null when the
				// key is missing, and insert the value without URL encoding.
				ret = "get/user/callpickupgroup/pickupneighbours/" +	additionParams.get("extension");
				break;
			case GetPickupPrefix:
				ret = "get/user/callpickupgroup/pickupprefix";
				break;
			case GetBmsAlarm:
				ret = "get/bms/alarm/view/list/user/" + additionParams.get("user");
				break;
			case AcknowledgeBmsAlarm:
				ret = "post/bms/alarm/acknowledge";
				break;
			case PrepareCall:
				ret = "post/" + appUrl + "/call";
				break;
			case BlockListCreate:
				ret = "post/" + appUrl + "/blocklist";
				break;
			case BlockListDelete:
				ret = "delete/" + appUrl + "/blocklist";
				break;
			case ChangeUserExtra:
				ret = "put/" + appUrl + "/extra/";
				break;
			case GetExtras:
				ret = "get/" + appUrl + "/extra/view/list";
				break;
			case GetPermissions:
				ret = "get/" + appUrl + "/permission/" + additionParams.get("user");
				break;
			case GetBroadcastList:
				ret = "get/" + appUrl + "/broadcastlist/view/list";
				break;
			case GetBlockList:
				ret = "get/" + appUrl + "/blocklist/view/list";
				break;
			case GetVoiceMailCount:
				ret = "get/" + appUrl + "/mwi";
				break;
			case GetPresence:
				ret = "get/healthcare/presence/" + additionParams.get("username");
				break;
			case SetPresence:
				ret = "put/healthcare/presence";
				break;
			case GetSpeedDial:
				ret = "get/phonebook/speeddial/" + additionParams.get("username");
				break;
			case UpdateSpeedDial:
				ret = "put/phonebook/speeddial/" + additionParams.get("username");
				break;
			case SendNotification:
				ret = "v1/post/" + appUrl + "/notification/send";
				break;
			case GetGlobalSpeedDial:
				String lastServerVersion = AppUtils.getLastLoginServerVersion(context);
				// Servers at 5.4 or later get the plain path, and older ones get group=0. Because
				// that path already contains a question mark, the loop below joins with &: params
				// {a=1} give global?group=0&a=1.
				if (AppUtils.isVersionAtLeast(lastServerVersion, "5.4")) {
					ret = "get/phonebook/speeddial/global";
				} else {
					ret = "get/phonebook/speeddial/global?group=0";
				}
				break;
			case GetAnnouncement:
				ret = "get/announcement/event/view/list/user/" + additionParams.get("user");
				break;
			case AcknowledgeAnnouncement:
				ret = "post/announcement/event/acknowledge";
				break;
			default:
				break;
		}

		// GET requests carry their parameters in the query string
		if (getHttpMethod(action, false) == Method.GET && params != null) {
			boolean isFirst = true;
			// The first pair takes ? or & and later pairs take &, in the map's iteration order.
			// Keys are not encoded: path pickupprefix with {x="a b"} becomes pickupprefix?x=a+b.
			for (Map.Entry<String, String> item: params.entrySet()) {
				if (isFirst) {
					ret = ret + (ret.contains("?") ? "&" : "?");
					isFirst = false;
				} else {
					ret = ret + "&";
				}

				ret = ret + item.getKey() + "=" + encodeQueryValue(item.getValue());
			}
		}

		return ret;
	}

	/**
	 * String.valueOf turns a null value into the text null. UTF-8 is always available, so the
	 * catch branch only hands back the raw value.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/x-www-form-urlencoded");
		Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");

		String userAgent = NetworkManager.getUserAgent(context);
		headers.put("User-Agent", userAgent);
		Logger2.log("User-Agent: " + userAgent);

		// Whole seconds since the epoch, so 12,345,678 ms gives the header value 12345.
		String clientTimestamp = "" + (AppUtils.getCurrentTimeMillis() / 1000);
		headers.put("X-Client-Timestamp", clientTimestamp);
		Logger2.log("Header: X-Client-Timestamp = " + clientTimestamp);

		if (action == FrsipAction.Login || action == FrsipAction.Login_With_Gcm
				|| action == FrsipAction.AppTokenRequest
				|| action == FrsipAction.ValidateTwoFaOtp) {
			Logger2.log("Header: X-frSIP-Mobile = n/a");
		} else {
			// The log line masks the token; the header itself carries the value from the session.
			String token = session.getToken();

			headers.put("X-frSIP-App-Token", token);
			Logger2.log("Header: X-frSIP-Mobile = ***");
		}

		return headers;
	}

	@Override
	public Map<String, String> getParams() {
		// The caller's map is copied, so adding device fields never changes it; a caller key such
		// as uuid is overwritten by the value put below.
		Map<String, String> ret = new HashMap();

		if (params != null) {
			for (String key: params.keySet()) {
				ret.put(key, params.get(key));
			}
		}

		if (action == FrsipAction.Login || action == FrsipAction.Login_With_Gcm
				|| action == FrsipAction.ValidateTwoFaOtp) {
			// Login and OTP validation also send the model, app version, package name, OS release
			// and a device name.
			ret.put("uuid", AppUtils.getPackageDeviceId(context));

			String model = android.os.Build.MODEL;
			String packageName;
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packageName = pInfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				packageName = "";
			}

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			ret.put("model", model);
			ret.put("version", pInfo.versionName);
			ret.put("bundleId", packageName);
			ret.put("osVersion", android.os.Build.VERSION.RELEASE + "");
			String deviceName = null;
			// The Bluetooth name is read only when an adapter exists and BLUETOOTH_CONNECT is
			// granted; otherwise deviceName falls back to the model.
			if (bluetoothAdapter != null && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
				deviceName = bluetoothAdapter.getName();
			}
			ret.put("deviceName", deviceName == null ? ret.get("model") : deviceName);
			ret.put("device", "Android");
		} else if (action == FrsipAction.AppTokenRequest) {
			ret.put("uuid", AppUtils.getPackageDeviceId(context));
		} else if (action == FrsipAction.AppTokenExpire || action == FrsipAction.AppTokenRefresh) {
			ret.put("uuid", AppUtils.getPackageDeviceId(context));
		} else if (action == FrsipAction.PrepareCall) {
			ret.put("uuid", AppUtils.getPackageDeviceId(context));
			ret.put("device", "Android");
		}

		return  ret;
	}

	/**
	 * Every pair is followed by &, so {a=1, b=2} becomes a=1&b=2& in HashMap order. An unsupported
	 * encoding makes this return null.
	 */
	public final byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
				encodedParams.append('&');
			}
			return encodedParams.toString().getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] getBody() {
		// For the action constructor this holds the caller's POST fields plus any device fields,
		// so AppTokenRequest with no caller params still sends uuid.
		Map<String, String> params = getParams();

		// An empty parameter map sends the raw request body, if any.
		if (params != null && params.size() > 0) {
			return encodeParams(params, getParamsEncoding());
		}
		return super.getBody();
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response Content-Type header. A body that is not a JSON
			// object, such as an array, becomes a ParseError and goes to the error listener.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
