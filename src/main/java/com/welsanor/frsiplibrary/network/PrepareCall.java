/*
 * Asks the server to prepare a call, either to a single target user or to a group address. It
 * reports the SIP number and account values from the reply. The static prepareCall forwards to a
 * Companion instance, which queues the request with PrepareCallSuccessHandler and
 * PrepareCallErrorHandler as its listeners.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import java.util.Map;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class PrepareCall
{
    /**
     * A single shared Companion that the static prepareCall delegates to.
     */
    public static final Companion Companion = new Companion();

    public static void prepareCall(Context context, String username, String address, PrepareCallback callback) {
        Companion.prepareCall(context, username, address, callback);
    }

    public interface PrepareCallback
    {
        void onSuccess(String sipTelNo, String accountU, String accountS);

        void onError();
    }

    public static final class Companion
    {
        public Companion()
        {
        }

        public final void prepareCall(final Context context, String username, String address, final PrepareCallback callback)
        {
            final NetworkManager manager = NetworkManager.getInstance(context);
            FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.PrepareCall;
            // a target takes precedence over a group
            Map<String, String> params = MapsKt.mapOf(username != null ? TuplesKt.to("target", username) : TuplesKt.to("group", address));
            // The params map holds exactly one entry; for example a username of "u1" gives
            // {target=u1}, and a null username gives {group=<address>}.
            manager.addToRequestQueue(new FrsipRequest(manager, action, params, null, new PrepareCallSuccessHandler(action, callback), new PrepareCallErrorHandler(manager, action, callback)));
        }
    }
}
