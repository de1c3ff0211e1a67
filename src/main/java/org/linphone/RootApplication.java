/*
 * Base Application for the app's flavors. It ties the process and activity lifecycle to starting,
 * binding and stopping the root, push-to-talk, messaging and notification services. It keeps one
 * EventDispatcher connection whose incoming commands drive contact and list syncs, forced or
 * wiping sign-outs, remote call control and announcements. Sign-out tears down services, caches,
 * database singletons and saved profile fields. Shared mutable state (bound flags, service
 * references, the dispatcher manager, the backup host index, the DND subscription and the
 * background flag) is read and written across these paths. Subclasses supply the concrete service
 * and activity classes through the abstract getters at the end.
 */
package org.linphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welsanor.broadcast.receivers.DozeModeReceiver;
import com.welsanor.call.CallManager;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.contacts.refactor.chooser.ContactChooserActivity;
import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase;
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase;
import com.welsanor.contacts.refactor.fetch.FetchContacts;
import com.welsanor.contacts.refactor.view.ContactViewActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.network.retro.Result;
import com.welsanor.frsiplibrary.presence.PresenceHelper;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.push.FrsipNotificationService;
import com.welsanor.history.CallHistoryManager;
import com.welsanor.meetMe.data.source.ConferenceRepository;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.GroupRequests;
import com.welsanor.messaging.network.MessagingInitializer;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.data.source.local.MessageDatabase;
import com.welsanor.messaging.v2.jobs.JoinGroup;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import com.welsanor.messaging.v2.migration.MessageMigration;
import com.welsanor.protobuf.InteamProtos;
import com.welsanor.pushtotalk.services.PushToTalkService;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;

import dagger.android.AndroidInjector;
import dagger.android.support.DaggerApplication;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Call;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.Factory;

import unnamed.AppUtils;
import unnamed.AvatarLoader;
import me.leolin.shortcutbadger.ShortcutBadger;
import unnamed.BroadcastAnnouncementHelper;
import unnamed.BlocklistSync;
import unnamed.BroadcastListSync;
import unnamed.CallForwardSupport;
import unnamed.CallHistoryLabels;
import unnamed.CallUtils;
import unnamed.ColorCache;
import unnamed.ConnectionManager;
import unnamed.ContactDatabase;
import unnamed.ImUser;
import unnamed.ContactSyncManager;
import unnamed.ContactUtils;
import unnamed.ContactsComponent;
import unnamed.PhonebookContact;
import androidx.core.content.ContextCompat;
import unnamed.DeviceFeatures;
import unnamed.EventDispatcherManager;
import unnamed.ExtraSettingsSync;
import unnamed.HealthCarePresence;
import unnamed.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.Observer;
import unnamed.LogUploadTask;
import unnamed.ManagerEventListener;
import unnamed.MeetingDependencies;
import unnamed.NetworkManager;
import unnamed.PermissionSync;
import unnamed.PickupNeighbour;
import unnamed.PlayServicesChecker;
import unnamed.PttGroup;
import unnamed.RetrofitClient;
import unnamed.ScheduleRepository;
import unnamed.FailOverServer;
import unnamed.SessionCleaner;

/**
 * Abstract: every Service or Activity class that this code starts, stops or opens (other than the
 * push-to-talk service and the contact chooser) comes from the abstract getters at the end. So a
 * flavor must implement all of them before onCreate runs CallManager.init and the doze receiver
 * setup.
 */
public abstract class RootApplication extends MessagingApplication {

  /**
   * True only while bindService has reported success for rootServiceConnection. startRootService
   * refuses to bind again while it is set, and unbindRootService uses it to avoid unbinding a
   * connection that was never bound.
   */
  public boolean rootServiceBound;
  /**
   * Created in onCreate, so any bind attempt made before onCreate would pass a null connection to
   * bindService.
   */
  public RootServiceConnection rootServiceConnection;
  public PushToTalkServiceConnection pushToTalkConnection;
  /**
   * Holds the boolean that bindService returned in startPushToTalkService; stopPushToTalkService
   * unbinds only while it is true and then clears it.
   */
  public boolean pushToTalkBound;
  /**
   * Set by PushToTalkServiceConnection once the binder arrives and cleared on disconnect or stop,
   * so callers of getPushToTalkService must expect null between a start and the connection
   * callback.
   */
  public PushToTalkService pushToTalkService;
  /**
   * Starts as a placeholder internet group built in the constructor and is replaced only through
   * setCurrentGroup.
   */
  public PttGroup currentGroup;
  /**
   * Built in onCreate. tryToBindServices posts it with a 200 ms delay when the app is not
   * foreground, and both onAppBackgrounded and onTerminate remove it so a pending bind does not
   * fire after the app has gone away.
   */
  public Runnable bindServicesRunnable;
  public ContactsRepository contactsRepository;
  public NotificationManager notificationManager;
  /**
   * Set when the server requests a minimum app version.
   */
  public boolean minimumVersionRequired;
  public RootService rootService;
  public EventDispatcherManager eventDispatcherManager;
  /**
   * Index into the failover host list last applied to the dispatcher; -1 means no failover event
   * has been handled yet, so the first event with index 0 or higher always counts as a change.
   */
  public int selectedHostIndex;
  public int bindAttempts = 0;
  /**
   * Created during construction, so it uses the looper of the thread that instantiates the
   * Application, which on Android is the main thread.
   */
  public Handler mainHandler = new Handler();
  /**
   * Registered with the platform in onCreate for the two device-idle actions and unregistered in
   * onTerminate.
   */
  public BroadcastReceiver dozeModeReceiver;
  /**
   * At most one Call DND SUBSCRIBE is kept; subscribeCallDnd and setDoNotDisturb both terminate
   * the previous one before creating a replacement.
   */
  public Event dndSubscription = null;
  /**
   * Remembered so that startEventDispatcher can remove the previous observer before adding a new
   * one; without this every foreground transition would stack another observeForever registration
   * on the failover channel.
   */
  private Observer<FailOverServer> failOverObserver;
  /**
   * Passes availability updates of the EventDispatcher to the manager.
   */
  public final BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("BROADCAST_AVAILABILITY_UPDATE")) {
        boolean reachable =
            intent.getBooleanExtra("EXTRA_AVAILABILITY", true);
        eventDispatcherManager.setUnavailable(!reachable);
      }
    }
  };
  /**
   * Starts true and is flipped only by the activity resume and pause callbacks in
   * registerActivityLifecycle; tryToBindServices reads it only when ActivityManager is
   * unavailable.
   */
  public Boolean inBackground = true;
  /**
   * Listens for the local broadcast of an announcement and shows it.
   */
  public final BroadcastReceiver announcementReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // if the action is a broadcast announcement...
      if (intent.getAction()
          .equals("com.welsanor.frsiplibrary.application.frsipapplication.BROADCAST_ANNOUNCEMENT")){
        // ...get the message from the intent payload and show it
        String broadcastId = intent.getStringExtra("announcementId");
        String message = intent.getStringExtra("message");
        String time = intent.getStringExtra("time");
        String sender = intent.getStringExtra("sender");
        String broadcasterName = intent.getStringExtra("targetName");
        String title = intent.getStringExtra("title");

        // Extras are forwarded as read; any extra absent from the intent arrives at the helper as
        // null.
        BroadcastAnnouncementHelper.Companion.broadcastAnnouncement(getApplicationContext(), broadcastId, message, time, sender, broadcasterName, title);
      }
    }
  };
  /**
   * Ends a sign-out that unregistered the device first, on the outcome that
   * FrsipApplication.sendLogoutBroadcast sends (the loader broadcast on the same action has no
   * type): a wipe erases this login's data, then the user is signed out to the login screen.
   */
  public final BroadcastReceiver logoutStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The type is compared by identity below, which works because it is an enum constant passed
      // through the intent as a Serializable.
      Object signOutType = intent.getSerializableExtra(
          "com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_TYPE");
      // A wipe first erases messages, contacts and the saved profile and opens the login screen
      // with the remote_wipe flag, then signOut(false, ...) performs the service and cache
      // teardown that the earlier signOut(true, ...) skipped.
      if (signOutType == SignOutType.WIPE_OUT) {
        remoteWipe();
        signOut(false, SignOutType.WIPE_OUT);
      } else if (signOutType != null) {
        signOutAutomatically();
      }
    }
  };

  /**
   * Runs before onCreate, when the Context is not yet usable, so it only assigns plain fields.
   */
  public RootApplication() {
    currentGroup = new PttGroup(
        "dummy",
        "dummy",
        InteamProtos.Group.GroupType.INTERNET);

    selectedHostIndex = -1;//-1 means we have not selected a backup host yet

    rootServiceBound = false;
    pushToTalkBound = false;

    minimumVersionRequired = false;
  }

  /**
   * Starts a LogUploadTask on the shared thread-pool executor, so several uploads may run
   * concurrently, and reports its outcome through the callback. In parallel it forces a push token
   * fetch whose result is only logged; the callback does not wait for or reflect that fetch.
   */
  public static void uploadLogs(final Context context,
                                final LogUploadCallback callback) {
    LogUploadTask.Listener listener = new LogUploadTask.Listener() {
      @Override
      public void onSuccess() {
        callback.onSuccess3();
      }

      @Override
      public void onFailure() {
        callback.onFailure();
      }
    };

    new LogUploadTask(context,
        Profile.getAddress(context),
        Profile.getUsername(context),
        AppUtils.isLocalDownloadLogEnabled(context),
        listener)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    FirebaseHelper.fetchPushToken(
        context,
        true,
        new FirebaseHelper.TokenResultCallback() {
          @Override
          public void onFailure() {
            Logger2.debug("fetch push token failed");
          }

          @Override
          public void onTokenReceived(String pushToken) {
            Logger2.debug("Fetch push token successfully fetched.");
          }
        });
  }

  /**
   * Disconnects and drops the manager so the next initEventDispatcher builds a fresh one; calling
   * it with no manager does nothing.
   */
  public final void releaseEventDispatcherManager() {
    if (eventDispatcherManager != null) {
      eventDispatcherManager.disconnect();
      eventDispatcherManager = null;
    }
  }

  /**
   * Lazily creates the repository on first use and reuses it afterwards; the application is passed
   * for both constructor arguments.
   */
  private ContactsRepository getContactsRepository() {
    if (contactsRepository == null) {
      contactsRepository = ContactsRepository.createInstance(this, this);
    }
    return contactsRepository;
  }

  /**
   * For each user whose external identifier carries the native prefix, rebuilds a "+"-prefixed
   * number from the user id and looks it up in the phonebook. A new contact is saved only when
   * that lookup yields an empty display name, with first and last names cut to 20 characters;
   * users already known by name are left untouched.
   */
  @Override
  public void updateContacts(List<User> users) {
    for (User user : users) {
      if (user.getExternalIdentifier().contains(User.ExternalIdentifier.NATIVE.getPrefix())) {
        String contactIm = "+" + AppUtils.removeSmsPrefix(user.getId());
        PhonebookContact contact =
            FetchContacts.instance.getContactByNumber(this, contactIm);
        String name = contact.getDisplayName(this);

        if (name.isEmpty()) {
          contact.setPhoneNumber(contactIm);
          contact.setSmsNumber(contactIm);
          contact.setFirstName(truncateName(user.getFirstName()));
          contact.setLastName(truncateName(user.getLastName()));

          // The save result is inspected right away; on failure the message of the attached error
          // is logged and the loop continues with the next user.
          Result saveResult = getContactsRepository().saveContactsAsync(contact);

          if (saveResult.getStatus() == Result.Status.SUCCESS) {
            Logger2.debug("Contact has been successfully saved");
            Logger2.debug("Contact is %s", saveResult.getData());
          } else {
            Logger2.error("Error in saving contact %s", saveResult.getError().getMessage());
          }
        }
      }
    }
  }

  /**
   * Mirrors the branches of startEventDispatcher: the availability receiver is registered only
   * when there is a single backup host and no backup server list, so it is unregistered only in
   * that case. With a server list, the failover observer stays registered.
   */
  public final void unregisterAvailabilityIfNeeded() {
    if (Profile.hasBackupServers(this) || !Profile.getBackupHost(this).isEmpty()) {
      if (!Profile.hasBackupServers(this)) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(availabilityReceiver);
      }
    } else {
      Logger2.debug("No backup hosts. Won't monitor EventDispatcher");
    }
  }

  /**
   * Caches the bound RootService by casting the binder to RootService.LocalBinder, which only
   * works for an in-process service. startRootService treats a non-null rootService as already
   * connected.
   */
  public class RootServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      rootService = ((RootService.LocalBinder) service).getService();
      Logger2.info("* * * service connected * * *");
      Logger2.info("* * * service binded    * * *");
      Logger2.debug("mRootService is null == " + (rootService == null));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      rootService = null;
      Logger2.info("* * * service disconnected * * *");
      Logger2.info("* * * service unbinded    * * *");
      Logger2.debug("mRootService is null == " + (rootService == null));
    }
  }

  /**
   * On connection, stores the service and sends the local PTT_SERVICE_CONNECTED broadcast so
   * listeners know getPushToTalkService now returns a value.
   */
  public class PushToTalkServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      pushToTalkService = ((PushToTalkService.LocalBinder) service).getService();
      Logger2.info("* * *  service connected * * *");
      Logger2.info("* * * player service binded    * * *");
      LocalBroadcastManager.getInstance(RootApplication.this).sendBroadcast(
          new Intent("com.welsanor.frsipmobile.application.PTT_SERVICE_CONNECTED_BROADCAST"));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      pushToTalkService = null;
      Logger2.info("* * * player service disconnected * * *");
      Logger2.info("* * * player service unbinded    * * *");
    }
  }

  /**
   * Acts only when the notification feature is enabled; any exception thrown by stopService is
   * caught and logged so sign-out continues.
   */
  public void stopNotificationService() {
    if (DeviceFeatures.isNotificationEnabled(this)) {
      Intent notificationService = new Intent(this, getNotificationServiceClass());
      Logger2.debug("Stopping NotificationService via stopService(...) API");

      try {
        stopService(notificationService);
      } catch (Exception ex) {
        Logger2.error("Unable to stop NotificationService. Exception Message: %s",
            ex.getMessage());
      }
    }
  }

  /**
   * The root service is unbound first and then either asked to stop itself or stopped directly.
   */
  public void stopRootService() {
    // Must be computed before unbindRootService, which sets rootService to null. The local flag is
    // true when a connected service reports false from its own shouldStopSelf().
    boolean shouldStopSelf = rootService != null
        && !rootService.shouldStopSelf();
    Intent rootServiceIntent = new Intent(Intent.ACTION_MAIN);
    rootServiceIntent.setClass(this, getRootServiceClass());
    unbindRootService();
    // In that case STOP_SELF_ACTION is delivered through startService so the service can end
    // itself; if startService throws, the code falls back to a direct stopService.
    if (shouldStopSelf) {
      Logger2.debug("Stopping service via onStartCommand() since app is foreground service " +
          "or has ongoing calls");
      try {
        rootServiceIntent.setAction(RootService.STOP_SELF_ACTION);
        startService(rootServiceIntent);
      } catch (Exception ex) {
        stopService(rootServiceIntent);
      }
    } else {
      Logger2.debug("Stopping service.....");
      stopService(rootServiceIntent);
    }
  }

  /**
   * The root service saw a network come up: a logged-in app makes sure its EventDispatcher
   * exists (an existing one reconnects by itself).
   */
  public void onNetworkConnected() {
    if (AppUtils.isLoggedIn(this)) {
      initEventDispatcher();
    }
  }

  /**
   * Whether tablets hold the call screens in one fixed landscape orientation instead of following
   * the sensor. No flavor of this tree locks it.
   */
  public static boolean isLandscapeLocked() {
    return false;
  }

  /**
   * Skipped when no core exists or on unified builds. Otherwise the old subscription is terminated
   * and a new "as-feature-event" SUBSCRIBE, lasting 3600 seconds, is sent for the default proxy
   * identity with no body. Without a default proxy config or identity, the field is left null
   * after the old subscription ends.
   */
  public void subscribeCallDnd() {
    Logger2.debug("subscribing for Call DND notification");
    Core core = LinphoneManager.getCoreSafely();

    if (core != null && !DeviceFeatures.isUnifiedBuild()) {
      if (dndSubscription != null) {
        Logger2.debug("clearing existing Call DND subscription");
        dndSubscription.terminate();
        dndSubscription = null;
      }

      Logger2.debug("create Call DND subscription");
      int expires = 3600; // seconds
      if (core.getDefaultProxyConfig() != null
          && core.getDefaultProxyConfig().getIdentityAddress() != null) {
        dndSubscription = core.createSubscribe(
            core.getDefaultProxyConfig().getIdentityAddress(),
            "as-feature-event",
            expires);
        Logger2.debug("sendSubscribeStatus: " + dndSubscription.sendSubscribe(null));
      }
    }
  }

  /**
   * Return matching credentials if exists in the saved login credentials.
   *
   * @param credentials a LoginCredentials object to search
   * @return matching LoginCredentials from the saved credentials
   */
  public LoginCredentials findMatchingCredentials(LoginCredentials credentials) {
    // Look for saved credentials
    DatabaseHandler databaseHandler = DatabaseHandler.Companion.getInstance(this);
    // Side effect: every call reloads the login fragment's static saved-credentials list from the
    // database, even when the argument is null.
    org.linphone.setup.AbstractLoginFragment.savedCredentials = databaseHandler.getAllProfiles();
    if (credentials != null && org.linphone.setup.AbstractLoginFragment.savedCredentials != null
        && org.linphone.setup.AbstractLoginFragment.savedCredentials.size() > 0) {
      // Linear scan that stops at the first saved entry whose matches() accepts the argument; the
      // argument itself is what is returned.
      for (LoginCredentials card : org.linphone.setup.AbstractLoginFragment.savedCredentials) {
        if (card.matches(credentials)) {
          return credentials;
        }
      }
    }
    return null;
  }

  /**
   * Wraps server, extension and pin into a LoginCredentials and delegates the search, so a null
   * result means no saved profile matches those three values.
   */
  public LoginCredentials findCredentials(String serverName, String extension, String pin) {
    return findMatchingCredentials(new LoginCredentials(serverName, extension, pin));
  }

  /**
   * Truncate the name to 20 characters only.
   *
   * @param name String to be truncated
   * @return truncate name with characters stripped at the end
   */
  public final String truncateName(String name) {
    // Example: a 25-character name returns its first 20 characters and a 12-character name returns
    // unchanged; a null name throws NullPointerException.
    return name.length() > 20 ? name.substring(0, 20) : name;
  }

  /**
   * The importance of the first running process entry decides the path. Lower importance values
   * mean more visible, so a value at or below IMPORTANCE_FOREGROUND binds immediately; otherwise
   * the bind is deferred. If getRunningAppProcesses returns null, nothing is bound at all.
   */
  public void tryToBindServices() {
    Logger2.log("tryToBindServices");

    ActivityManager activityManager =
        (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (activityManager != null) {
      // detect if we are in background
      List<ActivityManager.RunningAppProcessInfo> services = activityManager
          .getRunningAppProcesses();
      if (services != null) {
        boolean isActivityFound = services.get(0).importance
            <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        if (isActivityFound) {
          Logger2.debug("App in foreground. Will bind services");
          bindServices();
        } else {
          Logger2.debug("App in background. Will bind services via handler");
          // Removing any pending runnable first keeps at most one delayed bind queued, however
          // often this is called.
          mainHandler.removeCallbacks(bindServicesRunnable);
          mainHandler.postDelayed(bindServicesRunnable, 200);
        }
      }
    } else {
      Logger2.debug("ActivityManager is null. Cannot determine if app is in background or not. " +
          "Will still proceed on binding services.");
      Logger2
          .log("ActivityManager is null. Cannot determine if app is in background or not.");
      // With no ActivityManager, the activity-callback flag decides, and a background app does not
      // bind here.
      if (!inBackground) {
        bindServices();
      }
    }
  }

  /**
   * Requires a logged-in user, no connected service and no active binding, so repeated calls do
   * not start or bind twice. A missing microphone permission on Android R and later is only logged
   * and does not block the start.
   */
  @SuppressLint("NewApi")
  public void startRootService() {
    Logger2.debug("startService() app level");
    Logger2.debug("startService() logged in : %s", AppUtils.isLoggedIn(this));
    Logger2.debug("startService() mRootService : %s, bounded : %s",
        (rootService == null), !rootServiceBound);
    Logger2.debug("isInBackground : %s", inBackground);
    if (AppUtils.isLoggedIn(this) && rootService == null && !rootServiceBound) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
          Logger2.error(" Root App WARNING: microphone permission not granted");
        }
      }
      // Foreground start is used only when RootService asks for it and the platform is Android O
      // or later, where startForegroundService exists; otherwise a plain startService is used.
      boolean shouldBeForeground = RootService.shouldBeForeground(this);
      boolean isFrsipForegroundServiceAllowed = Build.VERSION.SDK_INT
          >= Build.VERSION_CODES.O;

      Intent rootServiceIntent = new Intent(Intent.ACTION_MAIN);
      rootServiceIntent.setClass(this, getRootServiceClass());

      if (shouldBeForeground && isFrsipForegroundServiceAllowed) {
        Logger2.debug("startForegroundService from RootApplication");
        Logger2.log("startForegroundService from RootApplication");
        startForegroundService(rootServiceIntent);
      } else {
        Logger2.debug("startService from RootApplication");
        Logger2.log("startService from RootApplication");
        startService(rootServiceIntent);
      }

      // The service is both started and bound, so it can outlive this binding. If bindService
      // returns false the flag stays false and a later call may try again.
      rootServiceBound = bindService(rootServiceIntent, rootServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * When any push channel can wake the app, the root service binding is dropped unless core calls
   * are active, and the dispatcher monitoring and connection are released. Push-to-talk is stopped
   * unless a headset controls it, the pending delayed bind is cancelled and the announcement
   * receiver is removed.
   */
  @Override
  public void onAppBackgrounded() {
    super.onAppBackgrounded();

    Logger2.debug("App background");
    if (AppUtils.isAnyPushAvailable(this)) {
      if (!CallManager.hasCoreCalls()) {
        Logger2.debug("No active calls. Unbinding service");
        unbindRootService();
      } else {
        Logger2.debug("Not unbinding service since there's an ongoing call");
      }

      unregisterAvailabilityIfNeeded();
      releaseEventDispatcherManager();
    }

    if (!AppUtils.isPushToTalkHeadsetControlled(this)) {
      stopPushToTalkService();
    }

    mainHandler.removeCallbacks(bindServicesRunnable);

    LocalBroadcastManager
        .getInstance(this)
        .unregisterReceiver(announcementReceiver);
  }

  /**
   * Only acts when the push-to-talk feature is enabled. Unbinding comes before stopService,
   * because a bound service would otherwise keep running after the stop request.
   */
  public void stopPushToTalkService() {
    if (DeviceFeatures.isPushToTalkEnabled(this)) {
      Intent pushToTalkService = new Intent(this, PushToTalkService.class);
      if (pushToTalkBound) {
        unbindService(pushToTalkConnection);
        pushToTalkBound = false;
      }
      stopService(pushToTalkService);
      this.pushToTalkService = null;
    }
  }

  @Override
  public void startCall(Activity activity, String address, String name) {
    // Delegates dialing to CallMaker with the display name attached.
    CallMaker.dialNumberWithName(activity, address, name);
  }

  @Override
  public void openChat(Activity activity, String address, String name) {
    // Delegates to CallMaker.makeCallWithName with the same address and name.
    CallMaker.makeCallWithName(activity, address, name);
  }

  public final Boolean isNativeContactsSupported() {
    // True unless the build is either blocked or restricted; getFeatureFlags reports it as native
    // contacts support.
    return !DeviceFeatures.isBlockedBuild(this) && !DeviceFeatures.isRestrictedBuild(this);
  }

  public final Boolean isCorporateContactsSupported() {
    // True only when none of the six build-type checks apply; getFeatureFlags further requires the
    // corporate contacts source to exist.
    return !DeviceFeatures.isUnifiedBuild()
        && !DeviceFeatures.isCustomBuild()
        && !DeviceFeatures.isBlockedBuild(this)
        && !DeviceFeatures.isRestrictedBuild(this)
        && !DeviceFeatures.isSecureBuild(this)
        && !DeviceFeatures.isManagedBuild(this);
  }

  /**
   * Only for a logged-in user: binds services (immediately or delayed), ensures a dispatcher
   * exists, starts backup host monitoring when a push channel is available, and listens for
   * announcements. A broadcast alert whose id was persisted is shown again on each foreground
   * until that id is cleared.
   */
  @Override
  public void onAppForegrounded() {
    super.onAppForegrounded();
    if (AppUtils.isLoggedIn(this)) {
      Logger2.debug("App foreground. start service");

      tryToBindServices();
      initEventDispatcher();

      if (AppUtils.isAnyPushAvailable(this)) {
        startEventDispatcher();
      }

      // Listen for announcements broadcast locally
      LocalBroadcastManager
          .getInstance(this)
          .registerReceiver(
              announcementReceiver,
              new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.BROADCAST_ANNOUNCEMENT"));

      // Re-show the broadcast alert dialog if it was showing
      Logger2.debug("isBroadcastDialogShowing %s", AppUtils.hasAlertDialogId(this));
      if (AppUtils.hasAlertDialogId(this)) {
        Logger2.debug("Reopening Broadcast Alert dialog");
        String alertId = AppUtils.getAlertDialogId(this);
        String alertMsg = AppUtils.getAlertDialogMsg(this);
        String alertTitle = AppUtils.getAlertDialogTitle(this);

        // Only id, message and title are persisted for the dialog, so time, sender and target are
        // passed as empty strings.
        BroadcastAnnouncementHelper.Companion.broadcastAnnouncement(getApplicationContext(), alertId, alertMsg, "", "", "", alertTitle);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Sets the logging domain on the native Factory before the core and call manager start.
    Factory.instance().setLoggerDomain("Nortavia");

    /* initialize call manager with service and activity information */
    CallManager.getInstance().init(
        getApplicationContext(),
        getCallServiceClass(),
        getCallScreenActivityClass());

    bindServicesRunnable = new Runnable() {
      @Override
      public void run() {
        /* bind our services */
        bindServices();
      }
    };

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


    // scan file to detect location of log files
    MediaScannerConnection.scanFile(
        getApplicationContext(),
        new String[]{
            Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppName(this)
        },
        null,
        null);


    CallUtils.configure(false);

    // Both connection objects must exist before checkAndRegisterDevice and the later calls that
    // may start or bind services.
    rootServiceConnection = new RootServiceConnection();
    pushToTalkConnection = new PushToTalkServiceConnection();
    checkAndRegisterDevice();
    updateBadgeCount();

    // register doze mode receiver
    Logger2.debug("registered doze mode");
    // The receiver gets the messaging, job, root and second job service classes and listens for
    // both full and light device-idle mode changes.
    dozeModeReceiver =
        new DozeModeReceiver(getMessagingServiceClass(), getJobServiceClass()
            , getRootServiceClass(), getJobServiceClass2());
    IntentFilter ifd = new IntentFilter();
    ifd.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
    ifd.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
    registerReceiver(dozeModeReceiver, ifd);

    // Receives the sign-out outcome broadcast; logoutStatusReceiver finishes sign-outs that
    // unregistered the device first.
    LocalBroadcastManager.getInstance(this).registerReceiver(logoutStatusReceiver, new IntentFilter(
        "com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST"));
    CallHistoryManager.Companion.init(this);

    // Runs after the call manager and service connections exist, because it may trigger
    // signOutAutomatically, which stops services through them.
    migrateOldPreferences();

    PickupNeighbour.init(this);

    migrateMeetMeSettings();
    applyAudioSettings();

    PlayServicesChecker playServicesChecker = PlayServicesChecker.INSTANCE;
    playServicesChecker.initialize(this, getBackgroundServiceClass());

    // Enabled only when credentials are present and isFcmEnabled (here, a logged-in user) holds.
    playServicesChecker.setEnabled(this,
        !Profile.isCredentialsMissing(this) && isFcmEnabled());

    // Legacy pending messages trigger a migration over every local address. The current user's
    // address comes first when logged in, then each saved profile as extension@server, skipping
    // the one equal to the current address ignoring case. Example: current "100@pbx" with saved
    // profiles 100/PBX and 200/pbx gives ["100@pbx", "200@pbx"].
    if (ConnectionManager.getInstance(this).getPendingCount() > 0) {
      Logger2.debug("Old messages exists. Should migrate");
      DatabaseHandler databaseHandler = DatabaseHandler.Companion.getInstance(this);
      ArrayList<LoginCredentials> savedCredentials = databaseHandler.getAllProfiles();

      ArrayList<String> localAddresses = new ArrayList<>();
      if (AppUtils.isLoggedIn(this)) {
        localAddresses.add(Profile.getUserAddress(this));
      }
      for (int i = 0; i < savedCredentials.size(); i++) {
        LoginCredentials credentials = savedCredentials.get(i);
        String savedAddr = credentials.getExtension() + "@" + credentials.getServerName();
        if (!AppUtils.isLoggedIn(this) ||
            !savedAddr.equalsIgnoreCase(Profile.getUserAddress(this))) {
          localAddresses.add(savedAddr);
        }
      }

      MessageMigration.execute(this, localAddresses);
    }

    if (AppUtils.isLoggedIn(this)) {
      initEventDispatcher();
      RefreshTokenWorker.scheduleRefreshTokenIfNeeded(this);

      // If no activity has been created yet or no push channel exists, clearSessionData is called,
      // which here starts the root service or job and the messaging login service.
      if (!AppUtils.isActivityCreated() || !AppUtils.isAnyPushAvailable(this)) {
        Logger2.debug("Root Application Start Service : foreground %s ,PTT Not %s",
            !AppUtils.isActivityCreated(),
            !AppUtils.isAnyPushAvailable(this));
        clearSessionData();
      }
    }

    registerActivityLifecycle();
  }

  /**
   * Only resume and pause update inBackground. When switching between two activities, the pause of
   * the first sets true and the resume of the second sets false again, so the flag tracks the last
   * event rather than a count.
   */
  public final void registerActivityLifecycle() {
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

      }

      @Override
      public void onActivityStarted(Activity activity) {

      }

      @Override
      public void onActivityResumed(Activity activity) {
        inBackground = Boolean.FALSE;
      }

      @Override
      public void onActivityPaused(Activity activity) {
        inBackground = Boolean.TRUE;
      }

      @Override
      public void onActivityStopped(Activity activity) {

      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

      }

      @Override
      public void onActivityDestroyed(Activity activity) {

      }
    });
  }

  /**
   * Clear the preference key in default shared preferences
   */
  public final void clearSavedCredentials() {
    SharedPreferences.Editor editor = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext()).edit();
    editor.remove(getApplicationContext().getString(R.string.pref_username_key));
    editor.remove(getApplicationContext().getString(R.string.pref_passwd_key));
    editor.remove(getApplicationContext().getString(R.string.pref_domain_key));
    editor.remove(getApplicationContext()
        .getString(R.string.pref_username_toshow_saved_profile_key));
    editor.remove(getApplicationContext()
        .getString(R.string.pref_passwd_toshow_saved_profile_key));
    editor.remove(getApplicationContext()
        .getString(R.string.pref_domain_toshow_saved_profile_key));
    editor.remove(getApplicationContext().getString(R.string.pref_domain_toshow_saved_profile_key));
    editor.remove(getApplicationContext().getString(R.string.pref_autostart_key));
    // The EventDispatcher key stored under this profile is removed too. apply() writes
    // asynchronously, and the running time is saved after the editor has been applied.
    editor.remove(EventDispatcherManager.getDispatcherKey(this));
    editor.apply();
    Messaging.saveRunningTime(this);
  }

  /**
   * The platform invokes onTerminate only in emulated process environments, so this cleanup does
   * not run on real devices when the process is killed.
   */
  @Override
  public void onTerminate() {
    updateBadgeCount();
    super.onTerminate();
    unbindRootService();
    unbindService(pushToTalkConnection);

    pushToTalkBound = false;

    // stop doze mode receiver
    unregisterReceiver(dozeModeReceiver);

    mainHandler.removeCallbacks(bindServicesRunnable);

    Logger2.debug("unregistered doze mode");
    if (AppUtils.isLoggedIn(this)) {
      releaseEventDispatcherManager();
    }
  }

  /**
   * Both branches reach showUnreadBadge(0) as defined in this class, since clearUnreadBadge calls
   * it, so the badge is recomputed from unread messages and missed calls either way.
   */
  public final void updateBadgeCount() {
    if (AppUtils.isDeviceXiaomi()) {
      showUnreadBadge(0);
    } else {
      clearUnreadBadge();
    }
  }

  /**
   * Only below Android N (API 24) and only when logged in; the badge shows unread messages plus
   * missed core calls plus the extra count. Example: 3 unread, 2 missed calls and count 0 give a
   * badge of 5; a total of 0 removes the badge.
   */
  @Override
  public void showUnreadBadge(int count) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      int missedCalls = 0;
      Logger2.debug("Android version is lower than 7. Will show unread count via 3rd party library");
      Core core = LinphoneManager.getCoreSafely();
      if (core != null) {
        missedCalls = core.getMissedCallsCount();
      }
      if (AppUtils.isLoggedIn(this)) {
        int total = MessageRepository.getInstance(this).getUnreadCount() + missedCalls + count;
        if (total > 0) {
          ShortcutBadger.applyCount(this, total);
        } else {
          ShortcutBadger.removeCount(this);
        }
      }
    }
  }

  @Override
  public void clearUnreadBadge() {
    showUnreadBadge(0);
  }

  public final void resetLocalDatabase() {
    // Deletes every row of the local contact database through a new instance bound to the
    // application context.
    new ContactDatabase(this.getApplicationContext()).deleteAll();
  }

  public final void resetMessageRepository() {
    // Used by remoteWipe before refreshMessageRepository.
    MessageRepository.getInstance(this).launchDeleteAllFiles();
  }

  public final void refreshMessageRepository() {
    MessageRepository.getInstance(this).launchNuke();
  }

  /**
   * The active-call state is captured when the service is started and passed as an extra. The
   * service is started and then bound, so it keeps running after an unbind until stopped, and the
   * bound flag records whether the bind succeeded.
   */
  public void startPushToTalkService() {
    if (AppUtils.isLoggedIn(this) && DeviceFeatures.isPushToTalkEnabled(this)) {
      Logger2.error("startPushToTalkService");
      Intent localPlayerService = new Intent(this, PushToTalkService.class);
      boolean hasActiveCallOnPttEnable = CallManager.hasActiveCallOrGsm(this);
      localPlayerService.putExtra(
          "com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL",
          hasActiveCallOnPttEnable);
      startService(localPlayerService);
      pushToTalkBound = bindService(localPlayerService, pushToTalkConnection, BIND_AUTO_CREATE);
    }
  }

  public final void startNotificationService() {
    // Started but not bound; it is ended only through stopNotificationService.
    if (AppUtils.isLoggedIn(this) && DeviceFeatures.isNotificationEnabled(this)) {
      Intent notificationServiceIntent = new Intent(this, getNotificationServiceClass());
      startService(notificationServiceIntent);
    }
  }

  /**
   * isStarted is only logged; the actual condition below requires messaging enabled and a
   * logged-in user. The service receives the login action with the profile's username, password
   * and host as extras.
   */
  public void startMessagingService2() {
    boolean isStarted =
        AppUtils.isMessagingEnabled(this) && Profile.isCredentialsMissing(this);
    Logger2.debug("start messaging service? " + isStarted);
    if (AppUtils.isMessagingEnabled(this) && AppUtils.isLoggedIn(this)) {
      Logger2.error("startMessagingService()");
      Intent messagingServiceIntent = new Intent(this, getMessagingServiceClass());
      messagingServiceIntent.setAction(
          "com.welsanor.messaging.services.MessagingService.initialize.login");
      messagingServiceIntent.putExtra(
          "com.welsanor.messaging.services.MessagingService.username",
          Profile.getUsername(this));
      messagingServiceIntent.putExtra(
          "com.welsanor.messaging.services.MessagingService.password",
          Profile.getPassword(this));
      messagingServiceIntent.putExtra(
          "com.welsanor.messaging.services.MessagingService.address",
          Profile.getHost(this));
      startService(messagingServiceIntent);
    }
  }

  /**
   * Bind the services.
   */
  public final void bindServices() {
    try {
      Logger2.log("bindServices Called");
      startRootService();
      startMessagingService2();
      startPushToTalkService();
      startNotificationService();
      Logger2.debug("Successfully binded services");
    } catch (Exception ex) {
      Logger2.error("Cannot bind services.");
    }
  }

  /**
   * Migrate old preferences
   */
  public final void migrateOldPreferences() {
    if (!DeviceFeatures.isUnifiedBuild()) {
      return;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    int oldVersion = sp.getInt("appVersion", Integer.MIN_VALUE);

    if (oldVersion < AppUtils.getVersionCode(this)) {
      if (oldVersion == 1080126) {
        Toast.makeText(this, "Need to login again for changes to take effect.", Toast.LENGTH_SHORT)
            .show();
        // Each old preference is copied to its new key, using the old key's value or a default,
        // and is applied before the forced sign-out.
        SharedPreferences.Editor edit = sp.edit();

        boolean enableVideoCalls = sp.getBoolean("Enable Video Phone Calls", true);
        edit.putBoolean(this.getString(R.string.pref_enable_disable_video_ui), enableVideoCalls);

        boolean mobileDataCalls = sp.getBoolean("Voice and Video Chat v6.4 and above", true);
        edit.putBoolean(this.getString(R.string.pref_mobile_data_for_call), mobileDataCalls);

        boolean roamingDataCalls = sp.getBoolean("Voice and Video Chat-roaming", false);
        edit.putBoolean(this.getString(R.string.pref_roaming_data_for_call), roamingDataCalls);

        boolean mobileDataFiles = sp.getBoolean("Send and Receive Attachments v6.4 and above",
            true);
        edit.putBoolean(this.getString(R.string.pref_mobile_data_for_attachments), mobileDataFiles);

        boolean roamingDataFiles = sp.getBoolean("Send and Receive Attachments-roaming", false);
        edit.putBoolean(this.getString(R.string.pref_roaming_data_for_attachments), roamingDataFiles);

        boolean sounds = sp.getBoolean("Sounds", true);
        edit.putBoolean(getString(R.string.pref_sounds), sounds);

        boolean vibrate = sp.getBoolean("Vibrate", true);
        edit.putBoolean(this.getString(R.string.pref_vibrate), vibrate);

        String notification =
            sp.getString("Notification Tone", RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_NOTIFICATION).toString());
        edit.putString(this.getString(R.string.pref_notification_tone), notification);

        String ringing = sp.getString("Ringing Tone", RingtoneManager.getActualDefaultRingtoneUri(
            this, RingtoneManager.TYPE_RINGTONE).toString());
        edit.putString(this.getString(R.string.pref_ringing_tone), ringing);

        edit.apply();

        // Forces a fresh login so the migrated settings take effect, as the toast tells the user.
        signOutAutomatically();
      }
    }
  }

  /**
   * While the feature flag is absent or true, MeetMe is switched on exactly when the last login
   * server version is at least 5.0 according to AppUtils.isVersionAtLeast. Because true is written
   * back, the check repeats on each onCreate.
   */
  public final void migrateMeetMeSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (prefs.getBoolean("com.welsanor.call.virtualmeeting.meetme.features", true)) {
      String serverVersion = AppUtils.getLastLoginServerVersion(this);
      AppUtils.isVersionAtLeast(serverVersion, "4.2");
      AppUtils.setMeetMeEnabled(this, AppUtils.isVersionAtLeast(serverVersion, "5.0"));
      prefs.edit().putBoolean("com.welsanor.call.virtualmeeting.meetme.features", true)
          .apply();
    }
  }

  /**
   * On sign out or applying auto sign out of app checkout at the root level
   */
  @Override
  public void signOut(boolean shouldUnregisterDevice, SignOutType signOutType) {
    // The parent class's sign-out runs first, whatever the arguments.
    super.signOut(shouldUnregisterDevice, signOutType);

    Logger2.debug("signOut: shouldUnregisterDevice: %s", shouldUnregisterDevice);
    Logger2.debug("signOut: signOutType: %s", signOutType);
    // With device unregistration requested, the rest is deferred: logoutStatusReceiver later calls
    // signOut(false, ...) or signOutAutomatically when the outcome broadcast arrives.
    if (shouldUnregisterDevice) {
      return;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    /*
     * Since a user can log out of his account with saved list,
     * We have to save the last username and password to fill in the edit text.
     * */
    String serverName = Profile.getAddress(this);
    String extension = Profile.getUsername(this);
    String pin = Profile.getPassword(this);
    // The match is looked up before the profile fields are blanked or replaced below, since the
    // search uses the current profile values.
    LoginCredentials savedCard = findCredentials(serverName, extension, pin);

    // Update the preference values
    SharedPreferences.Editor savedEditor = prefs.edit();
    // The plain "to show" login fields are emptied on every full sign-out.
    savedEditor.putString(this.getString(R.string.pref_username_toshow_key), "");
    savedEditor.putString(this.getString(R.string.pref_passwd_toshow_key), "");
    savedEditor.putString(this.getString(R.string.pref_domain_toshow_key), "");
    savedEditor.apply();

    // Update login credentials
    if (savedCard == null) {
      Profile.setUsername(this, "");
      Profile.setPassword(this, "");
      Profile.setAddress(this, "");
      Profile.setLoginServer(this, "");
      org.linphone.setup.AbstractLoginFragment.rememberMe = false;
      org.linphone.setup.AbstractLoginFragment.rememberPassword = false;
    } else {
      org.linphone.setup.AbstractLoginFragment.currentCredentials = savedCard;
      Profile.setUsername(this, savedCard.getExtension());
      Profile.setPassword(this, savedCard.getPin());
      Profile.setAddress(this, savedCard.getServerName());
      org.linphone.setup.AbstractLoginFragment.rememberMe = true;
      // if the password has a length to it, we can assume it has a value
      org.linphone.setup.AbstractLoginFragment.rememberPassword = savedCard.getPin() != null
          && savedCard.getPin().length() > 0;

      // copy the saved values for the edit text filling
      savedEditor.putString(this.getString(R.string.pref_username_toshow_saved_profile_key),
          Profile.getUsername(this));
      savedEditor.putString(this.getString(R.string.pref_passwd_toshow_saved_profile_key),
          Profile.getPassword(this));
      savedEditor.putString(this.getString(R.string.pref_domain_toshow_saved_profile_key),
          Profile.getAddress(this));
      savedEditor.commit();
    }

    AppUtils.setHealthcareHomeUrl(this, "");

    AppUtils.setPttLicense(this, true);

    // clear autostart preference
    SharedPreferences.Editor autoSignOutEditor = PreferenceManager
        .getDefaultSharedPreferences(this).edit();
    autoSignOutEditor.putBoolean(this.getString(R.string.pref_autostart_key), false);
    autoSignOutEditor.putBoolean(this.getString(R.string.pref_has_ptt_group), false);
    autoSignOutEditor.apply();

    // terminate all calls
    Core core = LinphoneManager.getCore();
    if (core != null) {
      core.terminateAllCalls();
    }

    stopCallService();
    stopRootService();
    stopPushToTalkService();
    stopNotificationService();
    ConferenceRepository.Companion.getInstance(this).clear();

    // clear schedule data
    ScheduleRepository scheduleRepository = ScheduleRepository.getInstance(this,
        ScheduleRemoteDataSource.Companion.getInstance(this, Boolean.TRUE, 0));
    scheduleRepository.clearCache();

    // The messaging service was started without binding, so a stopService is enough to end it.
    if (AppUtils.isMessagingEnabled(this)) {
      Intent messagingService = new Intent(this, getMessagingServiceClass());
      stopService(messagingService);
    }

    if (DeviceFeatures.isPushToTalkEnabled(this)) {
      // Push-to-talk builds reset the audio mode and request music focus again so audio is not
      // left in a call mode.
      releaseAudioTracks();
    }
    MeetingDependencies.INSTANCE.clearRepository();
    SessionCleaner.clearCaches(this);
    // ContactUtils and CallForwardSupport are initialised again once the session caches are gone.
    ContactUtils.init(this);
    CallForwardSupport.init(this);

    CallUtils.reset();

    // reset RetrofitClient settings
    RetrofitClient.clear();

    //reset Color Cache
    ColorCache.clearCaches();
    // Database and repository singletons are dropped so no instance opened for the signed-out user
    // is reused.
    ContactsCorporateDatabase.destroyInstance();
    ContactsDatabase.destroyInstance();
    MessageDatabase.resetInstance();
    MessageRepository.clearInstance();

    if (AppUtils.isCallParkingEnabled(this)) {
      Logger2.debug("clear CallParking");
      CallParkingManager parkingManager =
          CallParkingManager.getInstance(this);
      parkingManager.clearParkingSpots();
    }

    Logger2.debug("signOut cleared services and reset profile");

    // The dispatcher is released last so remote commands keep arriving until the teardown above is
    // done.
    releaseEventDispatcherManager();

    Logger2.debug("signOut complete: shouldUnregisterDevice : false");
  }

  public void signOutNormal(boolean shouldUnregisterDevice) {
    // Normal sign-out; with true the full cleanup waits for the unregister outcome broadcast.
    signOut(shouldUnregisterDevice, FrsipApplication.SignOutType.NORMAL);
  }

  public void wipeAndSignOut() {
    // Starts the wipe flow: signOut returns right after the parent class's work, and
    // logoutStatusReceiver performs remoteWipe and the remaining cleanup when the WIPE_OUT outcome
    // arrives.
    signOut(true, FrsipApplication.SignOutType.WIPE_OUT);
  }

  @Override
  public boolean isFcmEnabled() {
    // FCM is considered enabled exactly while a user is logged in.
    return AppUtils.isLoggedIn(this);
  }

  @Override
  public void checkAndRegisterDevice() {
    // Registration happens only when push notifications are enabled, FCM is supported and
    // push-to-talk is disabled.
    if (AppUtils.isPushNotificationEnabled(this) && FirebaseHelper.isFcmSupported(this)
        && !DeviceFeatures.isPushToTalkEnabled(this)) {
      super.checkAndRegisterDevice();
    }
  }

  @Override
  public void requestServerInfo(String address, final ServiceListener listener) {
    // The listener may be null; results are then dropped. A success forwards the fetched info as
    // the new address.
    HealthCarePresence.fetchServerInfo(this, address, new HealthCarePresence.Callback() {
      @Override
      public void onSuccess(String info) {
        if (listener != null) {
          listener.onAddressChanged(info);
        }
      }

      @Override
      public void onError(int errorCode, String errorMsg) {
        if (listener != null) {
          listener.onError(errorCode, errorMsg);
        }
      }
    });
  }

  /**
   * Opens the message list for the given conversation id.
   */
  @Override
  public void launchLoginScreen(Activity activity, String otherId) {
    // The activity class comes from the subclass, and the conversation id travels in the
    // "other_id" extra.
    Intent i = new Intent(activity, getMessageListActivityClass());
    i.putExtra("other_id", otherId);
    activity.startActivity(i);
  }

  public PushToTalkService getPushToTalkService() {
    return pushToTalkService;
  }

  /**
   * rootService is cleared even when nothing was bound, because a voluntary unbind does not
   * trigger onServiceDisconnected.
   */
  public final void unbindRootService() {
    if (rootServiceBound) {
      Logger2.error("unbind Root Service");
      unbindService(rootServiceConnection);
      rootServiceBound = false;
    }
    rootService = null;
  }

  /**
   * Starts monitoring the EventDispatcher hosts when backup hosts are configured.
   */
  public void startEventDispatcher() {
    /* Do we have backup servers?*/
    if (Profile.hasBackupServers(this) || !Profile.getBackupHost(this).isEmpty()) {

      /* Start up and select current index*/
      if (Profile.hasBackupServers(this)) {
        // One URL per backup server id, built from the profile host. A list position matches the
        // index carried by a failover event.
        ArrayList<String> hosts = new ArrayList<>();
        String baseIp = Profile.getHost(this);

        for (int i = 0; i < Profile.getBackupServerIds(this).size(); i++) {
          hosts.add(
              EventDispatcherManager.buildHostUrl(
                  baseIp,
                  Profile.getBackupServerIds(this).get(i)));
        }

        /* Register for observables for host change */
        if (failOverObserver != null) {
          getLasServices().getFailOverChannel().removeObserver(failOverObserver);
        }
        // The lambda captures this call's host list, so a later call with a changed server list
        // installs a new observer with the new list.
        failOverObserver = serverIndexEvent -> switchBackupHost(hosts, serverIndexEvent);
        getLasServices().getFailOverChannel()
            .observeForever(failOverObserver);

      } else {
        /* Register to listen to events */
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(availabilityReceiver, new IntentFilter("BROADCAST_AVAILABILITY_UPDATE"));
      }

    } else {
      Logger2.debug("No backup hosts. Won't monitor EventDispatcher");
    }
  }

  /**
   * Switches the EventDispatcher to the backup host at the received index.
   */
  public final void switchBackupHost(ArrayList<String> hosts, FailOverServer serverIndexEvent) {
    // Repeated events for the already selected index are ignored. Example: hosts [a, b, c],
    // selected -1, event 1 selects b and calls setHost(b); another event 1 is ignored. An index
    // outside the list throws IndexOutOfBoundsException from get().
    if (serverIndexEvent.getIndex() != selectedHostIndex) {
      selectedHostIndex = serverIndexEvent.getIndex();
      String host = hosts.get(selectedHostIndex);
      Logger2.debug("ED-LasServicesManager: Switching to index " + selectedHostIndex
          + ", host = " + host);

      // The selected index is recorded even when no manager exists.
      if (eventDispatcherManager != null) {
        //Reset using the following Host
        eventDispatcherManager.setHost(host);
      }
    } else {
      Logger2.debug("ED-LasServicesManager: gnoring switch to index %s", selectedHostIndex);
    }
  }

  public void initEventDispatcher() {
    // Only one manager is kept; a second call while one exists just logs.
    if (eventDispatcherManager == null) {
      //Init ED
      EventDispatcherManager eventDispatcherManager =
          new EventDispatcherManager(this, getClass().getSimpleName());

      //Set topics
      List<String> topics = new ArrayList<>();
      // The manager subscribes to the "Meetme" topic and connects with the current network token.
      topics.add("Meetme");

      //Connect
      eventDispatcherManager.connect(NetworkManager.getInstance(this).getToken(), topics);

      //Set for observables
      eventDispatcherManager.setCommandListener(new ManagerEventListener() {
        @Override
        public void onCommandReceived(EventDispatcherManager eventDispatcherManager,
                                      List<? extends Map<String, String>> commands) {
          Logger2.debug("onCommandReceived: " + commands.toString());
          // Commands are copied into a new list because the listener receives a wildcard-typed
          // list and the handler takes List<Map<String, String>>.
          handleEventCommands(new ArrayList<Map<String, String>>(commands));
        }
      });

      // The conference repository uses the same manager instance.
      ConferenceRepository
          .Companion
          .getInstance(this)
          .setDispatcherManager(eventDispatcherManager);

      // Presence events are attached only for last-login servers at version 5.3 or later.
      if (AppUtils.isVersionAtLeast(
          AppUtils.getLastLoginServerVersion(this),
          "5.3")) {
        PresenceHelper.Companion.getInstance(this).attachEventManager(eventDispatcherManager);
      }

      // The field is assigned only after setup, so releaseEventDispatcherManager cannot disconnect
      // a half-built manager.
      this.eventDispatcherManager = eventDispatcherManager;
    } else {
      Logger2.debug("EventDispatcherManager is already initialized. No need to initialize again");
    }
  }

  /**
   * Handle events like phone book changes remote wipe
   */
  public void handleEventCommands(List<Map<String, String>> commands) {
    for (Map<String, String> command : commands) {
      // Each command map is expected to hold one key; the first key from keySet is used and extras
      // are only logged. An empty map makes toArray()[0] throw.
      String key = (String) command.keySet().toArray()[0];
      String value = command.get(key);
      Logger2.debug("EventDispatcher received " + key + " command.");
      if (command.size() > 1) {
        Logger2.error("**WARNING** Command has more than one key. This won't be handled");
      }

      // The key selects the action and the value carries its argument, such as an avatar identity,
      // a device id, a group id, a call id or JSON.
      if (key.equals("Avatar")) {
        AvatarLoader.fetchAvatar(this, value, null);
      } else if (key.equals("Phonebook") || key.equals("updatePhonebook")) {
        Logger2.debug("Phonebook event received. Fetching contacts");

        // Unified builds sync through ContactSyncManager; other builds refetch the phonebook.
        if (DeviceFeatures.isUnifiedBuild()) {
          ContactSyncManager.getInstance(this)
              .syncContacts(this, true, DeviceFeatures.isUnifiedBuild());
        } else {
          FetchContacts.instance.execute(this, null);
        }
      } else if (key.equals("AppLogout")) {
        Logger2.debug("EventDispatcher value = " + value + ", == "
            + AppUtils.getPackageDeviceId(this));

        // Note that this event will be triggered too if a login happens on a different device.
        // Only sign out on local device if the key (device package name) field is empty (logout all)
        // or if this device package name is in the key field (logout self)
        boolean logoutAll = value == null || value.isEmpty();
        boolean logoutThis = value != null && value.equals(AppUtils.getPackageDeviceId(this));

        if (logoutAll || logoutThis) {
          Logger2.debug("EventDispatcher Performing automatic sign out");
          // The toast is posted to the main looper so it is shown from the main thread whatever
          // thread delivered the command.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(RootApplication.this, R.string.logged_out_because_of_other_devices,
                  Toast.LENGTH_LONG).show();
            }
          });

          signOutAutomatically();
        }
      } else if (key.equals("AppMinimumVersion")) {
        // The flag is set before the sign-out so later code can read why the user was signed out.
        minimumVersionRequired = true;

        signOutAutomatically();
      } else if (key.equals("updateBlocklist")) {
        BlocklistSync.Companion.sync(this, null);
      } else if (key.equals("updateBroadcastList")) {
        BroadcastListSync.Companion.sync(this, null);
      } else if (key.equals("updatePermission")) {
        PermissionSync.Companion.sync(this, Profile.getUsername(this), null);
      } else if (key.equals("updateIMGroup")) {
        // Reconnects messaging with the profile credentials and, when the response has a
        // "groupchat" array, reinitialises groups from it. Connection errors are ignored, and a
        // separate group fetch uses the command value.
        MessagingInitializer.connectAndInitialize(this, Profile.getUsername(this),
            Profile.getPassword(this), Profile.getHost(this), new MessagingInitializer.InitCallback() {
              @Override
              public void onSuccess2(JSONObject response) {
                try {
                  if (response.has("groupchat")) {
                    JSONArray groups = response.getJSONArray("groupchat");
                    MessageRepository.getInstance(RootApplication.this).launchInitGroups(groups);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onError(VolleyError e) {

              }
            });
        //lets get group information
        GroupRequests.Companion.fetchGroup(this, value, null);
      } else if (key.equals("updateExtraSettings")) {
        ExtraSettingsSync.Companion.sync(this, null);
      } else if (key.equals("remoteServerGroupchat")) {
        // Values without a ";" are ignored.
        if (value.contains(";")) {
          String groupId = value.split(";")[1];
          JoinGroup.execute(this, null);
        }
      } else if (key.equals("AppLogUpload")) {
        // Uploads logs on request and tells the user the outcome with a toast.
        RootApplication.uploadLogs(this, new LogUploadCallback() {
          @Override
          public void onSuccess3() {
            Toast.makeText(RootApplication.this, R.string.logs_successfully_sent_toast,
                Toast.LENGTH_LONG).show();
          }

          @Override
          public void onFailure() {
            Toast.makeText(RootApplication.this, R.string.error_sending_logs_toast,
                Toast.LENGTH_LONG).show();
          }
        });
      } else if (key.equals("AppLogoutWipe")) {
        wipeAndSignOut();
      } else if (key.equals("AppAnswerCall")
          || key.equals("AppHoldCall")
          || key.equals("AppResumeCall")
          || key.equals("AppUnmuteCall")
          || key.equals("AppMuteCall")) {
        handleAppCallAction(key, value);
      } else if (key.equals("AppBroadcastMessage")) {
        Logger2.forTag("announcement").debug("AppBroadcastMessage with json: %s", value);

        // The value must be JSON with all six announcement keys; any missing key throws
        // JSONException and the announcement is dropped with an error log.
        try {
          JSONObject json = new JSONObject(value);
          String broadcastId = json.getString("announcement.frSIPAnnouncementEventId");
          String message = json.getString("announcement.frSIPAnnouncementContent");
          String time = json.getString("announcement.frSIPAnnouncementTime");
          String senderName = json.getString("announcement.frSIPAnnouncementSenderName");
          String targetName = json.getString("announcement.frSIPAnnouncementTargetName");
          String title = json.getString("announcement.frSIPAnnouncementTitle");

          BroadcastAnnouncementHelper.Companion.broadcastAnnouncement(getApplicationContext(), broadcastId, message, time, senderName, targetName, title);
        } catch (JSONException e) {
          Logger2.error("AppBroadcastMessage: parsing exception: %s", e);
        }
      }
    }
  }

  /**
   * Ignores an empty id, a missing core or an id that matches no current call log. Answer is only
   * broadcast locally for the call UI to act on; hold and resume act on the call directly; mute
   * changes also broadcast UPDATE_MIC_STATE so the UI refreshes.
   */
  public final void handleAppCallAction(String msgTag, String callId) {
    if (callId == null || callId.length() == 0) {
      Logger2.error("handleAppCallAction " + msgTag + " for empty callId. Ignore.");
      return;
    }

    Call call = null;

    Core linphoneCore = LinphoneManager.getCore();
    if (linphoneCore == null) {
      Logger2.error("handleAppCallAction but linphone core is null. Ignore.");
      return;
    }

    for (Call c : linphoneCore.getCalls()) {
      // Calls whose log has no call id are skipped, and the first exact match wins.
      if (c.getCallLog().getCallId() != null && c.getCallLog().getCallId().equals(callId)) {
        call = c;
        break;
      }
    }

    if (call == null) {
      Logger2.error("handleAppCallAction but cannot find linphone call with call id %s", callId);
      return;
    }

    if (msgTag.equals("AppAnswerCall")) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(
          new Intent("com.welsanor.frsipmobile.application.APP_ANSWER_CALL_BROADCAST"));
    } else if (msgTag.equals("AppHoldCall")) {
      call.pause();
    } else if (msgTag.equals("AppResumeCall")) {
      call.resume();
    } else if (msgTag.equals("AppMuteCall")) {
      Logger2.debug("Remote MuteCall");
      call.setMicrophoneMuted(true);
      LocalBroadcastManager.getInstance(this).sendBroadcast(
          new Intent("com.welsanor.frsipmobile.application.UPDATE_MIC_STATE_BROADCAST"));
    } else if (msgTag.equals("AppUnmuteCall")) {
      Logger2.debug("Remote UnmuteCall");
      call.setMicrophoneMuted(false);
      LocalBroadcastManager.getInstance(this).sendBroadcast(
          new Intent("com.welsanor.frsipmobile.application.UPDATE_MIC_STATE_BROADCAST"));
    }
  }

  @Override
  public void signOutAutomatically() {
    Logger2.debug("clearSignOutPreferences");

    // Full local teardown first, then the login screen opens with a cleared task.
    signOut(false, FrsipApplication.SignOutType.NORMAL);

    Intent intent = new Intent().setClass(this, getLoginActivityClass());

    intent.putExtra(
        "com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE",
        false);
    intent.putExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", true);

    // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK removes
    // every activity of the signed-in session.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);

    Logger2.debug("Automatic sign out successful");
  }

  /**
   * Erases message files and data, records call history with the build's label, deletes local
   * contacts and saved credentials, and removes this extension's stored profiles. The login screen
   * then opens with the remote_wipe extra. Services are stopped separately by the signOut call
   * that follows in logoutStatusReceiver.
   */
  public void remoteWipe() {
    ConnectionManager connectionManager = ConnectionManager.getInstance(getApplicationContext());

    resetMessageRepository();
    refreshMessageRepository();

    recordCallHistory(CallHistoryLabels.labelFor(this, DeviceFeatures.isUnifiedBuild()));
    /* Reset local SQLite database of contacts */
    resetLocalDatabase();

    /* reset stored credentials */
    clearSavedCredentials();

    // Address and username are read here, before saveCredentials clears the profile.
    saveCredentials(Profile.getAddress(this), Profile.getUsername(this));

    Intent intent = new Intent().setClass(this, getLoginActivityClass());

    intent.putExtra(
        "com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE",
        false);
    intent.putExtra("remote_wipe", true);
    intent.putExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", true);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);

    Logger2.debug("Remote wipe executed");
  }

  /**
   * Deletes every stored profile for the extension; only if the database reports a deletion is the
   * matching entry also removed from the login fragment's list. The profile is cleared in either
   * case.
   */
  public final void saveCredentials(String serverName, String extension) {
    LoginCredentials details = new LoginCredentials(serverName, extension);

    /* Delete credentials from local database */
    DatabaseHandler db = DatabaseHandler.Companion.getInstance(this);
    if (db.deleteProfilesByExtension(extension)) {
      org.linphone.setup.AbstractLoginFragment.removeCredentials(details);
    }

    Profile.clear(this.getApplicationContext());
  }

  /**
   * Only for a logged-in user: RootService decides between a service start and a job, and the
   * messaging login service is started when messaging is enabled.
   */
  @Override
  public void clearSessionData() {
    Logger2.debug("startServices() in app level");

    if (AppUtils.isLoggedIn(this)) {
      Logger2.debug("isLoggedIn");

      RootService.startServiceOrJob(
          this,
          this.getRootServiceClass(),
          this.getJobServiceClass2());

      if (AppUtils.isMessagingEnabled(this)) {
        Logger2.debug("MessagingEnabled");
        FrsipMessagingService.startLoginService(this, this.getMessagingServiceClass(), this.getJobServiceClass());
      }
    }
  }

  @Override
  public ArrayList<ImUser> getArchivedConversations(String filter) {
    ContactDatabase database = new ContactDatabase(this);
    // Each contact map becomes one ImUser, in the iteration order of the returned map's values.
    Map<String, Map<String, String>> contacts = database.getContactMapByRepository(this, filter);

    ArrayList<ImUser> conversations = new ArrayList<>();

    for (Map<String, String> name : contacts.values()) {
      ImUser contactRecord = new ImUser(name);
      conversations.add(contactRecord);
    }

    return conversations;
  }

  @Override
  public ArrayList<ImUser> getUnreadConversations(String filter) {
    ContactDatabase database = new ContactDatabase(this);
    // Same conversion as above but over the IM contact map for the filter.
    Map<String, Map<String, String>> contacts = database.getImContactMap(this, filter);

    ArrayList<ImUser> conversations = new ArrayList<>();

    for (Map<String, String> name : contacts.values()) {
      ImUser contactRecord = new ImUser(name);
      conversations.add(contactRecord);
    }

    return conversations;
  }

  @Override
  public ArrayList<ImUser> getGroupConversations(String filter) {
    ContactDatabase database = new ContactDatabase(this);
    // Native contacts come back as a list, so the list order is kept.
    List<Map<String, String>> contacts = database.getNativeContacts(this, filter);

    ArrayList<ImUser> conversations = new ArrayList<>();

    for (Map<String, String> name : contacts) {
      ImUser contactRecord = new ImUser(name);
      conversations.add(contactRecord);
    }

    return conversations;
  }

  /**
   * Corporate contact search is not implemented; returns an empty list.
   */
  @Override
  public ArrayList<ImUser> searchCorporateContacts(String filter) {
    Logger2.error("searchCorporateContacts(searchKey: " + filter + ") not yet implemented");

    return new ArrayList<>();
  }

  @Override
  public ImUser findConversation(String conversationId) {
    ContactDatabase database = new ContactDatabase(this);
    // Builds the ImUser from the system contact record for the id.
    Map<String, String> contactInfo = database.getSystemContact(this, conversationId);

    return new ImUser(contactInfo);
  }

  @Override
  public ImUser findConversationById(String conversationId) {
    ContactDatabase database = new ContactDatabase(this);
    // Builds the ImUser from the native contact record for the id.
    Map<String, String> contactInfo = database.getNativeContact(this, conversationId);

    return new ImUser(contactInfo);
  }

  public PttGroup getCurrentGroup() {
    return currentGroup;
  }

  public void setCurrentGroup(PttGroup group) {
    currentGroup = group;
  }

  @Override
  public String formatDisplayName(String address) {
    // Unified builds read the contact database: no match returns the address; an empty full name
    // is built from first and last names, ordered by the contacts sort setting. Example: first A,
    // last B gives "A B" for setting 0 and "B A" otherwise. Other builds use the phonebook display
    // name when non-empty, or else the address.
    if (DeviceFeatures.isUnifiedBuild()) {
      ContactDatabase contactDatabase = new ContactDatabase(this);
      ContactDatabase contactDetail = contactDatabase.getContactByIm(address);
      if (contactDetail == null) {
        return address;
      }

      if (contactDetail.getFullNameText().isEmpty()) {
        if (AppUtils.getContactsOrderBy(this) == 0) {
          return contactDetail.getFirstNameText() + " " + contactDetail.getLastNameText();
        } else {
          return contactDetail.getLastNameText() + " " + contactDetail.getFirstNameText();
        }
      }

      return contactDetail.getFullNameText();
    } else {
      PhonebookContact contact = FetchContacts.instance.getContactByImUser(this, address);
      String displayName = contact.getDisplayName(this);

      if (!displayName.isEmpty()) {
        return displayName;
      }
    }

    return address;
  }

  @Override
  public String getDisplayNameByNumber(String number) {
    if (DeviceFeatures.isUnifiedBuild()) {
      // Unified builds read the name from the contact database; other builds take the phonebook
      // display name.
      return new ContactDatabase(this).getNameByNumber(number);
    }
    return FetchContacts.instance.getContactByNumber(this, number).getDisplayName(this);
  }

  @Override
  public void loadAvatar(final ImageView profile, String senderIdentity, boolean enableCache,
                         int height) {
    // Without a callback the plain loader is used.
    loadAvatarWithCallback(profile, senderIdentity, enableCache, height, null);
  }

  @Override
  public void loadAvatarWithCallback(final ImageView profile, String senderIdentity, boolean enableCache,
                                     int height, final FrsipApplication.LogoutCallback callback) {
    // With a callback, the image library's success and error results map to onSuccess and
    // onFailure of the given callback.
    if (callback == null) {
      AvatarLoader.loadAvatar(this, profile, senderIdentity, height, enableCache);
    } else {
      AvatarLoader.loadAvatarWithCallback(this, profile, senderIdentity, height, enableCache,
          new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
              callback.onSuccess();
            }

            @Override
            public void onError() {
              callback.onFailure();
            }
          });
    }
  }

  @Override
  public void loadImage(final ImageView profile, String url, boolean enableCache,
                        final int width, final int height) {
    // Delegates with no callback.
    loadImageWithCallback(profile, url, enableCache, width, height, null);
  }

  @Override
  public void loadImageWithCallback(final ImageView profile, String url, boolean enableCache,
                                    final int width, final int height, final FrsipApplication.LogoutCallback callback) {
    if (callback == null) {
      // Both loader calls take width, cache flag and height in that order.
      AvatarLoader.loadAvatarSized(this, profile, url, width, enableCache, height);
    } else {
      AvatarLoader.loadAvatarInto(this, profile, url, width, enableCache, height,
          new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
              callback.onSuccess();
            }

            @Override
            public void onError() {
              callback.onFailure();
            }
          });
    }
  }

  @Override
  public String getAppId() {
    // The application's name is used as the app id.
    String filePath = AppUtils.getAppName(this);
    Logger2.debug("filePath = " + filePath);
    return filePath;
  }

  @Override
  public Class<? extends Activity> getContactChooserClass() {
    return ContactChooserActivity.class;
  }

  @Override
  public Map<String, Boolean> getFeatureFlags() {
    Map<String, Boolean> featureFlags = new HashMap<>();
    // The corporate flag needs both the corporate contacts source reported by ContactUtils and a
    // build type that allows corporate contacts.
    featureFlags.put("system-contacts-support", ContactUtils.isSystemSupported(this));
    featureFlags.put("native-contacts-support", isNativeContactsSupported());
    featureFlags.put("corporate-contacts-support",
        ContactUtils.hasWelsanorContacts(this) && isCorporateContactsSupported());

    return featureFlags;
  }

  @Override
  public Map<String, String> getUserSettings(String userId) {
    Map<String, String> userSettings = new HashMap<>();

    // Unified builds put the full name under "firstName" only; other builds put first and last
    // names when either is non-blank. An unknown user yields an empty map.
    if (DeviceFeatures.isUnifiedBuild()) {
      ContactDatabase db = new ContactDatabase(this);
      ContactDatabase contact = db.getContactByIm(userId);
      if (contact != null && !contact.getFullNameText().isEmpty()) {
        userSettings.put("firstName", contact.getFullNameText());
      }
    } else {
      PhonebookContact contact = FetchContacts.instance.getContactByImUser(this, userId);
      if (contact != null && (!contact.getFirstName().trim().isEmpty()
          || !contact.getLastName().trim().isEmpty())) {
        userSettings.put("firstName", contact.getFirstName());
        userSettings.put("lastName", contact.getLastName());
      }
    }

    return userSettings;
  }

  /**
   * Opens the contact view for the given IM user.
   */
  @Override
  public void showNotification(Context context, String userId) {
    PhonebookContact contact = FetchContacts.instance.getContactByImUser(this, userId);
    // An empty contact id means the phonebook has no entry for the user, so nothing opens.
    if (!contact.getContactId().isEmpty()) {
      ContactViewActivity.Companion.start(context, contact, false, false);
    } else {
      Logger2.debug("No contact for imUser = " + userId + ". Ignoring");
    }
  }

  public final void recordCallHistory(final String apiHost) {
    // The label chosen by remoteWipe is passed through as the host argument.
    CallHistoryManager.Companion.recordCall(getApplicationContext(), apiHost);
  }

  public final void applyAudioSettings() {
    // Server-side conference is enabled only when the last login server is at least 5.1.1 and
    // CallUtils reports conference support.
    boolean isVersionAtLeast511 = AppUtils.isVersionAtLeast(
        AppUtils.getLastLoginServerVersion(this),
        "5.1.1");
    boolean isServerConferenceEnabled = isVersionAtLeast511 && CallUtils.isConferenceSupported();

    AppUtils.setServerConferenceEnabled(this, isServerConferenceEnabled);
  }

  public final void releaseAudioTracks() {
    // Puts audio back to normal mode and requests music-stream focus with no listener; a refused
    // request is only logged.
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_NORMAL);
    if (audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      Logger2.error("requestAudioFocus = AUDIOFOCUS_REQUEST_FAILED");
    }
  }

  public void setDoNotDisturb(boolean enabled) {
    Core core = LinphoneManager.getCoreSafely();

    // The XML body sets the doNotDisturbOn element to the literal "true" or "false" from the flag.
    String offDndBody = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
        + "<SetDoNotDisturb xmlns=\"http://www.ecma-\n"
        + "international.org/standards/ecma-323/csta/ed3\">\n"
        + "<device>5550100100</device>\n"
        + "<doNotDisturbOn>" + enabled + "</doNotDisturbOn>\n"
        + "</SetDoNotDisturb>";

    // The body is sent as an application/x-as-feature-event+xml payload.
    Content content = Factory.instance().createContent();
    content.setType("application");
    content.setSubtype("x-as-feature-event+xml");
    content.setUtf8Text(offDndBody);

    // The same rebuild as subscribeCallDnd, except that the new SUBSCRIBE carries the DND body.
    if (core != null && !DeviceFeatures.isUnifiedBuild()) {
      if (dndSubscription != null) {
        Logger2.debug("clearing existing Call DND subscription");
        dndSubscription.terminate();
        dndSubscription = null;
      }

      Logger2.debug("create Call DND subscription");
      int expires = 3600; // seconds
      if (core.getDefaultProxyConfig() != null
          && core.getDefaultProxyConfig().getIdentityAddress() != null) {
        dndSubscription = core.createSubscribe(
            core.getDefaultProxyConfig().getIdentityAddress(),
            "as-feature-event",
            expires);
        Logger2.debug("sendSubscribeStatus: " + dndSubscription.sendSubscribe(content));
      }
    }
  }

  public void stopCallService() {
    Intent callService = new Intent(Intent.ACTION_MAIN);
    // The service class is the one registered with CallManager in onCreate; stop failures are
    // logged rather than thrown.
    callService.setClass(this, CallManager.getInstance().getCallServiceClass());
    Logger2.debug("Stopping CallService via stopService(...) API");

    try {
      stopService(callService);
    } catch (Exception ex) {
      Logger2.error("Unable to stop CallService. Exception Message: %s",
          ex.getMessage());
    }
  }

  @Override
  public void restartServices() {
    super.restartServices();
  }

  @Override
  public AndroidInjector<? extends DaggerApplication> applicationInjector(
      ) {
    // The Dagger graph for the application comes from the contacts component factory.
    return ContactsComponent.factory().create(this);
  }

  public void reinjectDagger(
      ) {
    // A new component is created and injected into this application so bindings reflect the
    // logged-in state.
    Logger2.debug("Login finished. Reinjecting Dagger");

    ContactsComponent.factory().create(this).inject(this);
  }

  //abstract methods
  public abstract Class<? extends RootService> getRootServiceClass();

  /**
   * Used by clearSessionData and the doze receiver.
   */
  public abstract Class<? extends RootJobService> getJobServiceClass2();

  /**
   * Given to CallManager in onCreate.
   */
  public abstract Class<? extends FrsipCallService> getCallServiceClass();

  /**
   * Given to CallManager in onCreate together with the call service class.
   */
  public abstract Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass();

  /**
   * Started and stopped by the notification service helpers when the feature is enabled.
   */
  public abstract Class<? extends FrsipNotificationService> getNotificationServiceClass();

  /**
   * Opened by launchLoginScreen.
   */
  public abstract Class<? extends MessageListActivity> getMessageListActivityClass();

  /**
   * Handed to PlayServicesChecker in onCreate.
   */
  public abstract Class<? extends Service> getBackgroundServiceClass();

  /**
   * Receives the outcome of uploadLogs: onSuccess3 when the upload succeeds, onFailure when it
   * fails.
   */
  public interface LogUploadCallback {
    void onSuccess3();

    void onFailure();
  }
}
