package com.welsanor.meetMe.network;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;

public final class ConferencePasswordManager {

    /**
     * The single shared instance; calls keep no state between them.
     */
    public static final ConferencePasswordManager INSTANCE = new ConferencePasswordManager();

    // ============================================================================================
    // Password Changes
    // ============================================================================================

    /**
     * Change the user and admin passwords of the specified conference room.
     *
     * @param context used to retrieve the instance of {@link NetworkManager}
     * @param conferenceNumber the number of the room whose passwords are changed.
     */
    public void changePassword(
            @NonNull Context context,
            @NonNull String conferenceNumber,
            @NonNull String userPassword,
            @NonNull String userPasswordConfirm,
            @NonNull String adminPassword,
            @NonNull String adminPasswordConfirm,
            PasswordChangeCallback callback){

        // Get network manager
        NetworkManager mNetworkManager = NetworkManager.getInstance(context);

        // Build up the request with the provided information.
        ConferenceRequest.ConferenceAction mConferenceAction = ConferenceRequest.ConferenceAction.ChangePassword;
        // Form fields pin, pin_verify, adminpin and adminpin_verify; the confirm values are sent
        // as given and are not compared here. ChangePassword is POST, so they go in the request
        // body, not the URL.
        Map<String, String> mParams = kotlin.collections.MapsKt.mapOf(
            TuplesKt.to("pin", userPassword),
            TuplesKt.to("pin_verify", userPasswordConfirm),
            TuplesKt.to("adminpin", adminPassword),
            TuplesKt.to("adminpin_verify", adminPasswordConfirm)
        );
        // conferenceNumber fills the room segment, giving
        // "put/conference/conference/room/{number}/password".
        Map<String, String> mPathParams = MapsKt.mapOf(TuplesKt.to("conferenceNumber", conferenceNumber));

        // Send the request out.
        mNetworkManager.addToRequestQueue(new ConferenceRequest(
                mNetworkManager,
                mConferenceAction,
                mParams,
                mPathParams,
                new PasswordChangeListener(mConferenceAction, callback),
                new PasswordChangeErrorRequest(context, mNetworkManager, mConferenceAction, callback)));
    }

    // ============================================================================================
    // Interfaces
    // ============================================================================================

    public interface PasswordChangeCallback{

    }
}
