package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import unnamed.NetworkManager;
import kotlin.TuplesKt;
import unnamed.PickupNeighbour;

/**
 * Process the http request to retrieve neighbours in a pick up group.
 */
public final class PickupNeighbourFetcher {

    /**
     * Single shared instance; the fetcher keeps no fields.
     */
    public static final PickupNeighbourFetcher INSTANCE = new PickupNeighbourFetcher();

    public interface PickupNeighbourListener {
        /**
         * Triggered when neighbours in the pickup group are loaded.
         *
         * @param neighbours The pickup neighbours in the group.
         */
        void onNeighbours(List<PickupNeighbour> neighbours);

        /**
         * Triggered when error occurs during the method.
         *
         * @param error The string representation of error.
         */
        void onFailure(String error);
    }

    /**
     * Fetch pickup neighbours in the same group.
     *
     * @param context     Context to instantiate the network manager.
     * @param extension The extension number whose neighbours will be retrieved.
     * @param listener    A listener to get the result. Set to null to ignore.
     */
    public void fetchPickupNeighbours(Context context, String extension,
                                      final PickupNeighbourListener listener) {

        // Unlike the call-forward and schedule requests, this one sends data in the POST
        // parameters: the extension, under the key "extension".
        final NetworkManager networkManager = NetworkManager.getInstance(context);
        final SettingsRequest.SettingsAction settingsAction = SettingsRequest.SettingsAction.GetPickupNeighbour;

        Map<String, String> urlParams = kotlin.collections.MapsKt.emptyMap();
        Map<String, String> postParams = MapsKt.mapOf(TuplesKt.to("extension", extension));

        // A null listener is accepted, since both handlers check it before calling back.
        PickupNeighbourSuccessHandler responseListener = new PickupNeighbourSuccessHandler(settingsAction, listener);
        PickupNeighbourErrorHandler errorListener = new PickupNeighbourErrorHandler(context, networkManager,
                settingsAction, listener);

        SettingsRequest request = new SettingsRequest(networkManager, settingsAction, urlParams, postParams,
                responseListener, errorListener);
        networkManager.addToRequestQueue(request);
    }

}
