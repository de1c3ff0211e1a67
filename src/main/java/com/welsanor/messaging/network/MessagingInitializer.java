/*
 * Sends the messaging Initialize request to the server and reports the result through an
 * InitCallback. connectAndInitialize first obtains an app token and only on success calls
 * initialize, which goes straight to initializeMessaging. That method records the signed-in server
 * as the local host, registers the running-time store, builds the request parameters and enqueues
 * the request, then starts Messaging without waiting for the reply. The callback is invoked
 * without a null check, so callers must supply one.
 */
package com.welsanor.messaging.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.AppTokenRequester;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.NetworkManager;
import unnamed.PermissionChecker;
import unnamed.StoreRegistry;

/**
 * Class that sends the messaging initialize request. Initialization will be done in the messaging server
 * when this request happens
 */

public class MessagingInitializer {

    public static void initialize(final Context context, final String username,
                                  final String password, final String address,
                                  final InitCallback callback) {

        initializeMessaging(context, username, password, address, callback);
    }

    public static void connectAndInitialize(final Context context, final String username,
                                    final String password, final String address, final InitCallback callback) {

        // request the app token
        AppTokenRequester.requestAppToken(context, username, password, address, new AppTokenRequester.TokenCallback() {
            @Override
            public void onSuccess() {
                initialize(context, username, password, address, callback);
            }

            @Override
            public void onError(String errorMessage) {
                // A token failure drops the error message and reports onError with null, the same
                // signal a refused initialize gives.
                callback.onError(null);
            }
        });

    }

    public static void initializeMessaging(final Context context, final String username,
                                           final String password, final String address,
                                           final MessagingInitializer.InitCallback callback) {

        NetworkManager networkManager = NetworkManager.getInstance(context);
        // The address is the server signed in to, whose domain the XMPP account is on.
        DomainManager.Companion.setLocalHost(context, address);

        Map<String, String> postBodyData = new HashMap<>();
        postBodyData.put("username", username);

        Map<String, String> getParams = new HashMap<>();
        // Query parameters always ask for linked servers and remote groups; contact is added below
        // only on a first run.
        getParams.put("linkedservers", "1");
        getParams.put("remotegroups", "1");

        StoreRegistry.register(context, new Messaging.RunningTimeStore(Profile.getUserAddress(context)));

        // Counts as a first run only when no running time was saved and the local repository holds
        // no messages: a null running time with a count of 0 gives false, while a saved time or a
        // count of 5 gives true.
        boolean hasCalledForMissedMessages =
                Messaging.loadRunningTime(context) != null
                        || MessageRepository.getInstance(context).getMessageCount() != 0;


        // On a first run against a server that supports the new message status, contact=1 asks
        // Initialize to return messages as well.
        if (!hasCalledForMissedMessages && PermissionChecker.isNewMessageStatusSupported(context)) {

            Logger2.log("Server supports new message status. Will fetch messages in Initialize");

            getParams.put("contact", "1");
        }

        MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.Initialize;
        networkManager.addToRequestQueue(new MessagingRequest(networkManager, action, getParams, postBodyData, new MessagingRequest.MessagingResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                Logger2.tag("Init").log(response.toString());
                try {
                    // getBoolean throws JSONException when success is missing or not a boolean,
                    // which lands in the catch and reports an error just like an explicit false.
                    if (response.getBoolean("success")) {
                        callback.onSuccess2(response);
                    } else {
                        // at this point, the init success is false
                        callback.onError(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(null);
                }
            }
        }, new MessagingRequest.MessagingErrorListener(context, networkManager, action) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // Transport and HTTP failures pass the VolleyError on, unlike the other error
                // paths, which pass null.
                callback.onError(error);
            }
        }));

        // messaging must start here as well if it hasn't started.
        Messaging.getInstance().start(networkManager);
    }

    public interface InitCallback {
        void onSuccess2(JSONObject result);
        void onError(VolleyError errors);
    }
}
