package com.welsanor.settings.network.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.PickupNeighbour;

/**
 * Success callback for the pickup-neighbour request. It expects
 * {"success":true,"data":[{"name":...,"ext":...}]}.
 */
public final class PickupNeighbourSuccessHandler extends SettingsRequest.ActionResponseListener {
    private final PickupNeighbourFetcher.PickupNeighbourListener listener;

    public PickupNeighbourSuccessHandler(SettingsRequest.SettingsAction settingsAction,
                                         PickupNeighbourFetcher.PickupNeighbourListener listener) {
        super(settingsAction);
        this.listener = listener;
    }

    /**
     * Builds the sorted list of pickup neighbours from the {@code data} array of the response.
     *
     * @param response JSON response of the settings request.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);

            // when the server returns no errors
            if (response.getBoolean("success")) {
                // A missing "success" or "data" key throws.
                JSONArray array = response.getJSONArray("data");

                List<JSONObject> neighbourJSONs = new ArrayList<>();
                IntRange intializer = new IntRange(0, array.length() - 1);

                // map the list of extension string to list of  PickupNeighbour
                Iterator<Integer> iterator = intializer.iterator();
                while (iterator.hasNext()) {
                    JSONObject item = array.getJSONObject(((IntIterator) iterator).nextInt());
                    neighbourJSONs.add(item);
                }
                ArrayList<PickupNeighbour> neighbours = new ArrayList<>(neighbourJSONs.size());

                for (JSONObject entry : neighbourJSONs) {
                    // Every entry needs both "name" and "ext". A single missing key aborts the
                    // whole list through the rethrown exception.
                    String callerName = entry.getString("name");
                    String extension = entry.getString("ext");
                    // The PickupNeighbour constructor takes the extension first, then the name.
                    PickupNeighbour neighbour = new PickupNeighbour(extension, callerName);

                    neighbours.add(neighbour);
                }

                // sort the neighbours
                List<PickupNeighbour> sortedNeighbours = CollectionsKt.sortedWith(neighbours,
                        new NeighbourNameComparator());

                if (listener != null) {
                    listener.onNeighbours(sortedNeighbours);
                }
            } else if (listener != null) {
                listener.onFailure("success != true");
            }
        } catch (JSONException e) {
            // The JSONException leaves unwrapped, because the overridden signature cannot declare
            // it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
