/*
 * Base Android application for the messaging feature. On creation it sets up file helpers, XMPP
 * helpers, the image loader and the Messaging singleton. It also installs the app's SSL socket
 * factory as the HttpsURLConnection default and builds the process-wide Picasso instance.
 * Picasso's catch-all request handler downloads each image, stores its bytes as an avatar, and
 * then returns them for decoding. The class keeps the current base activity and messaging service
 * that callers set, and it passes settings and foreground events on to MessageRepository. The
 * per-flavor queries and screen classes are left to subclasses.
 */
package com.welsanor.messaging.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import unnamed.AppSslSocketFactory;
import unnamed.FileUtils;
import unnamed.AvatarFileStore;
import unnamed.ImUser;
import unnamed.HttpClientFactory;
import unnamed.ImageLoader;
import unnamed.ImageLoaderConfig;
import unnamed.Logger2;
import unnamed.PermissionChecker;
import unnamed.PicassoCacheCleaner;

public abstract class MessagingApplication extends FrsipApplication {

    public ImageLoader messagingComponent;

    public MessagingBaseActivity baseActivity;

    public FrsipMessagingService messagingService;

    /**
     * Set to true only by onChatWindowResumed; nothing in this class sets it back to false.
     */
    public boolean initialized = false;
    public String accountName;

    public static class SslConfigurer {
        /**
         * Any exception from building the factory is swallowed, so the previous default factory
         * stays in place and onCreate carries on.
         */
        public static void configureSsl(Context context) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new AppSslSocketFactory(context, new Handler()));
            } catch (Exception e) {
            }
        }
    }

    public abstract ArrayList<ImUser> searchCorporateContacts(String appId);

    public abstract ArrayList<ImUser> getArchivedConversations(String appId);

    public abstract ArrayList<ImUser> getUnreadConversations(String appId);

    public abstract ArrayList<ImUser> getGroupConversations(String appId);

    public abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    public abstract Class<? extends FrsipMessagingJobService> getJobServiceClass();

    public abstract int getDefaultNotificationId();

    public abstract String getAppId();

    /**
     * Returns the feature flags of the messaging application.
     */
    public abstract Map<String, Boolean> getFeatureFlags();

    public abstract ImUser findConversation(String username);

    public abstract ImUser findConversationById(String id);

    public abstract Class<? extends Activity> getContactChooserClass();

    /**
     * The conversation screen that message notifications open.
     */
    public abstract Class<? extends Activity> getMessageListActivityClass();

    public abstract void updateContacts(List<User> contacts);

    public boolean isInitialized() {
        return initialized;
    }

    public final void setMessagingComponent(ImageLoader messagingComponent) {
        this.messagingComponent = messagingComponent;
    }

    /**
     * Returns the loader created in onCreate, or null if called before onCreate has run.
     */
    public ImageLoader getImageLoader() {
        return messagingComponent;
    }

    public void setBaseActivity(MessagingBaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * The messaging screen in use, or null when there is none.
     */
    public Context getActivityContext() {
        return baseActivity;
    }

    public void setMessagingService(FrsipMessagingService messagingService) {
        this.messagingService = messagingService;
    }

    public FrsipMessagingService getMessagingService() {
        return messagingService;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Records the conversation open in the chat window ("" when none is). While it is open, message
     * notifications from it are not shown.
     */
    public void setActiveChat(String chatId) {
        // The chat id is kept in the accountName field, so getAccountName returns whatever value
        // was last passed here.
        accountName = chatId;
    }

    /**
     * The chat window is in the foreground: from now on the active chat set above is honoured.
     */
    public void onChatWindowResumed() {
        initialized = true;
    }

    /**
     * Whether phones show the messaging screens in landscape only. No flavor of this tree does;
     * a flavor that does overrides this.
     */
    public boolean isLandscapeOnly() {
        return false;
    }

    @Override
    public void signOut(boolean shouldUnregisterDevice, SignOutType signOutType) {
        // The parent sign-out runs first, whatever the flag is.
        super.signOut(shouldUnregisterDevice, signOutType);

        Logger2.debug("signOut: shouldUnregisterDevice: %s", shouldUnregisterDevice);

        // Messaging.clearData runs only when shouldUnregisterDevice is false; when it is true, the
        // method ends after the parent's sign-out and the log line.
        if (shouldUnregisterDevice) {
            return;
        }

        Messaging.clearData(this);
    }

    /**
     * These two preference flags default to true when absent, so the avatar cache is cleared on
     * the first run in which either key is missing.
     */
    private static final String CLEAR_AVATARS_4_3 = "com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3";
    private static final String CLEAR_AVATARS_4_3_1 = "com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3_1";

    @Override
    public void saveSettings(Map<String, Map<String, String>> settings) {
        // The whole settings map goes to the repository's name sync; nothing is stored here.
        MessageRepository.getInstance(this).launchSyncNames(settings);
    }

    public final void clearAvatarCacheOnUpgrade() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // For example, if CLEAR_AVATARS_4_3 is false and CLEAR_AVATARS_4_3_1 is missing, the
        // second read gives true, so the cache is cleared and both keys are written false; later
        // calls then skip the block.
        if (prefs.getBoolean(CLEAR_AVATARS_4_3, true)
                || prefs.getBoolean(CLEAR_AVATARS_4_3_1, true)) {
            PicassoCacheCleaner.clear(Picasso.with(this));
            prefs.edit()
                    .putBoolean(CLEAR_AVATARS_4_3, false)
                    .apply();
            prefs.edit()
                    .putBoolean(CLEAR_AVATARS_4_3_1, false)
                    .apply();
        }
    }

    @Override
    public void onAppBackgrounded() {
        super.onAppBackgrounded();
    }

    @Override
    public void onAppForegrounded() {
        super.onAppForegrounded();

        // Each move to the foreground launches a new native-contact sync.
        MessageRepository.getInstance(this).launchSyncNativeContactsWithSystemContacts();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after super.onCreate; the app id comes from the subclass through the abstract
        // getAppId.
        FileUtils.init(this, getAppId());
        XmppConnectionUtils.initialize();
        setMessagingComponent(new ImageLoader(this, new ImageLoaderConfig(this)));
        // Registers this application with the Messaging singleton; onTerminate clears the
        // reference again.
        Messaging.getInstance().setApplication(this);

        SslConfigurer.configureSsl(this);

        OkHttpClient okHttpClient = HttpClientFactory.create(this);
        // The cache lives in the avatar store's directory with a bound of Integer.MAX_VALUE bytes
        // (about 2 GB), so OkHttp evicts entries only past that size.
        okHttpClient.setCache(new Cache(AvatarFileStore.getCacheDirectory(this), Integer.MAX_VALUE));

        AvatarFileStore fileStore = new AvatarFileStore(this);
        // Web images go through OkHttp and its cache; picked files and shared content (file://,
        // content://) are read where they are.
        final OkHttpDownloader downloader = new OkHttpDownloader(okHttpClient) {
            @Override
            public Response load(Uri uri, int networkPolicy) throws IOException {
                // The scheme match is case-sensitive, and a URI with no scheme fails both tests.
                // Every other URI is opened through the content resolver.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return super.load(uri, networkPolicy);
                }
                // false marks the response as not served from cache, and -1 means the content
                // length is unknown.
                return new Response(getContentResolver().openInputStream(uri), false, -1);
            }
        };
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(downloader);
        // The avatar store acts as Picasso's memory cache, so a hit there is returned before any
        // request handler runs.
        builder.memoryCache(fileStore);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                if (exception != null) {
                    String message = exception.getLocalizedMessage();
                    if (message != null && message.contains("304")) {
                        // A 304 response is ignored.
                    }
                }
            }
        });

        // canHandleRequest returns true for every request, so every load this handler receives
        // goes through the downloader above.
        builder.addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                return true;
            }

            @Override
            public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
                // Calls the overridden downloader above, so web and local URIs both reach this
                // handler.
                Downloader.Response response = downloader.load(data.uri, networkPolicy);

                if (response == null) {
                    return null;
                }

                // The source is reported as NETWORK even when the bytes came from OkHttp's cache
                // or a local file.
                Picasso.LoadedFrom loadedFrom = Picasso.LoadedFrom.NETWORK;

                InputStream inputStream = response.getInputStream();
                if (inputStream == null) {
                    return null;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int read;
                // The whole image is buffered in memory in 1 KB chunks. The finally block closes
                // the source stream even if a read throws.
                byte[] data1 = new byte[1024];
                try {
                    while ((read = inputStream.read(data1)) > -1) {
                        outputStream.write(data1, 0, read);
                    }
                } finally {
                    inputStream.close();
                }
                outputStream.flush();

                // The key is derived from the full URI string, so repeated loads of the same URL
                // map to the same avatar entry.
                String fileName = AvatarFileStore.getAvatarKey(MessagingApplication.this, data.uri.toString());

                // The buffered bytes are encoded and stored through Messaging before Picasso
                // receives them.
                Messaging.getInstance().storeAvatar(MessagingApplication.this, fileName,
                        FileUtils.encode(kotlin.io.ByteStreamsKt.readBytes(new ByteArrayInputStream(outputStream.toByteArray()))));

                // A fresh stream over a new copy of the buffer is used, since the source stream
                // was consumed and closed above.
                return new RequestHandler.Result(new ByteArrayInputStream(outputStream.toByteArray()), loadedFrom);
            }
        });

        Picasso built = builder.build();
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(false);

        // After this, Picasso.with returns this instance. Picasso throws if a singleton already
        // exists, so nothing earlier in onCreate may call Picasso.with.
        Picasso.setSingletonInstance(built);

        // Must follow setSingletonInstance, because it calls Picasso.with and would otherwise
        // create a default singleton that the set call would then refuse.
        clearAvatarCacheOnUpgrade();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Drops the reference registered in onCreate.
        Messaging.getInstance().setApplication(null);
    }
}
