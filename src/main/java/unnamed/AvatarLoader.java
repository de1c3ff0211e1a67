package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.network.MessagingRequest.MessagingAction;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Loads user/group avatars through Picasso.
 *
 * <p>When a cached avatar file exists, its {@code md5} is added to the avatar URL.</p>
 *
 * <p>Cache flow:</p>
 * <ol>
 *   <li>Load with {@link NetworkPolicy#OFFLINE} if a cached file exists.</li>
 *   <li>If not cached, load with {@link MemoryPolicy#NO_CACHE} +
 *       {@link NetworkPolicy#NO_CACHE} to force a fresh fetch from the server.</li>
 * </ol>
 *
 * <p>Callers pass the placeholder resource id through
 * {@link #loadAvatar(Context, ImageView, String, int, boolean)}.</p>
 */
public class AvatarLoader {

    public static final String TAG = AvatarLoader.class.getSimpleName();
    
    public static final int DEFAULT_AVATAR_RES = R.drawable.messaging_icon_05;


    public static void loadAvatar(Context context, ImageView imageView, String identifier, int placeholderResId, boolean isGroup) {
        loadAvatarWithCallback(context, imageView, identifier, placeholderResId, isGroup, null);
    }

    /**
     * Load an avatar at a specific pixel size (instead of the default 200px).
     */
    public static void loadAvatarSized(Context context, ImageView imageView, String identifier, int placeholderResId, boolean isGroup, int sizePx) {
        loadAvatarInto(context, imageView, identifier, placeholderResId, isGroup, sizePx, null);
    }

    /**
     * Load an avatar at the default size of 200px.
     *
     * @param listener optional Picasso callback, may be null
     */
    public static void loadAvatarWithCallback(Context context, ImageView imageView, String identifier, int placeholderResId, boolean isGroup, Callback listener) {
        loadAvatarInto(context, imageView, identifier, placeholderResId, isGroup, 200, listener);
    }

    public static void loadAvatarInto(Context context, ImageView imageView, String identifier, int placeholderResId, boolean isGroup, int maxWidth, Callback listener) {
        String url = buildAvatarUrl(context, identifier, maxWidth, isGroup);

        // Check if we have a file in our managed cache
        File cachedFile = getCachedAvatarFile(context, url);

        com.squareup.picasso.RequestCreator request = Picasso.with(context)
                .load(url)
                .placeholder(placeholderResId);

        if (cachedFile != null) {
            // A cached file exists, so load without going to the network.
            request.networkPolicy(NetworkPolicy.OFFLINE).into(imageView, listener);
        } else {
            // Not in managed cache, fetch fresh.
            request.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(imageView, listener);
        }
    }

    /**
     * Convenience overload with default placeholder for user avatars.
     */
    public static void loadDefaultAvatar(Context context, ImageView imageView,
                                         String identifier, boolean isGroup) {
        loadAvatar(context, imageView, identifier, DEFAULT_AVATAR_RES, isGroup);
    }

    /**
     * Callback interface for avatar loading completion.
     */
    public interface AvatarCallback {
        void onComplete();
    }

    /**
     * Returns the cached avatar file for the given URL, or null if there is none.
     */
    public static java.io.File getCachedAvatarFile(Context context, String url) {
        File avatarDir = AvatarFileStore.getAvatarDir(context);
        String urlHash = AvatarFileStore.getAvatarKey(context, url);
        File file = new File(avatarDir, String.format("%s.png", urlHash));
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Build the avatar URL of a user or group, adding the stored md5 when a cached file exists.
     */
    public static String buildAvatarUrl(Context context, String identifier, int maxWidth, boolean isGroup) {
        String avatarUrl;

        if (isGroup) {
            MessagingRequest.getHttpMethod(MessagingAction.GroupAvatarRequest, false);
            HashMap<String, String> requestBodyValues = new HashMap<>();
            requestBodyValues.put("unique_id", identifier);
            HashMap<String, String> getRequestBody = new HashMap<>();
            getRequestBody.put("maxWidth", "" + maxWidth);
            avatarUrl = com.welsanor.messaging.network.MessagingRequest.buildUrl(context, MessagingAction.GroupAvatarRequest, getRequestBody, requestBodyValues);

            // Add the md5 of the cached avatar
            String key = AvatarFileStore.getAvatarKey(context, avatarUrl);
            String md5 = com.welsanor.messaging.common.Messaging.getInstance().getAvatar(context, key);
            if (hasCachedAvatar(context, avatarUrl) && md5 != null && !md5.equals("")) {
                getRequestBody.put("md5", md5);
                avatarUrl = com.welsanor.messaging.network.MessagingRequest.buildUrl(context, MessagingAction.GroupAvatarRequest, getRequestBody, requestBodyValues);
            }

        } else {
            MessagingRequest.getHttpMethod(MessagingAction.UserAvatarRequest, false);
            HashMap<String, String> user = new HashMap<>();
            user.put("username", identifier);
            HashMap<String, String> getRequestBody = new HashMap<>();
            getRequestBody.put("maxWidth", "" + maxWidth);
            avatarUrl = com.welsanor.messaging.network.MessagingRequest.buildUrl(context, MessagingAction.UserAvatarRequest, getRequestBody, user);

            // Add the md5 of the cached avatar
            String key = AvatarFileStore.getAvatarKey(context, avatarUrl);
            String md5 = com.welsanor.messaging.common.Messaging.getInstance().getAvatar(context, key);
            if (hasCachedAvatar(context, avatarUrl) && md5 != null && !md5.equals("")) {
                getRequestBody.put("md5", md5);
                avatarUrl = com.welsanor.messaging.network.MessagingRequest.buildUrl(context, MessagingAction.UserAvatarRequest, getRequestBody, user);
            }
        }
        return avatarUrl;
    }

    /**
     * Check whether an avatar exists in the managed cache for the given URL.
     */
    public static boolean hasCachedAvatar(Context context, String url) {
        File cachedFile = getCachedAvatarFile(context, url);
        return cachedFile != null;
    }

    /**
     * Fetches an avatar again, bypassing the caches. After a successful fetch the
     * {@code com.welsanor.broadcast.avatar.did.update} broadcast is sent.
     *
     * @param context   context
     * @param unique_id the user's username or group's unique_id
     * @param callback  called after the fetch completes, whether it succeeded or failed
     */
    public static void fetchAvatar(Context context, String unique_id, final AvatarCallback callback) {
        String xmppUsername = unique_id, xmppToken = "";
        if (xmppUsername.contains("@")) {
            xmppUsername = AddressUtils.parseLocalpart(xmppUsername);
            xmppToken = DomainManager.Companion.getDomainNameForDomain(context, AddressUtils.parseDomain(unique_id));
        }

        Object firstGroup = MessageRepository.getInstance(context).getGroupAsync(xmppUsername, xmppToken);
        final boolean isGroup = firstGroup != null;

        String url = buildAvatarUrl(context, unique_id, 200, isGroup);
        Logger2.log("********** fetchAvatar: " + url + " **********");
        // Drop the cached copy before loading it again
        Picasso.with(context).invalidate(url);

        Picasso.with(context).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fetch(new Callback() {
            @Override
            public void onError() {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onComplete();
                }
                // Broadcast that the avatar was updated
                Intent intent = new Intent("com.welsanor.broadcast.avatar.did.update");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

}
