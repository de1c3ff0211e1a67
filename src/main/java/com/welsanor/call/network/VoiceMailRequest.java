/*
 * Builds Volley-based requests for voicemail and greeting endpoints from a `VoiceMailAction` and
 * two parameter maps. `Helpers` maps each action to a path and an HTTP method and joins the path
 * to the account's base URL. For GET actions the body parameters are encoded into the query
 * string. For POST they are kept in `params` and handed over through `getParams`.
 */
package com.welsanor.call.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.NetworkManager;

public final class VoiceMailRequest extends FrsipRequest {

    /**
     * Each action picks both a path in `buildPath` and a method in `getHttpMethod`.
     */
    public enum VoiceMailAction {
        GetVoiceMails,
        DownloadVoiceMail,
        DeleteVoiceMail,
        ReadVoiceMail,

        GetGreetings,
        UploadGreetings,
        DownloadGreetings,
        DeleteGreetings
    }

    public final VoiceMailAction voiceMailAction;

    /**
     * Static so the constructor can use it in the arguments to `super`, where no instance members
     * can be reached yet.
     */
    public static final Helpers helper = new Helpers();

    public VoiceMailRequest(NetworkManager queue, VoiceMailAction voiceMailAction, Map<String, String> bodyParams, Map<String, String> urlParams, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Only this call to `getHttpMethod` logs the request line; the check below passes false so
        // nothing is logged twice.
        super(queue, helper.getHttpMethod(voiceMailAction, true), helper.buildUrl(queue.getContext(), voiceMailAction, bodyParams, urlParams), null, listener, errorListener);

        // Body parameters are attached only for POST. For GET, buildPath has already put
        // them into the query string.
        if (helper.getHttpMethod(voiceMailAction, false) == Method.POST) {
            this.params = bodyParams;
        }
        this.voiceMailAction = voiceMailAction;
    }

    public static final class Helpers {

        public Helpers() {
        }

        /**
         * Path keys are read from `urlParams`: "username", "voicemailId" and "greetingType". A
         * missing key is appended as the text "null" by `StringBuilder`. The result has no leading
         * slash and is added after the base URL in `buildUrl`.
         */
        public final String buildPath(Context context, VoiceMailAction voiceMailAction, Map<String, String> params, Map<String, String> urlParams) {
            String url = "";
            boolean isGet = true;
            switch (voiceMailAction) {
                case GetVoiceMails:
                    StringBuilder sb = new StringBuilder();
                    sb.append("v1/get/user/mailbox/");
                    sb.append(urlParams.get("username"));
                    sb.append("/message/view/list");
                    url = sb.toString();
                    break;
                case DownloadVoiceMail:
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("v1/get/user/mailbox/");
                    sb2.append(urlParams.get("username"));
                    sb2.append("/message/");
                    sb2.append(urlParams.get("voicemailId"));
                    sb2.append("/download");
                    url = sb2.toString();
                    break;
                case DeleteVoiceMail:
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("v1/delete/user/mailbox/message/");
                    sb3.append(urlParams.get("voicemailId"));
                    url = sb3.toString();
                    break;
                case ReadVoiceMail:
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("v1/put/user/mailbox/");
                    sb4.append(urlParams.get("username"));
                    sb4.append("/message/");
                    sb4.append(urlParams.get("voicemailId"));
                    url = sb4.toString();
                    break;
                case DeleteGreetings:
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append("v1/delete/user/mailboxgreeting/");
                    sb5.append(urlParams.get("username"));
                    sb5.append("/");
                    sb5.append(urlParams.get("greetingType"));
                    url = sb5.toString();
                    break;
                case UploadGreetings:
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("v1/post/user/mailboxgreeting/");
                    sb6.append(urlParams.get("username"));
                    url = sb6.toString();
                    break;
                case DownloadGreetings:
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append("v1/get/user/mailboxgreeting/");
                    sb7.append(urlParams.get("username"));
                    sb7.append("/");
                    sb7.append(urlParams.get("greetingType"));
                    sb7.append("/download");
                    url = sb7.toString();
                    break;
                case GetGreetings:
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append("v1/get/user/mailboxgreeting/");
                    sb8.append(urlParams.get("username"));
                    url = sb8.toString();
                    break;
            }
            // `isGet` is true only for GET actions and then serves as a first-entry flag for the
            // query loop.
            if (getHttpMethod(voiceMailAction, false) != Method.GET) {
                isGet = false;
            }
            // The first entry adds '?' and the rest add '&', with keys and values percent-encoded
            // by `Uri.encode`. Example: `GetVoiceMails` with username "amy" and params {page=2}
            // gives "v1/get/user/mailbox/amy/message/view/list?page=2". The order of entries
            // follows the map's iteration order.
            if (isGet && params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (isGet) {
                        url = url + "?";
                        isGet = false;
                    } else {
                        url = url + "&";
                    }
                    url = url + Uri.encode(key) + "=" + Uri.encode(value);
                }
            }
            return url;
        }

        /**
         * Fetch and download actions use GET; the rest use POST. When `log` is true it writes a
         * line such as "********* Request: GetVoiceMails (GET) *********".
         */
        public final int getHttpMethod(VoiceMailAction voiceMailAction, boolean log) {
            int method = Method.POST;
            switch (voiceMailAction) {
                case GetVoiceMails:
                    method = Method.GET;
                    break;
                case DownloadVoiceMail:
                    method = Method.GET;
                    break;
                case DeleteVoiceMail:
                    method = Method.POST;
                    break;
                case ReadVoiceMail:
                    method = Method.POST;
                    break;
                case GetGreetings:
                    method = Method.GET;
                    break;
                case UploadGreetings:
                    method = Method.POST;
                    break;
                case DownloadGreetings:
                    method = Method.GET;
                    break;
                case DeleteGreetings:
                    method = Method.POST;
                    break;
            }
            if (log) {
                StringBuilder sb = new StringBuilder();
                sb.append("********* Request: ");
                sb.append(getActionName(voiceMailAction));
                sb.append(' ');
                sb.append(method == Method.POST ? "(POST)" : "(GET)");
                sb.append(" *********");
                Logger2.log(sb.toString());
            }
            return method;
        }

        /**
         * Only the four voicemail actions have names here; the greeting actions log as "n/a".
         */
        public final String getActionName(VoiceMailAction voiceMailAction) {
            switch (voiceMailAction) {
                case GetVoiceMails:
                    return "GetVoiceMails";
                case DownloadVoiceMail:
                    return "DownloadVoiceMail";
                case DeleteVoiceMail:
                    return "DeleteVoiceMail";
                case ReadVoiceMail:
                    return "ReadVoiceMail";
                default:
                    return "n/a";
            }
        }

        /**
         * Joins `FrsipRequest.getBaseUrl` with `buildPath` and logs the full URL before returning
         * it.
         */
        public final String buildUrl(Context context, VoiceMailAction voiceMailAction, Map<String, String> params, Map<String, String> urlParams) {
            StringBuilder baseUrl2 = new StringBuilder();
            baseUrl2.append(FrsipRequest.getBaseUrl(context));
            baseUrl2.append(buildPath(context, voiceMailAction, params, urlParams));
            String url = baseUrl2.toString();
            Logger2.log("Url: " + url);
            return url;
        }
    }

    /**
     * Returns a fresh copy of params. When params was never set (GET actions), the map is
     * empty.
     */
    @Override
    public Map<String, String> getParams() {
        // Builds a new map on every call, so changes the caller makes to it do not reach `params`.
        Map map = new HashMap();
        if (this.params != null) {
            for (String it : this.params.keySet()) {
                map.put(it, this.params.get(it));
            }
        }
        return map;
    }
}
