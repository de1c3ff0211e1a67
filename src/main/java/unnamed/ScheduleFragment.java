/*
 * Acts as the view of the schedule tab for SettingsPresenter, turning its calls into row
 * summaries, row visibility and enablement, toasts, dialogs and one loading snackbar. The four
 * schedule rows are looked up by fixed keys; the other settings rows are looked up by
 * string-resource keys and changed only when this screen actually holds them, and many view calls
 * are empty because it holds none of those rows. onResume starts the presenter each time the tab
 * shows. Tapping the current status row can ask for the destination chooser before destinations
 * have loaded; chooserPending records that, and the next setDestinations opens the chooser.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.snackbar.Snackbar;

import welsanor.com.root.R;

/**
 * The schedule tab of the main screen, driven by {@link SettingsPresenter}: today's schedule, time
 * slots and statuses open their screens, the current status row shows whether calls follow the
 * schedule or go to a destination and lets the user pick another one.
 * The rows of the other settings (sounds, data, account) are looked up by their keys and only
 * updated when this screen holds them.
 */
public class ScheduleFragment extends BaseSettingsFragment {

    /**
     * Set by setPresenter and null until then, which is why onResume and the chooser's click
     * handler check it.
     */
    public SettingsPresenter settingsPresenter;
    /** Names and numbers of the last destination load; index 0 is the follow-schedule entry. */
    public CharSequence[] destinationNames;
    /**
     * Parallel to destinationNames: destinationNumbers[i] is the number behind
     * destinationNames[i], and the chooser sends the number for every entry except entry 0.
     */
    public CharSequence[] destinationNumbers;
    /** Set while the user waits for the destinations to offer. */
    public boolean chooserPending = false;
    /**
     * When true, the chooser checks entry 0 instead of matching the row summary against names and
     * numbers.
     */
    public boolean followingSchedule = false;
    /**
     * Built lazily on the first setLoading that has a view, then reused; onPause dismisses it so
     * it does not stay up after the tab is left.
     */
    public Snackbar loadingSnackbar;

    @Override
    public int getPreferencesResId() {
        return R.xml.numbering_preference;
    }

    @Override
    public Preference findFirstPreference() {
        // Keys of the four rows of the numbering preference screen, in the order the presenter's
        // first to fourth click handlers use them.
        return findPreference("preference_today_schedule");
    }

    @Override
    public Preference findSecondPreference() {
        return findPreference("preference_timeslot");
    }

    @Override
    public Preference findThirdPreference() {
        return findPreference("preference_status");
    }

    @Override
    public Preference findFourthPreference() {
        return findPreference("preference_current_status");
    }

    @Override
    public void setPresenter(SettingsPresenter presenter) {
        this.settingsPresenter = presenter;
        setNavigator(presenter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsPresenter != null) {
            // Runs on every resume, so coming back from the schedule, time slot or status screens
            // starts the presenter again.
            settingsPresenter.start();
        }
    }

    @Override
    public void onPause() {
        if (loadingSnackbar != null) {
            loadingSnackbar.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is attached and its view exists.
        return isAdded() && getView() != null;
    }

    @Override
    public void refresh() {
        // Redraws all rows from their current state; before the list view or its adapter exists
        // there is nothing to redraw.
        if (getListView() != null && getListView().getAdapter() != null) {
            getListView().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // A snackbar needs a view to attach to, so calls before the view exists or after it is
        // gone do nothing.
        if (getView() == null) {
            return;
        }
        if (loadingSnackbar == null) {
            loadingSnackbar = Snackbar.make(getView(), R.string.loading_schedule_please_wait, Snackbar.LENGTH_INDEFINITE);
        }
        if (loading) {
            loadingSnackbar.show();
        } else {
            loadingSnackbar.dismiss();
        }
    }

    public void toast(String message) {
        // Detached fragments and null or empty messages show nothing, so callers can pass server
        // messages straight through.
        if (getActivity() != null && message != null && !message.isEmpty()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showLoadFailed() {
        toast(getString(R.string.message_retrieving_status_failed));
    }

    @Override
    public void showError(String message) {
        toast(message);
    }

    @Override
    public void showUploadError(String message) {
        toast(message);
    }

    // ---- schedule, status and forwarding ----

    @Override
    public void setDestinations(CharSequence[] names, CharSequence[] numbers) {
        destinationNames = names;
        destinationNumbers = numbers;
        // Answers a tap that arrived before the destinations: the flag is cleared first, then the
        // chooser opens with the new arrays.
        if (chooserPending) {
            chooserPending = false;
            showDestinationChooser();
        }
    }

    /**
     * A single-choice list of the destinations, the current one checked; the picked name goes to
     * the presenter, which tells following the schedule (entry 0) from forwarding.
     */
    @Override
    public void showDestinationChooser() {
        // No destinations yet: remember the request, and setDestinations opens the chooser when
        // they arrive.
        if (destinationNames == null || destinationNames.length == 0) {
            chooserPending = true;
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Stays -1 when nothing matches, so the list opens with no item checked.
        int checked = -1;
        CharSequence current = fourthPreference != null ? fourthPreference.getSummary() : null;
        for (int i = 0; i < destinationNames.length; i++) {
            // Example: with names ["Follow", "Office"], numbers ["", "100"] and a summary of
            // "Office" or "100", entry 1 is checked. While following, the summary can read "label
            // (schedule)", which would match no name, so entry 0 is checked directly.
            if (followingSchedule ? i == 0 : (current != null && (current.toString().equals(destinationNames[i].toString())
                    || current.toString().equals(destinationNumbers[i].toString())))) {
                checked = i;
                break;
            }
        }
        AppUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.current_status)
                .setSingleChoiceItems(destinationNames, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (settingsPresenter != null) {
                            // Entry 0 passes its name (the follow-schedule entry); every other
                            // entry passes its number.
                            settingsPresenter.onFollowChanged(which == 0 ? destinationNames[0] : destinationNumbers[which]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void setCurrentStatus(CharSequence summary) {
        if (fourthPreference != null) {
            fourthPreference.setSummary(summary);
        }
    }

    @Override
    public void setFollowingSchedule(boolean following) {
        followingSchedule = following;
    }

    @Override
    public void showFollowSchedule(String label, String scheduleName) {
        // Example: label "Follow schedule" and schedule "Weekday" show "Follow schedule
        // (Weekday)"; a null or empty schedule name shows the label alone.
        setCurrentStatus(scheduleName == null || scheduleName.isEmpty() ? label : label + " (" + scheduleName + ")");
    }

    @Override
    public void showForwardDestination(String number) {
        String shown = number;
        if (destinationNumbers != null) {
            // Starts at 1 to skip the follow-schedule entry; the loop does not stop at the first
            // hit, so the last matching name is shown, and an unknown number, or no destinations
            // loaded yet, shows the raw number.
            for (int i = 1; i < destinationNumbers.length; i++) {
                if (destinationNumbers[i].toString().equals(number)) {
                    shown = destinationNames[i].toString();
                }
            }
        }
        setCurrentStatus(shown);
    }

    @Override
    public void showStatusName(String status) {
        setCurrentStatus(status);
    }

    @Override
    public void showMissingDestination() {
        toast(getString(R.string.select_status));
    }

    /** While a change of the current status is on its way, the row can't be picked again. */
    @Override
    public void setResetProgress(boolean inProgress) {
        // Each of the three progress calls disables the current status row while its request runs
        // and enables it when the request ends.
        setFourthEnabled(!inProgress);
    }

    @Override
    public void setStatusProgress(boolean inProgress) {
        setFourthEnabled(!inProgress);
    }

    @Override
    public void setFollowProgress(boolean inProgress) {
        setFourthEnabled(!inProgress);
    }

    @Override
    public void setStatusSettingsEnabled(boolean enabled) {
        // Enables or disables today's schedule, time slots and statuses together; the current
        // status row is left as it is.
        setFirstThreeEnabled(enabled);
    }

    /** The statuses row. */
    @Override
    public void showStatusActions() {
        setVisible(thirdPreference, true);
    }

    @Override
    public void hideStatusActions() {
        setVisible(thirdPreference, false);
    }

    /** Today's schedule and the time slots. */
    @Override
    public void showScheduleActions() {
        setVisible(firstPreference, true);
        setVisible(secondPreference, true);
    }

    /** Without the numbering plan only the current status row stays. */
    @Override
    public void hideStatusCategory() {
        setVisible(firstPreference, false);
        setVisible(secondPreference, false);
        setVisible(thirdPreference, false);
    }

    /**
     * Null-tolerant because a row may be missing from this screen.
     */
    public void setVisible(Preference preference, boolean visible) {
        if (preference != null) {
            preference.setVisible(visible);
        }
    }

    // ---- account ----

    @Override
    public void setAccountOptionsEnabled(boolean enabled) {
        // This screen holds no account rows.
    }

    @Override
    public void setLogoutProgress(boolean inProgress) {
        // Reuses the loading snackbar, so logout progress shows the loading-schedule text.
        setLoading(inProgress);
    }

    @Override
    public void showLogoutFailed() {
        toast(getString(R.string.network_error));
    }

    @Override
    public void showSignOutConfirmation() {
        confirmEndCalls(new Runnable() {
            @Override
            public void run() {
                // Ending all calls runs only after the user confirms with Yes.
                settingsPresenter.endAllCalls();
            }
        });
    }

    @Override
    public void confirmEndCalls(final Runnable signOut) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.setting_terminate_call_sign_out_dialog_title)
                .setMessage(R.string.setting_terminate_call_sign_out_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut.run();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void refreshAvatar() {
        refresh();
    }

    @Override
    public void showExtension(String extension) {
        // This screen holds no extension row.
    }

    @Override
    public void setExtensionVisible(boolean visible) {
        // This screen holds no extension row.
    }

    @Override
    public void showRegistrationStatus(String status) {
        // This screen holds no registration row.
    }

    @Override
    public void setRegistrationStatusVisible(boolean visible) {
        // This screen holds no registration row.
    }

    @Override
    public void showXmppStatus(String status) {
        // This screen holds no chat connection row.
    }

    @Override
    public void refreshXmppInfo() {
        refresh();
    }

    @Override
    public void setOfflineMode(boolean offline) {
        // Offline, the current status can't be changed on the server.
        setFourthEnabled(!offline);
    }

    // ---- presence ----

    @Override
    public void setPresenceVisible(boolean visible) {
        // This screen holds no presence row.
    }

    @Override
    public void setPresenceEnabled(boolean enabled) {
        // This screen holds no presence row.
    }

    @Override
    public void showPresenceStatus(String status) {
        // This screen holds no presence row.
    }

    @Override
    public void showPresenceError(int health, String message) {
        toast(message);
    }

    @Override
    public void resetPresenceSelection() {
        // This screen holds no presence row.
    }

    // ---- sounds, calls and data: rows found by their preference keys ----

    public Preference findByKey(int keyRes) {
        // Fragment.getString needs the fragment attached, so lookups while detached return null
        // and the callers do nothing.
        return isAdded() ? findPreference(getString(keyRes)) : null;
    }

    public void setSummary(int keyRes, CharSequence summary) {
        Preference preference = findByKey(keyRes);
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    public void setChecked(int keyRes, boolean checked) {
        Preference preference = findByKey(keyRes);
        // Only two-state rows such as switches or checkboxes can take a checked state; any other
        // row under the key is left alone.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(checked);
        }
    }

    public void setVisible(int keyRes, boolean visible) {
        setVisible(findByKey(keyRes), visible);
    }

    @Override
    public void showRingingTone(String title) {
        setSummary(R.string.pref_ringing_tone, title);
    }

    @Override
    public void showNotificationTone(String title) {
        setSummary(R.string.pref_notification_tone, title);
    }

    @Override
    public void showVibrateEnabled() {
        setChecked(R.string.pref_vibrate, true);
    }

    @Override
    public void showVibrateDisabled() {
        setChecked(R.string.pref_vibrate, false);
    }

    @Override
    public void setVoiceOptionsVisible(boolean visible) {
        // The ringing tone and simultaneous call rows are shown or hidden together.
        setVisible(R.string.pref_ringing_tone, visible);
        setVisible(R.string.pref_simultaneous_call, visible);
    }

    @Override
    public void setSimultaneousCallChecked(boolean checked) {
        setChecked(R.string.pref_simultaneous_call, checked);
    }

    @Override
    public void refreshCodecSettings() {
        refresh();
    }

    /** The push-to-talk-with-headset row, under the key the presenter stores it with. */
    public Preference findHeadsetPushToTalk() {
        // Looked up by a literal key rather than a string resource, unlike the rows above.
        return isAdded() ? findPreference("preference_push_to_talk_controlled_with_headset") : null;
    }

    @Override
    public void enableHeadsetPushToTalk() {
        Preference preference = findHeadsetPushToTalk();
        if (preference != null) {
            preference.setEnabled(true);
        }
    }

    @Override
    public void disableHeadsetPushToTalk() {
        Preference preference = findHeadsetPushToTalk();
        // Unchecks the row before disabling it, so a disabled row never shows as on.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(false);
        }
        if (preference != null) {
            preference.setEnabled(false);
        }
    }

    @Override
    public void setMobileDataOptionsVisible(boolean visible) {
        setVisible(R.string.pref_mobile_data_for_call, visible);
        setVisible(R.string.pref_mobile_data_for_attachments, visible);
    }

    @Override
    public void showMobileDataCallsOn() {
        setChecked(R.string.pref_mobile_data_for_call, true);
    }

    @Override
    public void showMobileDataCallsOff() {
        setChecked(R.string.pref_mobile_data_for_call, false);
    }

    @Override
    public void showMobileDataAttachmentsOn() {
        setChecked(R.string.pref_mobile_data_for_attachments, true);
    }

    @Override
    public void showMobileDataAttachmentsOff() {
        setChecked(R.string.pref_mobile_data_for_attachments, false);
    }

    // ---- logs and system screens ----

    @Override
    public void showLogsUploaded() {
        toast(getString(R.string.logs_successfully_sent_toast));
    }

    @Override
    public void showLogsUploadFailed() {
        toast(getString(R.string.error_sending_logs_toast));
    }

    @Override
    public void openAppSettings() {
        if (getActivity() != null) {
            // Opens the system details page of this app, addressed by a package URI built from the
            // activity's package name.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null)));
        }
    }

    @Override
    public void openSystemSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
