/*
 * Drives the settings screen: it fills a SettingsView from preferences, the schedule repository
 * and the calling and messaging singletons, and turns user choices into server requests and local
 * broadcasts. start() is the entry point and branches on offline: when false it loads either the
 * schedule list (preloaded) or the number id and then the call forward, and each of these outcomes
 * goes to onRegistrationDone, which for preloaded presenters then calls loadContacts to fill the
 * destination list and pick the display by the stored mode. The status, reset and follow requests
 * share one callback shape that clears a progress flag, calls start() again and refreshes the
 * view. Many view calls are guarded by isActive(), and subclasses supply the three activity
 * classes.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.network.LogoutAllDevices;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.settings.network.http.ScheduleFetcher;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.preference.AvatarPreference;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.linphone.RootApplication;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.linphone.core.RegistrationState;

/**
 * This class handles all the business logic required by the settings screen.
 */
public abstract class SettingsPresenter implements BasePresenter, ContactsNavigator, AvatarPreference.AvatarInfo
{

    /**
     * Navigation requests that are carried out by the hosting activity.
     */
    public interface CallActionListener
    {

        void openHelp();

        void openLicenses();

        void openFeedback();

        void openTutorial();

        void openAbout();
    }

    /**
     * Same object as context, kept with its Application type so sign-out and display-name
     * formatting can check for RootApplication.
     */
    public Application app;
    public Context context;
    /**
     * The constructor registers this presenter with the view through setPresenter.
     */
    public final SettingsView view;
    /**
     * Source of schedules, statuses, the number id and call-forward state, and the target of every
     * forwarding change made here.
     */
    public ScheduleRepository service;
    public CallActionListener actions;

    public SharedPreferences prefs;
    /**
     * Label of the follow-my-schedule entry: it heads the destination list, and onFollowChanged
     * compares the picked name against it to tell following the schedule apart from forwarding to
     * a number.
     */
    public CharSequence followLabel;
    /**
     * Decides whether refreshCallUi shows the voice options during its one-time setup.
     */
    public boolean voiceEnabled = true;
    /**
     * When false, start() skips the number-id load and onRegistrationDone keeps the status
     * settings disabled.
     */
    public boolean allowCallback = true;
    /**
     * Turns on the presence request in start() and the presence rows in refreshCallUi.
     */
    public boolean notifyEnabled = false;
    /**
     * Chooser created by ImageOptionClickListener for the current avatar pick, held here so the
     * image flow can reach it.
     */
    public ImageChooserManager currentMedia;
    /**
     * Selects the branch in start() and refreshCallUi: true reads local preferences and
     * registration state, false talks to the schedule service.
     */
    public boolean offline = false;
    /**
     * Asked for a permission before the avatar image options are shown.
     */
    public PermissionRequester chooser;
    /**
     * When true, signing out asks the view for confirmation before endAllCalls can run.
     */
    public boolean hangupOnBack = false;
    /**
     * True makes start() load the schedule list and onRegistrationDone follow up with
     * loadContacts; false uses the number-id path and hides the status category.
     */
    public boolean preloaded = false;
    /**
     * Names shown in the destination list with followLabel first; replaced as a whole on each
     * status load.
     */
    public List<CharSequence> displayNames = new ArrayList<>();
    /**
     * Changed only by setBusy from loadCredentials.
     */
    public boolean busy = false;
    /**
     * Stays true until the first preloaded start(); it gates the credential load and the one-time
     * view setup in refreshCallUi.
     */
    public boolean needsSetup = true;

    /**
     * A Handler created this way is bound to the looper of the thread that builds the presenter.
     */
    public Handler uiHandler = new Handler();

    /**
     * Today's schedules and the scheduling mode (a ScheduleFetcher mode) of the last load.
     */
    private List<TimelineEntry> contacts = new ArrayList<>();
    /**
     * Holds DEFAULT_MODE until the first successful loadSchedules replaces it.
     */
    private int pendingChoice = ScheduleFetcher.DEFAULT_MODE;

    public SettingsPresenter(Application application,
                             SettingsView view, ScheduleRepository service,
                             boolean voiceEnabled, boolean allowCallback, boolean notifyEnabled,
                             boolean offline, boolean hangupOnBack, boolean preloaded,
                             CallActionListener listener, PermissionRequester chooser)
    {
        this.context = application;
        this.app = application;
        this.view = view;
        // Runs before service, prefs and the flags below are assigned, so setPresenter must not
        // call back into methods that use them.
        this.view.setPresenter(this);
        this.service = service;
        // Resolved once; later comparisons and the destination list use this same CharSequence.
        this.followLabel = context.getString(R.string.follow_my_schedule);
        this.voiceEnabled = voiceEnabled;
        this.allowCallback = allowCallback;
        this.notifyEnabled = notifyEnabled;
        this.offline = offline;
        this.actions = listener;
        this.hangupOnBack = hangupOnBack;
        // These preferences hold the ringing tone, notification tone, simultaneous call, mobile
        // data and push-to-talk values read and written below.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.chooser = chooser;
        this.preloaded = preloaded;
    }

    /**
     * Loads the saved {@link LoginCredentials} on the device. This will only attempt to
     * load them from the database if they were not loaded by a previous {@link AbstractLoginFragment}.
     */
    private void loadCredentials()
    {
        // busy goes false while credentials are read and true once done, which is what lets
        // isSignOutAllowed pass.
        setBusy(false);
        //See if there are saved credentials, otherwise, read them from the database
        ArrayList<LoginCredentials> savedCredentials = AbstractLoginFragment.savedCredentials;
        // A null or empty shared list counts as not loaded; only then is the database read, and
        // its result becomes the shared list for later callers.
        if (savedCredentials == null || savedCredentials.size() < 1)
        {
            AbstractLoginFragment.savedCredentials = DatabaseHandler.Companion.getInstance(context).getAllProfiles();
        }
        setBusy(true);
    }

    /**
     * Resets the status on the server, using the first contact when there is one.
     */
    private void startCallFlow()
    {

        // One callback serves both branches below; on either result it clears the reset progress,
        // calls start() to reload state and refreshes the view.
        OverrideCallback nextFlow = new OverrideCallback()
        {
            @Override
            public void onError(boolean noPermission, String errorMessage)
            {
                if (view.isActive()) view.setResetProgress(false);
                if (noPermission) SettingsPresenter.this.showNoPermissionMessage();
                SettingsPresenter.this.showToast(errorMessage);
                // Reloading through start() even after a failure rebuilds the view from what the
                // service reports instead of the attempted change.
                SettingsPresenter.this.start();
                if (view.isActive()) view.refresh();
            }

            @Override
            public void onSuccess()
            {
                view.setResetProgress(false);
                SettingsPresenter.this.start();
                view.refresh();
                // After a successful reset the status actions are hidden, and the schedule actions
                // come back only when the service has scheduling enabled.
                view.hideStatusActions();
                if (service.isScheduleEnabled())
                    view.showScheduleActions();
            }
        };

        // The progress set here is cleared by nextFlow on success or failure.
        view.setResetProgress(true);
        // With no contacts the plain reset is sent. Otherwise only the first contact is used.
        if (getContacts().size() == 0)
        {
            service.disableCallForward(nextFlow);
        } else
        {
            service.disableEntryCallForward(getContacts().get(0), nextFlow);
        }
    }

    /**
     * Sends the given status to the server.
     *
     * @param number : The status to send.
     */
    private void dialFollowNumber(String number)
    {
        // Status progress stays on until the service answers; both callbacks clear it before
        // reloading through start().
        view.setStatusProgress(true);
        service.setCallForward(number, new OverrideCallback()
        {
            @Override
            public void onError(boolean noPermission, String errorMessage)
            {
                if (view.isActive()) view.setStatusProgress(false);
                if (noPermission) SettingsPresenter.this.showNoPermissionMessage();
                SettingsPresenter.this.showToast(errorMessage);
                SettingsPresenter.this.start();
                if (view.isActive()) view.refresh();
            }

            @Override
            public void onSuccess()
            {
                view.setStatusProgress(false);
                SettingsPresenter.this.start();
                view.refresh();
            }
        });
    }

    /**
     * Sends the forwarding choice to the server.
     *
     * @param messaging Whether calls are forwarded to {@code number} instead of following the schedule.
     * @param number    A String containing the destination to forward to.
     */
    private void sendFollowRequest(final boolean messaging, String number)
    {
        // Both callbacks clear the follow progress; onFollowChanged updates the shown choice right
        // after this call without waiting for the answer.
        view.setFollowProgress(true);

        service.setSimpleMode(messaging, number, new OverrideCallback()
        {
            @Override
            public void onError(boolean noPermission, String errorMessage)
            {
                if (view.isActive()) view.setFollowProgress(false);
                if (noPermission) SettingsPresenter.this.showNoPermissionMessage();
                SettingsPresenter.this.showToast(errorMessage);
                SettingsPresenter.this.start();
                if (view.isActive()) view.refresh();
            }

            @Override
            public void onSuccess()
            {
                view.setFollowProgress(false);
                SettingsPresenter.this.start();
                view.refresh();
            }
        });
    }

    /**
     * Updates the contacts/destinations part of the view and refreshes it with data from
     * {@link #service}.
     */
    public void loadContacts()
    {

        // Statuses arrive keyed by number, and each value's name becomes a display label.
        service.loadStatuses(new StatusListener()
        {
            @Override
            public void onLoadFailed(boolean noPermission, String errorMessage)
            {
                if (noPermission) showNoPermissionMessage();
                showToast(errorMessage);
                if (view.isActive()) view.setFollowingSchedule(false);
                if (view.isActive()) view.refresh();
            }

            @Override
            public void onStatusesLoaded(Map<String, CallStatus> status)
            {
                // formatted and numbers run in parallel: index 0 holds followLabel in both, and
                // each later index pairs a status name with its key. For a map with "100" mapped
                // to a status named Front desk, the view gets names [follow label, Front desk] and
                // values [follow label, 100].
                List<CharSequence> formatted = new ArrayList<>();
                List<CharSequence> numbers = new ArrayList<>();

                formatted.add(followLabel);
                numbers.add(followLabel);
                // The list order is the map's iteration order.
                for (Map.Entry<String, CallStatus> entry : status.entrySet())
                {
                    formatted.add(entry.getValue().getName());
                    numbers.add(entry.getKey());
                }

                // Only the names are kept here; the numbers go to the view alone.
                displayNames = formatted;
                view.setDestinations(formatted.toArray(new CharSequence[formatted.size()]), numbers.toArray(new CharSequence[numbers.size()]));

                // SIMPLE_MODE and CALL_FORWARD_MODE both read the first contact, so they need a
                // non-empty contact list. DEFAULT_MODE is handled like OVERRIDE_MODE. Any other
                // value changes nothing here apart from the refresh below.
                switch (getPendingChoice())
                {
                    case ScheduleFetcher.SIMPLE_MODE:
                        showStatus(getContacts().get(0).getCallStatus().getName());
                        break;
                    case ScheduleFetcher.OVERRIDE_MODE:
                        refreshFollowStatus();
                        break;
                    case ScheduleFetcher.CALL_FORWARD_MODE:
                        showCallStatus(getContacts().get(0).getCallForwardTo());
                        break;
                    case ScheduleFetcher.DEFAULT_MODE:
                        refreshFollowStatus();
                        break;
                }

                if (view.isActive()) view.refresh();
            }
        });
    }

    /**
     * Sends the given status, or resets it when none is given.
     */
    public void dialOrStart(String number)
    {
        // Null or empty numbers take the reset path; anything else, even a string of spaces such
        // as " ", is sent as a status.
        if (number == null || number.isEmpty() || number.length() == 0)
        {
            startCallFlow();
        } else
        {
            dialFollowNumber(number);
        }
    }

    public void showTutorial()
    {
        actions.openTutorial();
    }

    public void showAbout()
    {
        actions.openAbout();
    }

    /**
     * This return compiles only because RootStatusActivity extends FrsipStatusActivity; the same
     * holds for the two getters below.
     */
    public Class<? extends FrsipStatusActivity> getFrsipStatusClass()
    {
        return getStatusActivityClass();
    }

    public Class<? extends FrsipTimeslotActivity> getFrsipTimeslotClass()
    {
        return getTimeslotActivityClass();
    }

    public Class<? extends FrsipTodayScheduleActivity> getFrsipTodayScheduleClass()
    {
        return getTodayScheduleActivityClass();
    }

    public void showHelp()
    {
        actions.openHelp();
    }

    @Override
    public boolean isSignOutAllowed()
    {
        // busy only becomes true after loadCredentials has run, so sign-out is refused until
        // start() has loaded credentials at least once.
        return busy;
    }

    @Override
    public void onSignOut()
    {
        // With hangupOnBack the view asks for confirmation first; otherwise endAllCalls runs,
        // which still asks the view when calls are active.
        if (hangupOnBack)
            view.showSignOutConfirmation();
        else
            endAllCalls();
    }

    public void showFeedback()
    {
        actions.openFeedback();
    }

    public void showLicenses()
    {
        actions.openLicenses();
    }

    public void onFollowChanged(CharSequence name)
    {
        // Any name other than followLabel is taken as a destination number.
        if (name.equals(followLabel))
        {
            // The follow request carries an empty number, and the schedule display is shown at
            // once, before the server replies.
            sendFollowRequest(false, "");
            refreshFollowStatus();
        } else
        {
            // Concatenation turns any CharSequence into a String.
            String number = "" + name;
            sendFollowRequest(true, number);
            showCallStatus(number);
        }
    }

    /**
     * Common end of each start() load: a failure shows the permission message or logs the error,
     * then marks the load failed; success or not, it enables status settings, stops loading,
     * refreshes and, when preloaded, loads contacts.
     */
    public void onRegistrationDone(boolean success, boolean noChatError,
                                   String errorMessage)
    {
        if (!success)
        {
            if (noChatError)
            {
                showNoPermissionMessage();
            } else
            {
                showToast(errorMessage);
            }
            view.showLoadFailed();
        }
        // For example allowCallback true with a permission failure gives disabled settings; on
        // success noChatError is false, so the setting equals allowCallback.
        boolean chatAllowed = allowCallback && !noChatError;
        view.setStatusSettingsEnabled(chatAllowed);

        view.setLoading(false);
        view.refresh();
        // Runs even after a failed load, so loadContacts then works from whatever contacts and
        // mode the last successful load left.
        if (preloaded) loadContacts();
    }

    public void registerAppListener()
    {
        // Uploads the logs and reports the result to the view only while it is still active.
        RootApplication.uploadLogs(context, new RootApplication.LogUploadCallback()
        {
            @Override
            public void onSuccess3()
            {
                if (view.isActive()) view.showLogsUploaded();
            }

            @Override
            public void onFailure()
            {
                if (view.isActive()) view.showLogsUploadFailed();
            }
        });
    }

    public void updateRegistrationStatus(RegistrationState state)
    {
        // Starts as not registered; the Ok state shows the fixed extension, or the generic
        // registered text when no extension is set.
        String status = context.getString(R.string.not_registered);
        if (state == RegistrationState.Ok)
        {
            status = Profile.getFixedExtension(context).isEmpty() ? context.getString(R.string.registered) : Profile.getFixedExtension(context);
        }

        if (view.isActive()) view.showRegistrationStatus(status);
    }

    /**
     * Ends all ongoing calls, asking for confirmation first when there are any, and signs out.
     */
    public void endAllCalls()
    {
        // Read once to decide on confirmation; the runnable reads the core again because it may
        // run later from the view's confirmation.
        Core core = LinphoneManager.getCore();
        Runnable signOut = new Runnable()
        {
            @Override
            public void run()
            {
                Core core = LinphoneManager.getCore();
                if (core != null) core.terminateAllCalls();

                // Only a RootApplication is signed out; with any other Application type the
                // runnable just ends the calls.
                if (app instanceof RootApplication)
                    ((RootApplication) app).signOutNormal(true);
            }
        };

        // A null core or zero calls signs out at once; otherwise the runnable is handed to the
        // view's confirmation.
        if (core != null && core.getCallsNb() > 0)
        {
            Logger2.info("on going call, size: %d", core.getCallsNb());
            view.confirmEndCalls(signOut);
        } else
            signOut.run();
    }


    public void updateXmppStatus()
    {
        if (view.isActive()) view.showXmppStatus(XmppConnectionUtils.getInstance(context).getConnectionState().toString());
    }

    /**
     * The text is shown first, then the presence with the given id and message is published.
     */
    public void showInfo(final int id, final String info)
    {
        if (view.isActive()) view.showPresenceStatus(info);

        PresenceUpdater.setStatusWithMessage(context, id, info, null);
    }

    /**
     * Only id 0 is applied: it clears the shown presence text, publishes presence 0 and returns
     * true. Any other id returns false, and the view's presence selection is reset on a later turn
     * of this thread's message loop, after the caller has returned.
     */
    public boolean onPermissionResult(final int cmdId)
    {
        if (cmdId == 0)
        {
            if (view.isActive()) view.showPresenceStatus("");

            PresenceUpdater.setStatus(context, cmdId, null);
        } else
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.resetPresenceSelection();
                }
            });

            return false;
        }
        return true;
    }

    /**
     * Logs out all devices for the current username; on success it signs out with false, where
     * endAllCalls passes true.
     */
    public void reconnectAccount()
    {
        view.setLogoutProgress(true);
        LogoutAllDevices.logoutAllDevices(context, Profile.getUsername(context), new LogoutAllDevices.LogoutCallback()
        {
            @Override
            public void onSuccess()
            {
                if (app instanceof RootApplication)
                    ((RootApplication) app).signOutNormal(false);
                if (view.isActive()) view.setLogoutProgress(false);
            }

            @Override
            public void onError(String errorMessage)
            {
                // Failure is shown only while the view is active; otherwise the progress flag is
                // left as it was.
                if (view.isActive())
                {
                    view.setLogoutProgress(false);
                    view.showLogoutFailed();
                }
            }
        });
    }

    public void updateRingingToneTitle()
    {
        String defaultTone = RingtoneUtils.getDefaultRingtoneUri(context);
        // The saved tone falls back to the system default ringtone URI.
        String ringingTone = prefs.getString(context.getString(R.string.pref_ringing_tone), defaultTone);

        String defaultText = context.getString(R.string.ringtone_default);

        // On Oreo or later every saved value is looked up through RingtoneManager; before Oreo the
        // marker string compared here shows ringtone_default instead. Example: before Oreo with
        // the marker saved the title is the default text, and with any other URI saved it is that
        // ringtone's title.
        String ringingToneName = DeviceFeatures.isOreoOrLater() || !ringingTone.equals("com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE") ?
                RingtoneManager.getRingtone(context, Uri.parse(ringingTone)).getTitle(context) : defaultText;

        view.showRingingTone(ringingToneName);
    }

    public void setRingingTone(String path)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_ringing_tone), path);
        // apply() writes to disk later but updates the in-memory preferences at once, so the title
        // refresh below already sees the new path.
        editor.apply();

        updateRingingToneTitle();
    }

    public void stopVideo()
    {
        view.openSystemSettings();
    }

    /**
     * Only updates the view; nothing is stored here.
     */
    public void setVibrate(boolean vibrate)
    {
        if (view.isActive())
        {
            if (vibrate)
                view.showVibrateEnabled();
            else
                view.showVibrateDisabled();
        }
    }

    public void updateNotificationTone()
    {
        // The tone URI comes from AppSettings rather than from prefs directly, though
        // setNotificationTone writes it to prefs.
        view.showNotificationTone(RingtoneManager.getRingtone(context, AppSettings.getInstance().getNotificationToneUri(context)).getTitle(context));
    }

    public void setNotificationTone(String path)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_notification_tone), path);
        editor.apply();

        updateNotificationTone();
    }

    /**
     * Broadcasts the new push-to-talk value for DND mode. Where the device needs it, turning
     * it on also turns off push-to-talk controlled with the headset.
     *
     * @param newValue The new value for the DND mode as a boolean
     */
    public void broadcastPushToTalkDnd(boolean newValue, Activity activity)
    {
        // Every push-to-talk broadcast uses this one action with a different boolean extra, sent
        // through LocalBroadcastManager, so only receivers in this process get it.
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_DND", newValue);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        // On devices without headset support in DND, turning DND on also stores headset control as
        // off and broadcasts foreground and bluetooth push-to-talk as off; turning it off only
        // re-enables the headset option and leaves those settings as they are.
        if (!DeviceFeatures.supportsHeadsetWithDnd())
        {
            if (newValue)
            {
                prefs.edit().putBoolean("preference_push_to_talk_controlled_with_headset", false).apply();
                setPushToTalk(false, activity);

                view.disableHeadsetPushToTalk();
            } else
            {
                view.enableHeadsetPushToTalk();
            }
        }
    }

    /**
     * Broadcasts the new push-to-talk value for bluetooth.
     *
     * @param newValue The new value for the push-to-talk controller as a boolean.
     */
    public void broadcastPushToTalkBluetooth(boolean newValue, Activity activity)
    {
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_BLUETOOTH", newValue);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the new push-to-talk value for foreground mode.
     *
     * @param newValue The new value for the foreground mode as a boolean.
     */
    public void broadcastPushToTalkForeground(boolean newValue, Activity activity)
    {
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_FOREGROUND", newValue);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the new push-to-talk value for both foreground mode and bluetooth.
     *
     * @param newValue The new value for the push-to-talk control
     */
    public void setPushToTalk(boolean newValue, Activity activity)
    {
        // Foreground first, then bluetooth, as two separate broadcasts with the same value.
        broadcastPushToTalkForeground(newValue, activity);
        broadcastPushToTalkBluetooth(newValue, activity);
    }

    @Override
    public String getName()
    {
        // The messaging username comes first, the profile username when that is empty, and a
        // RootApplication may then reformat either.
        String username = Messaging.getInstance().getUsername(context);

        if (username.isEmpty())
            username = Profile.getUsername(context);

        if (app instanceof RootApplication)
            username = ((RootApplication) app).formatDisplayName(username);

        return username;
    }

    @Override
    public String getSummary()
    {
        // The same value is passed as the owner of avatar uploads.
        return Messaging.getInstance().getSafeJid(context);
    }

    public void refreshAvatar()
    {
        view.refreshAvatar();
    }

    public void pickImage(Activity activity)
    {
        // The image options dialog appears only after the grant, through
        // ImageOptionsCallback.onPermissionGranted.
        chooser.requestPermission(1, new ImageOptionsCallback(this, activity));
    }

    public void setVideoCall()
    {
        if (DeviceFeatures.isOreoOrLater())
            view.openSystemSettings();
        else
            view.openAppSettings();
    }

    /**
     * Returns whether the change was permitted, not whether H264 was changed: with no core or no
     * H264 payload it still returns true.
     */
    public boolean setVideoPayload(boolean enable)
    {
        if (AppUtils.loadMessagePermission(context).hasVideoCallPermission())
        {
            Core core = LinphoneManager.getCoreSafely();
            if (core != null)
            {
                PayloadType pt = core.getPayloadType("H264", -1, -1);
                if (pt != null)
                    pt.enable(enable);
            }
            return true;
        } else
        {
            if (view.isActive()) view.showError(context.getString(R.string.no_video_call_permission));
            return false;
        }
    }

    public void setSimultaneousCall(final boolean simultaneousCall)
    {
        // The server gets the inverse of simultaneousCall; the preference and checkbox change only
        // after success, so a failure leaves both as they were and only logs.
        SimRingHelper.controller.setSimRing(context, Profile.getUsername(context), !simultaneousCall, new SimRingHelper.SimRingListener()
        {
            @Override
            public void onSuccess()
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(R.string.pref_simultaneous_call), simultaneousCall);
                editor.apply();

                if (view.isActive()) view.setSimultaneousCallChecked(simultaneousCall);
            }

            @Override
            public void onFailure()
            {
                showToast(context.getString(R.string.unable_to_change_sim_ring));
            }
        });
    }

    public void refreshXmppUi()
    {
        view.refreshXmppInfo();
    }

    /**
     * needsSetup limits the visibility and enable setup to runs before the first preloaded
     * start(); the mobile data row and the ringing tone update on every call.
     */
    public void refreshCallUi()
    {
        view.setOfflineMode(offline);
        if (!offline)
        {
            if (needsSetup)
            {
                view.setVoiceOptionsVisible(voiceEnabled);
                view.setStatusSettingsEnabled(allowCallback);
                view.setPresenceVisible(notifyEnabled);
                view.setPresenceEnabled(notifyEnabled);
                view.setAccountOptionsEnabled(true);
            }
            view.setMobileDataOptionsVisible(!DeviceFeatures.isWifiOnly());
            // Only preloaded presenters load a schedule list, so the status category is hidden
            // otherwise.
            if (!preloaded) view.hideStatusCategory();
        } else
        {
            updateNotificationTone();
            // The extension and registration rows are shown only when a fixed extension is set.
            view.setExtensionVisible(!Profile.getFixedExtension(context).isEmpty());
            view.setRegistrationStatusVisible(!Profile.getFixedExtension(context).isEmpty());
        }
        updateRingingToneTitle();
    }

    /**
     * From number input, an empty destination is refused with false and a non-empty one goes
     * through dialOrStart; any other request resets the status and returns true.
     */
    public boolean handleDialRequest(boolean fromNumberInput, String dest)
    {
        if (fromNumberInput)
        {
            if (dest == null || dest.isEmpty() || dest.length() == 0)
            {
                view.showMissingDestination();
                return false;
            } else
            {
                dialOrStart(dest);
                return true;
            }
        } else
        {
            startCallFlow();
            return true;
        }
    }

    /**
     * Shows the given forwarding destination as the current choice.
     *
     * @param number The destination that calls are forwarded to.
     */
    private void showCallStatus(String number)
    {
        if (view.isActive())
        {
            // Shows the destination and marks the schedule as not followed, together.
            view.showForwardDestination(number);
            view.setFollowingSchedule(false);
        }
    }

    /**
     * Shows that the schedule in {@link #followLabel} is followed.
     */
    private void refreshFollowStatus()
    {
        if (view.isActive())
        {
            String current = "" + followLabel;
            // Shows the follow label next to the name of the service's default schedule.
            view.showFollowSchedule(current, service.getDefaultSchedule().getName());
            view.setFollowingSchedule(true);
        }
    }

    /**
     * Shows the given status name and the status actions that fit the schedule setting.
     */
    private void showStatus(String status)
    {
        if (view.isActive())
        {
            view.showStatusName(status);
            view.setFollowingSchedule(false);
            // The status actions are shown only when the service has scheduling enabled.
            if (service.isScheduleEnabled())
            {
                view.showStatusActions();
            } else
            {
                view.hideStatusActions();
            }
        }
    }

    /**
     * Shows whether calls may use mobile data.
     */
    public void setMobileDataCalls(boolean mobileDataCalls)
    {
        if (mobileDataCalls)
            view.showMobileDataCallsOn();
        else
            view.showMobileDataCallsOff();
    }

    public void setMobileDataAttachments(boolean mobileDataAttachments)
    {
        if (mobileDataAttachments)
        {
            view.showMobileDataAttachmentsOn();
        } else
        {
            view.showMobileDataAttachmentsOff();
        }
    }

    /**
     * Logs the given error message.
     *
     * @param message The message to log.
     */
    private void showToast(String message)
    {
        Logger2.error(message);
    }

    /**
     * Shows and logs the message that the numbering plan may not be changed.
     */
    private void showNoPermissionMessage()
    {
        String message = context.getString(R.string.numbering_plan_no_permission_message);
        if (view.isActive())
        {
            view.showError(message);
        }
        Logger2.error(message);
    }

    @Override
    public void start()
    {
        // needsSetup is cleared only on the preloaded path, so non-preloaded presenters check
        // credentials on every start.
        if (needsSetup) loadCredentials();
        if (!offline)
        {

            if (preloaded)
            {
                // Loading stays on until onRegistrationDone turns it off.
                view.setLoading(true);
                loadSchedules();
                // Cleared before the load answers, so a start() fired from a later callback skips
                // the credential check and refreshCallUi's one-time setup.
                needsSetup = false;
            } else if (allowCallback)
            {
                // Without preloading and with callbacks allowed, the number id is loaded first; an
                // empty id ends silently without calling onRegistrationDone, otherwise the call
                // forward is loaded for the profile username.
                service.loadNumberId(new NumberListener()
                {
                    @Override
                    public void onNumberId(String savedPassword)
                    {
                        if (savedPassword.length() > 0)
                        {
                            service.loadCallForward(Profile.getUsername(context), new ProfileCallback()
                            {
                                @Override
                                public void onError(boolean noPermission, String errorMessage)
                                {
                                    onRegistrationDone(false, noPermission, errorMessage);
                                }

                                @Override
                                public void onCallForward(String lastMessage)
                                {
                                    onRegistrationDone(true, false, null);
                                    // A non-empty last message is shown as the status after the
                                    // success handling.
                                    if (lastMessage != null && lastMessage.length() > 0)
                                    {
                                        showStatus(lastMessage);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(boolean noPermission, String errorMessage)
                    {
                        onRegistrationDone(false, noPermission, errorMessage);
                    }
                });

            }
            // Runs in the online branch whether or not preloaded is set; the status result is
            // ignored and only errors reach the view.
            if (notifyEnabled)
            {
                HealthCarePresence.request(context, new HealthCarePresence.Listener()
                {
                    @Override
                    public void onStatus(String origin)
                    {

                    }

                    @Override
                    public void onError(int health, String message)
                    {
                        view.showPresenceError(health, message);
                    }
                });
            }
        } else
        {
            //Inject the current configuration setting into the views
            setMobileDataCalls(prefs.getBoolean(context.getString(R.string.pref_mobile_data_for_call), false));
            // Stored mobile data flags default to false when never set.
            setMobileDataAttachments(prefs.getBoolean(context.getString(R.string.pref_mobile_data_for_attachments), false));
            updateXmppStatus();
            // Registration is read only when the Linphone manager instance exists; otherwise the
            // status text on screen is left as it was.
            if (LinphoneManager.isInstanceCreated())
                updateRegistrationStatus(LinphoneManager.getInstance().getRegistrationState());
            view.showExtension(Profile.getFixedExtension(context));
            refreshXmppUi();
        }
        // Both tones refresh on both branches.
        updateNotificationTone();
        updateRingingToneTitle();

        // Checked on every start regardless of device support, unlike broadcastPushToTalkDnd.
        if (prefs.getBoolean("preference_push_to_talk_dnd", false))
        {
            view.disableHeadsetPushToTalk();
        }
    }

    public void cancelNotification(int notificationType)
    {
        // Bandwidth is applied to the core only when one exists, and codec settings are refreshed
        // either way.
        if (LinphoneManager.getCore() != null)
            CodecHelper.applyBandwidth(notificationType, LinphoneManager.getCore());
        view.refreshCodecSettings();
    }

    /**
     * Subclasses choose the concrete activities, and the Frsip getters above return them.
     */
    public abstract Class<? extends RootStatusActivity> getStatusActivityClass();

    public abstract Class<? extends RootTimeslotActivity> getTimeslotActivityClass();

    public abstract Class<? extends RootTodayScheduleActivity> getTodayScheduleActivityClass();

    /**
     * Loads today's schedules and the scheduling mode for {@link #loadContacts()}, then reports the
     * load as registration done.
     */
    private void loadSchedules()
    {
        service.loadScheduleList(new ScheduleListener()
        {
            @Override
            public void onScheduleList(List<? extends TimelineEntry> schedules, int mode)
            {
                // The copy keeps later changes to the service's list away from contacts.
                contacts = new ArrayList<>(schedules);
                // Contacts and mode are stored before onRegistrationDone because it may call
                // loadContacts, which reads both.
                pendingChoice = mode;
                onRegistrationDone(true, false, null);
            }

            @Override
            public void onError(boolean noPermission, String errorMessage)
            {
                // On failure contacts and mode keep the values of the previous load.
                onRegistrationDone(false, noPermission, errorMessage);
            }
        });
    }

    public List<TimelineEntry> getContacts()
    {
        // Returns the held list itself, so callers see later replacements only by calling again.
        return contacts;
    }

    public int getPendingChoice()
    {
        return pendingChoice;
    }

    /**
     * Sets the busy state of this presenter in UI.
     */
    private void setBusy(boolean busy)
    {
        this.busy = busy;
        // The refresh is skipped while the view is inactive.
        if (view.isActive()) view.refresh();
    }

}
