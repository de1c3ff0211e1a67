/*
 * Sends a block-list create or delete request for one BlockItem through the shared NetworkManager
 * queue, and changes the local MessageInfoPrefs copy only after the server reports success. Both
 * public methods pass through send, which builds the request parameters from the item and takes
 * the local store step as a Runnable. A response counts as success only when its JSON holds a true
 * "success" value. A missing, false or null response, or a Volley error, reports onFailure and
 * leaves local data untouched. The callback may be null, and then the outcome is dropped silently.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.messaging.model.BlockItem;
import com.welsanor.messaging.model.MessageInfoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BlockListActions {
    /**
     * Single shared entry point; callers reach the block-list operations through this field.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Receives the outcome of one send; neither method is called when the caller passes a null
     * callback.
     */
    public interface BlockCallback {
        void onFailure();

        void onSuccess();
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The local entry is removed only after the server confirms the delete, so a failed
         * request leaves the stored list as it was.
         */
        public final void removeBlockItem(Context context, BlockItem blockItem, BlockCallback callback) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(blockItem, "blockItem");
            send(context, FrsipRequest.FrsipAction.BlockListDelete, blockItem, callback,
                    () -> MessageInfoPrefs.removeBlockItem(context, blockItem));
        }

        /**
         * Asks the server to create the block entry; the item is stored locally only after a
         * reported success.
         */
        public final void addBlockItem(Context context, BlockItem blockItem, BlockCallback callback) {
            send(context, FrsipRequest.FrsipAction.BlockListCreate, blockItem, callback,
                    () -> MessageInfoPrefs.addOrUpdateBlockItem(context, blockItem));
        }

        /** Sends the block entry with the given action; store runs only after a reported success. */
        private void send(Context context, FrsipRequest.FrsipAction action, BlockItem blockItem,
                          BlockCallback callback, Runnable store) {
            NetworkManager networkManager = NetworkManager.getInstance(context);
            // Five fixed keys go with both actions; "type" is the enum constant name lower-cased
            // with the default locale.
            Map params = kotlin.collections.MapsKt.mapOf(
                    kotlin.TuplesKt.to("from", blockItem.fromBareJid),
                    kotlin.TuplesKt.to("to", blockItem.toBareJid),
                    kotlin.TuplesKt.to("type", blockItem.blockType.name().toLowerCase()),
                    kotlin.TuplesKt.to("auto_reply_im", blockItem.autoReplyMessage),
                    kotlin.TuplesKt.to("remarks", blockItem.remarksString)
            );

            networkManager.addToRequestQueue(new FrsipRequest(networkManager, action, params, null, new FrsipRequest.FrsipResponseListener(action) {
                @Override
                public void onResponse(JSONObject json) {
                    try {
                        // The base listener sees every response first, including unsuccessful
                        // ones.
                        super.onResponse(json);
                        // A null body, an absent key or a false value all take the failure path,
                        // so store never runs for them.
                        if (json == null || !json.has("success") || !json.getBoolean("success")) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            return;
                        }
                        // Local storage is updated before onSuccess fires, so the callback already
                        // sees the changed block list.
                        store.run();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (JSONException e) {
                        // getBoolean throws when "success" is not a boolean; that exception is
                        // rethrown unchecked and no callback method runs.
                        throw sneakyThrow(e);
                    }
                }
            }, new FrsipRequest.FrsipRequestErrorListener(networkManager, action, null) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The base error listener runs before the caller is told of the failure.
                    super.onErrorResponse(error);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }));
        }

        /**
         * The companion field passes null for the marker; this only delegates to the no-argument
         * constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
