/*
 * Queues a request that fetches the call-forward list and hands the forward target of one
 * extension to GetCallForwardCallback. The extension itself is not sent with the request. Instead
 * GetCallForwardSuccessListener keeps it and picks the matching entry out of the reply.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.NetworkManager;

public final class GetCallForwardApi {
    public static final GetCallForwardApi instance;
    
    static {
        instance = new GetCallForwardApi();
    }
    
    public final void getCallForward(final Context context, final String userExtension, final GetCallForwardCallback getCallForwardCallback) {
        final NetworkManager instance = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction getCallForward = SettingsRequest.SettingsAction.GetCallForward;
        final Map<String, String> m = new HashMap<>();
        m.put("start", "0");
        // Paging starts at offset 0 with a limit of 999999. The success listener searches only
        // this one reply, so an entry outside it would read as having no forward.
        m.put("limit", "999999");
        Objects.requireNonNull(instance);
        final SettingsRequest settingsRequest = new SettingsRequest(instance, getCallForward, m, null, new GetCallForwardSuccessListener(getCallForward, userExtension, getCallForwardCallback), new GetCallForwardErrorListener(context, instance, getCallForward, getCallForwardCallback));
        instance.addToRequestQueue(settingsRequest);
    }
    
    public interface GetCallForwardCallback
    {
        void onCallForwardReceived(final String callForward);
        
        void onError(final boolean isForbidden, final String message);
    }
}
