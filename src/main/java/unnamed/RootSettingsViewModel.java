/*
 * Holds a settings screen's state as LiveData and loads it through the schedule repository,
 * presence helpers, preferences and the call core. start(), which the constructor already runs,
 * picks a load path by mode: simple mode loads nothing remote, SIP mode loads the schedule list
 * and then contacts, and otherwise, with push-to-talk on, a number id and then the call-forward
 * number. Every load outcome funnels into handleStartResult, which sets push-to-talk permission,
 * clears presence loading and in SIP mode loads contacts. Simple-mode and call-forward changes
 * raise a progress flag, call the repository and rerun start() on both success and error.
 */
package unnamed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.presence.PresenceHelper;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.settings.network.http.ScheduleFetcher;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.linphone.core.Core;
import org.linphone.core.PayloadType;

/**
 * Abstract because subclasses name the status, today-schedule and timeslot activities; the rest is
 * shared. Its LiveData fields are set with setValue, which must run on the main thread.
 */
public abstract class RootSettingsViewModel extends ViewModel {
    public final Application application;
    public final ScheduleRepository scheduleRepository;

    /**
     * Label for following the schedule; it heads both contact lists in loadContacts and is the
     * value selectStatus compares against to leave simple mode.
     */
    public CharSequence defaultStatus;
    public final SharedPreferences preferences;
    /**
     * Cleared after the first SIP-mode load in start(); updateScreen applies its first-launch
     * values only while it is still true.
     */
    public boolean firstLaunch = true;
    /**
     * Overwritten by the constructor argument; handleStartResult and updateScreen derive
     * pttAllowed from it.
     */
    public boolean pttEnabled = true;
    public boolean simpleModeAvailable;
    public boolean isSimpleMode;
    public boolean isBusy;
    public boolean isSipMode;
    public boolean featureEnabled = true;
    /**
     * Plain list copy of the names that loadContacts also publishes through contactNamesData.
     */
    public List<? extends CharSequence> contactNames = new ArrayList<>();
    /**
     * Replaced together with forwardingType by the schedule-list callback; loadContacts and
     * refreshCallForwarding read its first entry.
     */
    public List<? extends TimelineEntry> scheduleList = new ArrayList<>();
    /**
     * Starts at DEFAULT_MODE, so before any schedule loads, loadContacts takes the default-status
     * branch.
     */
    public int forwardingType = ScheduleFetcher.DEFAULT_MODE;
    /**
     * Owned here: playRingtonePreview releases and replaces it, and releaseRingtone releases and
     * clears it.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Filled by loadContacts with lists of equal length whose positions match: the name at index i
     * belongs to the id at index i.
     */
    public MutableLiveData<ArrayList<CharSequence>> contactNamesData = new MutableLiveData<>();
    public MutableLiveData<ArrayList<CharSequence>> contactIdsData = new MutableLiveData<>();
    /**
     * Starts true; start() and setPushToTalkDnd turn it off when push-to-talk do-not-disturb is
     * on.
     */
    public final MutableLiveData<Boolean> pttSwitch = new MutableLiveData<>(true);
    public final MutableLiveData<String> ringtoneTitle = new MutableLiveData<>("");
    public final MutableLiveData<String> ringingToneTitle = new MutableLiveData<>("");
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> emptyNumberError = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> forwardUpdating = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> forwardLoading = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> presenceLoading = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> simpleModeSaving = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pushToTalkChanged = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> mobileNumberValid = new MutableLiveData<>(false);
    public final MutableLiveData<String> callForwardNumber = new MutableLiveData<>("");
    /**
     * First element is the default status label, second the name of the repository's default
     * schedule, both set by selectDefaultStatus.
     */
    public final MutableLiveData<Pair<String, String>> statusPair = new MutableLiveData<>();
    public final MutableLiveData<String> simpleModeStatus = new MutableLiveData<>();
    /**
     * Presence code and message; changePresenceStatus sets it before its request and restores the
     * old pair on failure.
     */
    public final MutableLiveData<Pair<Integer, String>> errorCodeAndMessage = new MutableLiveData<>();
    public final MutableLiveData<Boolean> presenceRefreshed = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttDefaultControls = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttBluetoothEnabled = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttForegroundEnabled = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttVisible = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttAllowed = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> callForwardVisible = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> pttDndEnabled = new MutableLiveData<>(false);
    /**
     * Starts true; setSimpleModeStatus and a failed contact load hide the section, and
     * selectDefaultStatus shows it again.
     */
    public final MutableLiveData<Boolean> simpleModeVisible = new MutableLiveData<>(true);
    public final MutableLiveData<Boolean> presenceVisible = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> statusUnknown = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> forwardingError = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> hasPrimaryExtension = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> hasFixedExtension = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> videoCallsEnabled = new MutableLiveData<>(false);

    /**
     * Reads the flags and preferences first, because start(), run last, branches on isSimpleMode,
     * isSipMode, pttEnabled and simpleModeAvailable. Since start() runs inside this constructor, a
     * subclass override of it would run before the subclass's own constructor body.
     */
    public RootSettingsViewModel(Application application,
                                 ScheduleRepository scheduleRepository,
                                 boolean pttEnabled) {
        this.application = application;
        this.scheduleRepository = scheduleRepository;
        this.pttEnabled = pttEnabled;
        this.featureEnabled = AppUtils.isMessagingEnabled(application);
        this.simpleModeAvailable = DeviceFeatures.isHealthCarePresenceEnabled();
        this.isSimpleMode = DeviceFeatures.isSimpleMode();
        this.isBusy = false;
        this.isSipMode = AppUtils.isHttpNumberingPlanEnabled(application);
        this.defaultStatus = application.getString(R.string.follow_my_schedule);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);

        start();
    }

    /**
     * Each of these three returns the activity class to open for its screen; a subclass of the
     * named base activity is accepted.
     */
    public abstract Class<? extends FrsipStatusActivity> getStatusActivityClass();
    
    public abstract Class<? extends FrsipTodayScheduleActivity> getTodayScheduleActivityClass();
    
    public abstract Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass();

    public MutableLiveData<String> getRingingToneTitle() {
        return ringingToneTitle;
    }

    public MutableLiveData<Boolean> getPttSwitch() {
        return pttSwitch;
    }

    public MutableLiveData<Boolean> getPttBluetoothEnabled() {
        return pttBluetoothEnabled;
    }

    public MutableLiveData<Boolean> getPttForegroundEnabled() {
        return pttForegroundEnabled;
    }

    public MutableLiveData<Boolean> getPttDndEnabled() {
        return pttDndEnabled;
    }

    public MutableLiveData<Boolean> getPttAllowed() {
        return pttAllowed;
    }

    public MutableLiveData<String> getRingtoneTitle() {
        return ringtoneTitle;
    }

    /**
     * Reads the stored flag on every call, giving false when it was never stored.
     */
    public boolean hasPttGroup() {
        return preferences.getBoolean(application.getString(R.string.pref_has_ptt_group), false);
    }

    public boolean isSimpleModeEnabled() {
        return isSimpleMode;
    }

    public MutableLiveData<Pair<Integer, String>> getErrorCodeAndMessage() {
        return errorCodeAndMessage;
    }

    public MutableLiveData<Boolean> getPttVisible() {
        return pttVisible;
    }

    public int getPresenceCode() {
        return AppUtils.getPresenceState(application);
    }

    public MutableLiveData<Boolean> getPresenceLoading() {
        return presenceLoading;
    }

    public MutableLiveData<Boolean> getCallForwardVisible() {
        return callForwardVisible;
    }

    public int getForwardingType() {
        return forwardingType;
    }

    /**
     * Unchecked cast; the list is returned as is, so changes made through it alter this view
     * model's list.
     */
    public List<TimelineEntry> getScheduleList() {
        return (List<TimelineEntry>) scheduleList;
    }

    private void doNothing() {
    }

    public void stopRingtone() {
        // The player is only stopped if it is playing. It is released when a later preview
        // replaces it, or by releaseRingtone.
        if (!(mediaPlayer == null || mediaPlayer == null) && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    public MutableLiveData<ArrayList<CharSequence>> getContactNames() {
        return contactNamesData;
    }

    public MutableLiveData<ArrayList<CharSequence>> getContactIds() {
        return contactIdsData;
    }

    /**
     * Publishing a chosen status also hides the simple-mode section.
     */
    public void setSimpleModeStatus(String status) {
        Logger2.debug("selectSimpleMode : " + status);
        simpleModeStatus.setValue(status);
        simpleModeVisible.setValue(false);
    }

    public MutableLiveData<String> getSimpleModeStatus() {
        return simpleModeStatus;
    }

    public MutableLiveData<Pair<String, String>> getStatusPair() {
        return statusPair;
    }

    private void setPttAllowed(boolean pttAllowed) {
        this.pttAllowed.setValue(pttAllowed);
    }

    public MutableLiveData<Boolean> getMobileNumberValid() {
        return mobileNumberValid;
    }

    public MutableLiveData<Boolean> getPushToTalkChanged() {
        return pushToTalkChanged;
    }

    public MutableLiveData<Boolean> getEmptyNumberError() {
        return emptyNumberError;
    }

    public MutableLiveData<Boolean> getPresenceRefreshed() {
        return presenceRefreshed;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public MutableLiveData<Boolean> getPttDefaultControls() {
        return pttDefaultControls;
    }

    public MutableLiveData<Boolean> getSimpleModeVisible() {
        return simpleModeVisible;
    }

    /**
     * Inverts its argument for all four flags, so passing isSimpleMode hides them in simple mode:
     * true sets each flag to false.
     */
    private void setPttControlsVisible(boolean visible) {
        pttDefaultControls.setValue(!visible);
        pttBluetoothEnabled.setValue(!visible);
        pttForegroundEnabled.setValue(!visible);
        pttVisible.setValue(!visible);
    }

    /**
     * An empty or null number disables forwarding through refreshCallForwarding; any other text is
     * sent as the new forward target.
     */
    public void applyForwardNumber(String number) {
        if (number == null || number.length() == 0) {
            refreshCallForwarding();
        } else {
            updateCallForward(number);
        }
    }

    /**
     * Returns false only when forwarding is on but the number is empty, after raising
     * emptyNumberError; (true, "") gives false and sends nothing, while (false, anything) disables
     * forwarding and gives true.
     */
    public boolean applyCallForwardNumber(boolean forwardEnabled, String number) {
        boolean isNumberValid = true;
        if (forwardEnabled) {
            if (number == null || number.length() == 0) {
                emptyNumberError.setValue(true);
                isNumberValid = false;
            } else applyForwardNumber(number);
        } else {
            refreshCallForwarding();
        }
        return isNumberValid;
    }

    /**
     * Rerun after every write callback to reload the screen. In simple mode it skips all remote
     * loading but still refreshes the tone titles, the push-to-talk switch and the presence
     * request.
     */
    public void start() {
        if (!isSimpleMode) {
            if (isSipMode) {
                // Cleared by handleStartResult once the schedule list arrives or fails.
                presenceLoading.setValue(true);
                loadScheduleList();
                // Set at once, before the list arrives, so a later updateScreen skips its
                // first-launch values even while loading.
                firstLaunch = false;
            } else if (pttEnabled) {
                // Two-step load: the number id comes first, and only a non-empty id leads to the
                // call-forward request, whose result reaches handleStartResult through
                // ProfileRegistrationCallback. An empty id ends the chain with no result call.
                scheduleRepository.loadNumberId(new NumberListener() {
                    @Override
                    public void onNumberId(String numberId) {
                        if(numberId.length() > 0){
                            scheduleRepository.loadCallForward(Profile.getUsername(application), new ProfileRegistrationCallback(RootSettingsViewModel.this));
                        }
                    }

                    @Override
                    public void onError(boolean noPermission, String errorMsg) {
                        handleStartResult(false, noPermission, errorMsg);
                    }
                });
            }
            if (simpleModeAvailable) {
                startHealthCarePresence();
            }
        }

        updateRingtoneTitle();
        updateRingingToneTitle();

        // Do-not-disturb overrides the switch's initial true; a false or missing preference leaves
        // it as it was.
        if (preferences.getBoolean("preference_push_to_talk_dnd", false)) {
            pttSwitch.setValue(false);
        }

        // Runs in every mode, simple mode included; only its failure reaches the screen.
        refreshSchedule();
    }

    /**
     * Stores the list and forwarding type before calling handleStartResult, because in SIP mode
     * that call goes on to loadContacts, which reads both.
     */
    public void loadScheduleList() {
        scheduleRepository.loadScheduleList(new ScheduleListener() {
            @Override
            public void onScheduleList(List<? extends TimelineEntry> scheduleList, int forwardingType) {
                RootSettingsViewModel.this.scheduleList = scheduleList;
                RootSettingsViewModel.this.forwardingType = forwardingType;
                handleStartResult(true, false, "");
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                handleStartResult(false, noPermission, errorMsg);
            }
        });
    }

    /**
     * Common end of every start() path. A no-permission failure shows the fixed permission message
     * in place of errorMsg. pttAllowed is recomputed even on success: pttEnabled true with
     * noPermission false gives true, and any no-permission result gives false.
     */
    public void handleStartResult(boolean success, boolean noPermission, String errorMsg) {
        if (!success) {
            if (noPermission) {
                showNoPermissionError();
            } else {
                errorMessage.setValue(errorMsg);
            }
            doNothing();
        }

        setPttAllowed((pttEnabled && !noPermission));
        presenceLoading.setValue(false);

        // In SIP mode contacts load after every result, failed or not.
        if (isSipMode) {
            loadContacts();
        }
    }

    /**
     * Builds parallel name and id lists, with the default status first when it is set, then one
     * entry per status in the map's iteration order.
     */
    public void loadContacts() {
        this.scheduleRepository.loadStatuses(new StatusListener() {
            @Override
            public void onStatusesLoaded(Map<String, CallStatus> statusMap) {
                List<CharSequence> contactNamesTemp = new ArrayList<>();
                List<CharSequence> contactIdsTemp = new ArrayList<>();

                // A null default label leaves both lists without the leading entry.
                CharSequence defaultStatus = RootSettingsViewModel.this.defaultStatus;

                if (defaultStatus != null) {
                    contactNamesTemp.add(defaultStatus);
                    contactIdsTemp.add(defaultStatus);
                }

                for (Map.Entry<String, ? extends CallStatus> entry: statusMap.entrySet()) {
                    String name = entry.getValue().getName();
                    contactNamesTemp.add(name);
                    contactIdsTemp.add(entry.getKey());
                }

                contactNames = contactNamesTemp;
                // Observers get new ArrayList copies, not the list that contactNames now
                // references.
                contactNamesData.setValue(CollectionsKt.toCollection(contactNamesTemp, new ArrayList<>()));
                contactIdsData.setValue(CollectionsKt.toCollection(contactIdsTemp, new ArrayList<>()));
                // -1 selects the first entry's status, 2 its call forward number, 0 and 99 the default status
                int type = getForwardingType();
                // Branch order: SIMPLE_MODE publishes the first entry's status id; OVERRIDE_MODE
                // and DEFAULT_MODE select the default status; CALL_FORWARD_MODE publishes the
                // first entry's forward number and returns; any other type changes nothing.
                if (type != ScheduleFetcher.SIMPLE_MODE) {
                    if (type != ScheduleFetcher.OVERRIDE_MODE) {
                        if (type == ScheduleFetcher.CALL_FORWARD_MODE) {
                            // Reads index 0, so this branch relies on the schedule list holding at
                            // least one entry.
                            String callForwardNumber = getScheduleList().get(0).getCallForwardTo();
                            setCallForwardNumber(callForwardNumber);
                            return;
                        }

                        if (type != ScheduleFetcher.DEFAULT_MODE) {
                            return;
                        }
                    }

                    selectDefaultStatus();
                } else {
                    String statusId = getScheduleList().get(0).getCallStatus().getId();
                    setSimpleModeStatus(statusId);
                }

            }

            // A no-permission failure sets the fixed message and then errorMsg, leaving errorMsg
            // as the final value; the simple-mode section is hidden either way.
            @Override
            public void onLoadFailed(boolean noPermission, String errorMsg) {
                if (noPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
                simpleModeVisible.setValue(false);
            }
        });
    }

    /**
     * Requests presence from the repository; the success flag is ignored and only errors reach
     * errorMessage.
     */
    public void refreshSchedule() {
        this.scheduleRepository.loadPresence(new PresenceCallback() {
            @Override
            public void onError(boolean noPermission, String errorMsg) {
                if (noPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
            }

            @Override
            public void onSuccess(boolean success) {
            }
        });
    }

    /**
     * Disables forwarding: for the account when no schedule is loaded, otherwise for the first
     * schedule entry. Both outcomes clear forwardLoading and rerun start().
     */
    public void refreshCallForwarding() {
        OverrideCallback callback = new OverrideCallback() {
            @Override
            public void onSuccess() {
                forwardLoading.setValue(false);
                start();
                mobileNumberValid.setValue(true);
                // After a successful disable the number is marked valid, and when the forward
                // target is fixed the field is emptied.
                if(scheduleRepository.isCallForwardFixed()) callForwardNumber.setValue("");
            }

            @Override
            public void onError(boolean noPermission, String errorMsg) {
                forwardLoading.setValue(false);
                if (noPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
                start();
            }
        };

        // Raised before the request, so a callback that runs at once still lowers it afterwards.
        forwardLoading.setValue(true);
        if (getScheduleList().isEmpty()) {
            scheduleRepository.disableCallForward(callback);
        } else {
            scheduleRepository.disableEntryCallForward(getScheduleList().get(0), callback);
        }
    }

    /**
     * Falls back to the default ringtone URI when nothing is stored. The one special stored value
     * shows the fixed default label instead of a system title, except in simple mode, where it is
     * parsed as a URI like any other value.
     */
    public void updateRingingToneTitle() {
        String ringingTone = this.preferences.getString(this.application.getString(R.string.pref_ringing_tone), RingtoneUtils.getDefaultRingtoneUri(this.application));
        String defaultRingtoneName = this.application.getString(R.string.ringtone_default);
        String ringingToneName = DeviceFeatures.isSimpleMode() || !Intrinsics.areEqual(ringingTone, "com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE")
                ? RingtoneManager.getRingtone(this.application, Uri.parse(ringingTone)).getTitle(this.application)
                : defaultRingtoneName;
        this.ringingToneTitle.setValue(ringingToneName);
    }

    /**
     * Index 0, the stored default, and any value outside 1 to 4 leave path null, so nothing is
     * stopped or played; for example 2 plays the upbeat raw resource.
     */
    public void playRingtonePreview(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Uses the call module's resource key, unlike the other preferences here, but reads the
        // same default SharedPreferences.
        String ringtoneKey = application.getString(com.welsanor.call.R.string.pref_pstn_ringtone);
        int ringtoneIndex = preferences.getInt(ringtoneKey, 0);
        Uri path = null;

        switch (ringtoneIndex){
            case 1:
                path = Uri.parse("android.resource://"+application.getPackageName()+ "/raw/slow_jams");
                break;
            case 2:
                path = Uri.parse("android.resource://"+application.getPackageName()+ "/raw/upbeat");
                break;
            case 3:
                path = Uri.parse("android.resource://"+application.getPackageName()+ "/raw/simple_tone");
                break;
            case 4:
                path = Uri.parse("android.resource://"+application.getPackageName()+ "/raw/business_phone_ringtone");
                break;
        }
        if(path != null){
            // The previous preview is stopped and released before the reference is replaced.
            stopRingtone();
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(application, path);
            // MediaPlayer.create returns null when the resource cannot be prepared, leaving no
            // player to start or release.
            if(mediaPlayer != null) mediaPlayer.start();
        }
    }

    /** Releases the last preview's player; the call settings screen calls it when its view goes. */
    public void releaseRingtone() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the title of the notification tone URI that AppSettings returns; setNotificationTone
     * calls it after saving.
     */
    public void updateRingtoneTitle() {
        ringtoneTitle.setValue(RingtoneManager.getRingtone(application, AppSettings.getInstance().getNotificationToneUri(application)).getTitle(application));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the title
     * refresh right after already reads the new value.
     */
    public void setRingingTone(String tone) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.application.getString(R.string.pref_ringing_tone), tone);
        editor.apply();
        updateRingingToneTitle();
    }

    public void setNotificationTone(String tone) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.application.getString(R.string.pref_notification_tone), tone);
        editor.apply();
        updateRingtoneTitle();
    }

    /**
     * Stores a raw resource id, which getBroadcastTones matches against each tone's id.
     */
    public void setBroadcastNotificationTone(int tone) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("pref_broadcast_notification_tone", tone);
        editor.apply();
    }

    /**
     * Defaults to the soft bell resource when nothing is stored.
     */
    public int getBroadcastNotificationTone() {
        return preferences.getInt("pref_broadcast_notification_tone", R.raw.soft_bell);
    }

    /**
     * Builds a fresh list on every call and marks each tone whose resource id equals the stored
     * one; a stored id not in the list leaves every tone unselected.
     */
    public ArrayList<BroadcastTone> getBroadcastTones() {
        ArrayList<BroadcastTone> tones = new ArrayList<>();
        tones.add(new BroadcastTone(application.getString(R.string.beep), R.raw.beep, false));
        tones.add(new BroadcastTone(application.getString(R.string.quick_beep), R.raw.quick_beep, false));
        tones.add(new BroadcastTone(application.getString(R.string.quick_buzz), R.raw.quick_buzz, false));
        tones.add(new BroadcastTone(application.getString(R.string.soft_bell), R.raw.soft_bell, false));
        tones.add(new BroadcastTone(application.getString(R.string.wave), R.raw.wave, false));

        int selectedTone = getBroadcastNotificationTone();
        for (BroadcastTone tone : tones) {
            if (tone.getResId() == selectedTone) {
                tone.setSelected(true);
            }
        }
        return tones;
    }

    /**
     * Only status 0 sends a request and returns true; any other code returns false and only posts
     * presenceRefreshed as true.
     */
    public boolean changePresenceStatus(int status) {
        boolean statusChanged = false;

        if (status == 0) {
            statusChanged = true;
            // The requested code goes out with an empty message before the request completes.
            // A failure restores the previous value.
            final Pair<Integer, String> previous = errorCodeAndMessage.getValue();
            errorCodeAndMessage.setValue(new Pair<>(status, ""));
            loading.setValue(true);
            PresenceUpdater.setStatus(application, status, new PresenceUpdater.Callback() {
                @Override
                public void onFailure(String error) {
                    loading.setValue(false);
                    errorCodeAndMessage.setValue(previous);
                    errorMessage.setValue(error);
                }

                @Override
                public void onSuccess() {
                    loading.setValue(false);
                }
            });
        } else {
            // Handler() binds to the calling thread's Looper, so this needs a thread that has one;
            // the post delays the setValue until the current message finishes.
            new Handler().post(() -> {
                presenceRefreshed.setValue(true);
            });
        }

        return statusChanged;
    }

    public void updatePresence(PresenceState presence) {
        publishPresence(presence);
    }

    /**
     * Sets the new pair before the request; unlike changePresenceStatus, a failure only clears
     * loading and keeps the new pair.
     */
    public void changePresenceStatusWithMessage(int status, String msg) {
        errorCodeAndMessage.setValue(new Pair<>(status, msg));
        loading.setValue(true);
        PresenceUpdater.setStatusWithMessage(application, status, msg, new PresenceUpdater.Callback() {
            @Override
            public void onFailure(String error) {
                loading.setValue(false);
            }

            @Override
            public void onSuccess() {
                loading.setValue(false);
            }
        });
    }

    /**
     * Sends only when the last login server version is at least 5.3; older servers get nothing and
     * no error is reported.
     */
    public void publishPresence(PresenceState presence) {
        String version = AppUtils.getLastLoginServerVersion(application);
        if (AppUtils.isVersionAtLeast(version, "5.3")) {
            PresenceHelper.Companion.getInstance(application).sendPresenceChange(presence);
        }
    }

    /**
     * Bundles the code and status text read at call time.
     */
    public PresenceState getPresenceStatus2() {
        return new PresenceState(AppUtils.getPresenceState(application), AppUtils.getPresenceStatus(application));
    }

    public String getPresenceStatusText() {
        return AppUtils.getPresenceStatus(application);
    }

    public final MutableLiveData<Boolean> getPresenceVisible() {
        return presenceVisible;
    }

    /**
     * Always broadcasts the flag. Unless push-to-talk is always enabled, turning do-not-disturb on
     * also clears headset control and broadcasts foreground and bluetooth off; turning it off only
     * sets the switch back to true.
     */
    public void setPushToTalkDnd(boolean isOn, Activity activity) {
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_DND", isOn);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        if (!DeviceFeatures.isPushToTalkAlwaysEnabled()) {
            if (isOn) {
                preferences.edit().putBoolean("preference_push_to_talk_controlled_with_headset", false).apply();
                sendPushToTalkBroadcasts(false, activity);
                pttSwitch.setValue(false);
            } else {
                pttSwitch.setValue(true);
            }
        }
    }

    private void sendPushToTalkForegroundBroadcast(boolean isOn, Activity activity) {
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_FOREGROUND", isOn);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void sendPushToTalkBluetoothBroadcast(boolean isOn, Activity activity) {
        Intent intent = new Intent("com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST");
        intent.putExtra("FLAG_PUSH_TO_TALK_BLUETOOTH", isOn);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Foreground goes first, then bluetooth, each as its own intent on the same action.
     */
    public void sendPushToTalkBroadcasts(boolean isOn, Activity activity) {
        sendPushToTalkForegroundBroadcast(isOn, activity);
        sendPushToTalkBluetoothBroadcast(isOn, activity);
    }

    /**
     * Callers that set errorMessage afterwards replace this fixed text.
     */
    public void showNoPermissionError() {
        String errorMessage = application.getString(R.string.numbering_plan_no_permission_message);
        this.errorMessage.setValue(errorMessage);
        Logger2.debug(errorMessage);
    }

    /**
     * Shows the simple-mode section again, reversing setSimpleModeStatus.
     */
    public void selectDefaultStatus() {
        statusPair.setValue(new Pair<>("" + defaultStatus, scheduleRepository.getDefaultSchedule().getName()));
        simpleModeVisible.setValue(true);
    }

    /**
     * The default label turns simple mode off with an empty status and publishes the label; any
     * other label turns it on with that text. Both save through setSimpleMode, whose callback
     * reruns start().
     */
    public void selectStatus(CharSequence status) {
        Logger2.debug("selectStatus : " + status);
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so a
        // CharSequence of another class with the same text does not match.
        if (Intrinsics.areEqual(status, defaultStatus)) {
            setSimpleMode(false, "");
            selectDefaultStatus();
            simpleModeStatus.setValue("" + defaultStatus);
        } else {
            String statusText = "" + status;
            setSimpleMode(true, statusText);
            setSimpleModeStatus(statusText);
        }
    }

    /**
     * Either result clears simpleModeSaving and reruns start(), so the screen reloads the saved or
     * the unchanged state.
     */
    public void setSimpleMode(boolean isOn, String status) {
        simpleModeSaving.setValue(true);
        scheduleRepository.setSimpleMode(isOn, status, new OverrideCallback() {
            @Override
            public void onSuccess() {
                simpleModeSaving.setValue(false);
                start();
            }

            @Override
            public void onError(boolean hasNoPermission, String errorMsg) {
                simpleModeSaving.setValue(false);
                if (hasNoPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
                start();
            }
        });
    }

    /**
     * Same pattern with forwardUpdating: raised before the request, cleared on either result, then
     * start() reloads.
     */
    public void updateCallForward(String number) {
        forwardUpdating.setValue(true);

        scheduleRepository.setCallForward(number, new OverrideCallback() {
            @Override
            public void onSuccess() {
                forwardUpdating.setValue(false);
                start();
            }

            @Override
            public void onError(boolean hasNoPermission, String errorMsg) {
                forwardUpdating.setValue(false);
                if (hasNoPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
                start();
            }
        });
    }

    /**
     * The switch is the inverse of the stored do-not-disturb flag, so stored true gives false;
     * nothing changes when push-to-talk is always enabled.
     */
    public void refreshPttDndFromPreferences() {
        if (!DeviceFeatures.isPushToTalkAlwaysEnabled()) {
            pttSwitch.setValue(!preferences.getBoolean("preference_push_to_talk_dnd", false));
        }
    }

    /**
     * An error only clears loading and shows no message; a status publishes its code and message
     * as a pair.
     */
    public void startHealthCarePresence() {
        loading.setValue(true);
        HealthCarePresence.getStatus(application, new HealthCarePresence.StatusCallback() {
            @Override
            public void onError(String errorMsg) {
                loading.setValue(false);
            }

            @Override
            public void onStatus(int code, String message) {
                loading.setValue(false);
                errorCodeAndMessage.setValue(new Pair<>(code, message));
                Logger2.debug("HealthCarePresence : " + code + ", " + message);
            }
        });
    }

    /**
     * The success flag is not read; only errors reach the screen.
     */
    public void setPresenceDnd(boolean enable) {
        loading.setValue(true);
        scheduleRepository.setDoNotDisturb(enable, new PresenceCallback() {
            @Override
            public void onError(boolean noPermission, String errorMsg) {
                loading.setValue(false);
                if (noPermission) {
                    showNoPermissionError();
                }

                errorMessage.setValue(errorMsg);
            }

            @Override
            public void onSuccess(boolean success) {
                loading.setValue(false);
            }
        });
    }

    /**
     * The number counts as valid only when the forward target is not fixed; the forwarding error
     * is cleared on every call.
     */
    public void setCallForwardNumber(String number) {
        callForwardNumber.setValue(number);
        forwardingError.setValue(false);
        mobileNumberValid.setValue(!scheduleRepository.isCallForwardFixed());
    }

    /**
     * The result reports video permission, not a codec change: with permission it returns true
     * even when no core or no H264 payload is found and nothing is toggled.
     */
    public boolean setH264Enabled(boolean enable) {
        boolean isOn = false;
        if (!AppUtils.loadMessagePermission(application).hasVideoCallPermission()) {
            errorMessage.setValue(application.getString(R.string.no_video_call_permission));
        } else {
            isOn = true;
            Core core = LinphoneManager.getCoreSafely();
            if (core != null) {
                // -1 for rate and channels makes the lookup ignore those fields and match by name
                // alone.
                PayloadType payloadH264 = core.getPayloadType("H264", -1, -1);
                if (payloadH264 != null) {
                    payloadH264.enable(enable);
                }
            }
        }

        return isOn;
    }

    /**
     * Bandwidth is applied only when a core exists, but pushToTalkChanged is raised in either
     * case.
     */
    public void setCodecEnabled(int type_payload) {
        if (LinphoneManager.getCore() != null) {
            CodecHelper.applyBandwidth(type_payload, LinphoneManager.getCore());
        }

        pushToTalkChanged.setValue(true);
    }

    public MutableLiveData<Boolean> getForwardLoading() {
        return forwardLoading;
    }

    public MutableLiveData<Boolean> getForwardUpdating() {
        return forwardUpdating;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<String> getCallForwardNumber() {
        return callForwardNumber;
    }

    public MutableLiveData<Boolean> getSimpleModeSaving() {
        return simpleModeSaving;
    }

    /**
     * Recomputes visibility from the current mode flags. First launch adds the video and
     * unknown-status values; the lines after it set presence and call-forward visibility again, so
     * those two end up the same either way.
     */
    public void updateScreen() {
        setPttControlsVisible(isSimpleMode);
        if (!isSimpleMode) {
            if (firstLaunch) {
                videoCallsEnabled.setValue(featureEnabled);
                presenceVisible.setValue(simpleModeAvailable);
                callForwardVisible.setValue(simpleModeAvailable);
                statusUnknown.setValue(true);
            }

            setPttAllowed(pttEnabled);
            presenceVisible.setValue(simpleModeAvailable);
            callForwardVisible.setValue(simpleModeAvailable);
            pttVisible.setValue(!DeviceFeatures.isPushToTalkHidden());

            // Only outside SIP mode is the forwarding error cleared here; in SIP mode
            // setCallForwardNumber clears it.
            if (!isSipMode) {
                forwardingError.setValue(false);
            }
        } else {
            updateRingtoneTitle();

            // Each extension flag is true when the fixed extension is non-empty.
            CharSequence fixedExtension = Profile.getFixedExtension(application);
            hasPrimaryExtension.setValue(fixedExtension.length() > 0);

            fixedExtension = Profile.getFixedExtension(application);
            hasFixedExtension.setValue(fixedExtension.length() > 0);
        }

        // The ringing tone title is refreshed in both modes, the notification title here only in
        // simple mode.
        updateRingingToneTitle();
    }

}
