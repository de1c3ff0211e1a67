package unnamed;

/**
 * View side of the settings/schedule tab driven by {@link SettingsPresenter}. Calls that may
 * arrive after the view is gone are guarded by the presenter with {@link #isActive()}.
 */
public interface SettingsView extends BaseView<SettingsPresenter> {

    boolean isActive();

    void refresh();

    void setLoading(boolean loading);

    void showLoadFailed();

    void showError(String message);

    void showUploadError(String message);

    // ---- schedule, status and forwarding ----

    void setDestinations(CharSequence[] names, CharSequence[] numbers);

    void setFollowingSchedule(boolean following);

    void showFollowSchedule(String label, String scheduleName);

    void showForwardDestination(String number);

    void showStatusName(String status);

    void showMissingDestination();

    /** Offers the destinations of the last {@link #setDestinations} for the user to pick one. */
    void showDestinationChooser();

    void setResetProgress(boolean inProgress);

    void setStatusProgress(boolean inProgress);

    void setFollowProgress(boolean inProgress);

    void setStatusSettingsEnabled(boolean enabled);

    void showStatusActions();

    void hideStatusActions();

    void showScheduleActions();

    void hideStatusCategory();

    // ---- account ----

    void setAccountOptionsEnabled(boolean enabled);

    void setLogoutProgress(boolean inProgress);

    void showLogoutFailed();

    void showSignOutConfirmation();

    void confirmEndCalls(Runnable signOut);

    void refreshAvatar();

    void showExtension(String extension);

    void setExtensionVisible(boolean visible);

    void showRegistrationStatus(String status);

    void setRegistrationStatusVisible(boolean visible);

    void showXmppStatus(String status);

    void refreshXmppInfo();

    void setOfflineMode(boolean offline);

    // ---- presence ----

    void setPresenceVisible(boolean visible);

    void setPresenceEnabled(boolean enabled);

    void showPresenceStatus(String status);

    void showPresenceError(int health, String message);

    void resetPresenceSelection();

    // ---- sounds, calls and data ----

    void showRingingTone(String title);

    void showNotificationTone(String title);

    void showVibrateEnabled();

    void showVibrateDisabled();

    void setVoiceOptionsVisible(boolean visible);

    void setSimultaneousCallChecked(boolean checked);

    void refreshCodecSettings();

    void enableHeadsetPushToTalk();

    void disableHeadsetPushToTalk();

    void setMobileDataOptionsVisible(boolean visible);

    void showMobileDataCallsOn();

    void showMobileDataCallsOff();

    void showMobileDataAttachmentsOn();

    void showMobileDataAttachmentsOff();

    // ---- logs and system screens ----

    void showLogsUploaded();

    void showLogsUploadFailed();

    void openAppSettings();

    void openSystemSettings();

    // ---- preference rows (BaseSettingsFragment) ----

    void openActivity(Class cls);

    void setNavigator(ContactsNavigator navigator);

    void setFirstThreeEnabled(boolean enabled);

    void setFourthEnabled(boolean enabled);

    void onReset();
}
