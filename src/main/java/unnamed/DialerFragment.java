/*
 * Drives the dialer screen of a SIP phone. It has an address field fed by a numpad, audio and
 * video call buttons, pickup-group buttons, optional Meet Me, virtual meeting, voicemail,
 * speed-dial and call-parking entries, and a connection status bar. onCreateView inflates the
 * layout, wires views and listeners, applies arguments, reads the Linphone registration state and
 * subscribes to the parking LiveData. onResume registers three local broadcast receivers, which
 * onPause unregisters. The Linphone registration callback, the device-registration and doze
 * broadcasts and both lifecycle hooks all end in updateSipStatusView, which combines the SIP state
 * with an integer device-registration status. Subclasses must name the conference activity and may
 * override the layout and view-id getters.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.CoreListeners.RegistrationListener;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.parking.ParkingState;
import com.welsanor.call.parking.SpeedDialActivity;
import com.welsanor.call.voicemail.VoiceMailActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.network.DeviceRegistration;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.meetMe.conference.FrsipConferenceActivity;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;
import com.welsanor.virtualmeeting.ui.VirtualMeetingActivity;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.linphone.FragmentsAvailable;
import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.ui.EraseButton;
import org.linphone.ui.RootNumpad;
import androidx.core.content.ContextCompat;

/**
 * Only getConferenceActivityClass is abstract. Every other hook has a default that a subclass may
 * override to reuse this logic with another layout.
 */
public abstract class DialerFragment extends Fragment implements RegistrationListener {
    /**
     * Set each time the view is created and in onResume.
     */
    public static DialerFragment instance;
    public ImageView addContactButton;
    public ImageView secondaryButton;

    /**
     * Assigned in onCreateView. updateSipStatusView attaches it to the status bar only in the
     * failed state and sets a null listener for connected and connecting, so taps retry only while
     * failed.
     */
    public View.OnClickListener reregisterListener;
    /**
     * Stays null unless getBadgeId returns a nonzero id, which the base class does not do.
     * updateVoicemailCount then skips the badge.
     */
    public TextView badgeView = null;
    /**
     * Set to null in onDestroyView after its address widget is detached. Later callers must check
     * for null, as updateVoicemailCount does.
     */
    public DialerWidget numpadWidget;
    /**
     * Assigned only when call parking is enabled. Otherwise it stays null and onCreateView skips
     * both parking observers and the initial fetch.
     */
    public CallParkingManager callParkingManager;
    /**
     * Created lazily by updateParkingList on the first non-empty list. Until then
     * updateParkingStatus ignores incoming statuses.
     */
    public ParkingSpotAdapter parkingAdapter;
    /**
     * Hidden when parking is disabled. Otherwise toggleParkGrid flips it between VISIBLE and GONE.
     */
    public RecyclerView parkingGridView;
    public RelativeLayout parkingLinesLayout;
    /**
     * Rotated to 180 degrees while the grid is shown and back to 0 when it is hidden.
     */
    public ImageView parkArrow;
    /**
     * Its click toggles the grid. updateParkingList hides it once the horizontal list adapter
     * exists.
     */
    public LinearLayout parkGridOptions;
    public ImageView homePageIcon;
    public RecyclerView parkingListView;
    public FrameLayout meetMeLayout;
    public FrameLayout voiceMailLayout;
    /**
     * When the layout has this view, the voicemail count is shown here. Without it, the new UI
     * shows the count on the numpad instead.
     */
    public TextView voiceMailCountView;

    public View.OnClickListener statusClickListener;
    public ImageView sipStatusIcon;
    public TextView sipStatusText;
    /**
     * Made visible on every status update unless the device feature hides connection status. In
     * that case it keeps its layout visibility.
     */
    public ConstraintLayout sipStatusLayout;
    // When false, the next resume keeps the address taken from the arguments.
    public boolean ignoreResume = true;

    // Pick up groups.
    public LinearLayout pickupGroupsLayout;

    // Fields used for SIP registration status.
    public RegistrationState registrationState = RegistrationState.None;
    /**
     * Registered in onResume for the doze broadcast and unregistered in onPause.
     */
    public final DozeModeReceiver2 dozeReceiver = new DozeModeReceiver2();

    public Runnable clearAddressRunnable = new Runnable() {
        @Override
        public void run() {
            addressInput.setText(null);
            addressInput.setText("");
            addressInput.setText("");
        }
    };

    /**
     * Shared by the numpad, the erase button, both call listeners and applyArguments. It carries
     * the typed text, a displayed name and a picture URI.
     */
    public AddressText addressInput;
    public FrameLayout audioCallLayout;
    public FrameLayout videoCallLayout;
    public FrameLayout virtualMeetingLayout;
    public FrameLayout speedDialLayout;
    /**
     * Refreshes the voicemail count when the voicemail action is broadcast. It is active only
     * between onResume and onPause.
     */
    public SipActionReceiver actionReceiver = new SipActionReceiver();
    /**
     * Shown in onResume when the DND preference is true. Tapping it opens the call settings
     * category through openSettings.
     */
    public View dndBannerView;

    /**
     * Passes the status extra of the device-registration broadcast to updateSipStatusView. A
     * missing extra defaults to 0, which counts as failed. The value stored in shared preferences
     * is only logged, not used.
     */
    public class RegisterDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger2.d("registerDevice received.");


            // The receiver is registered with a filter for exactly this action, so the check only
            // repeats that filter.
            if (intent.getAction().equals(
                    "com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {

                Logger2.d("registerDevice result from intent = " +
                        intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
                Logger2.d("registerDevice actualResult from sharedPrefs = " +
                        DeviceRegistration.getRegistrationStatus(context));

                // Pairs the new device status with the stored registrationState rather than asking
                // Linphone again. The SIP half therefore reflects the last listener update.
                updateSipStatusView(registrationState,
                        intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));

            }
        }
    }

    public final RegisterDeviceReceiver registerDeviceReceiver = new RegisterDeviceReceiver();

    /**
     * Repaints the status only when the broadcast reports that the device has left doze. Entering
     * doze just logs.
     */
    public class DozeModeReceiver2 extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.d("Doze received in Dialer Fragment");

            if (intent.getAction().equals("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST")) {
                boolean isDozeMode = intent.getBooleanExtra(
                        "com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS", false);

                // For example, an extra of false re-reads the SIP state and redraws. An extra of
                // true, or a broadcast without the extra (which defaults to false here), takes the
                // same path only in the false case.
                if (!isDozeMode) {
                    // If no LinphoneManager instance exists, the cached registrationState is used
                    // unchanged.
                    if (LinphoneManager.getInstance() != null) {
                        registrationState = LinphoneManager.getInstance().getRegistrationState();
                    }
                    updateSipStatusView(registrationState, DeviceRegistration.getRegistrationStatus(context));
                }

                Logger2.d("Is device in doze mode? " + isDozeMode);
            }
        }
    }

    /**
     * Layout inflated by onCreateView. The id getters below pick views inside it, and subclasses
     * override them for other layouts.
     */
    public int getLayoutId() {
        return R.layout.dialer3;
    }

    public int getDialerId() {
        return R.id.Dialer;
    }

    public int getAddContactId() {
        return R.id.addContact;
    }

    /**
     * Returning 0 leaves secondaryButton null, so it gets no add-contact listener.
     */
    public int getSecondaryButtonId() {
        return 0;
    }

    public int getAddressId() {
        return R.id.Adress;
    }

    public int getEraseId() {
        return R.id.Erase;
    }

    /**
     * A nonzero value makes pickup buttons go into the layout's pickup container. Returning 0
     * makes onCreateView use a new LinearLayout that is never added to the view tree.
     */
    public int getPickupGroupsId() {
        return R.id.llPickupGroups;
    }

    /**
     * Returning 0 leaves badgeView null, so voicemail counts never reach a badge.
     */
    public int getBadgeId() {
        return 0;
    }

    public int getHomePageId() {
        return R.id.ivHomePage;
    }

    /**
     * Looks up the views of the dialer layout.
     */
    private void initViews(View view) {
        // With an id of 0, a fresh LinearLayout outside the view tree is used, so later addView
        // and setVisibility calls need no null checks.
        pickupGroupsLayout = (getPickupGroupsId() == 0) ? new LinearLayout(getContext())
                : (LinearLayout) view.findViewById(R.id.llPickupGroups);
        audioCallLayout = (FrameLayout) view.findViewById(R.id.flAudioCall);
        videoCallLayout = (FrameLayout) view.findViewById(R.id.flVideoCall);
        addressInput = (AddressText) view.findViewById(getAddressId());
        homePageIcon = (ImageView) view.findViewById(getHomePageId());
        meetMeLayout = (FrameLayout) view.findViewById(R.id.flMeetMe);
        virtualMeetingLayout = (FrameLayout) view.findViewById(R.id.flVirtualMeeting);
        if (getBadgeId() != 0) badgeView = (TextView) view.findViewById(getBadgeId());
        numpadWidget = (DialerWidget) view.findViewById(getDialerId());
        addContactButton = (getAddContactId() == 0) ? null : (ImageView) view.findViewById(getAddContactId());
        secondaryButton = (getSecondaryButtonId() == 0) ? null : (ImageView) view.findViewById(getSecondaryButtonId());
        sipStatusLayout = (ConstraintLayout) view.findViewById(R.id.clSipConnectionStatus);
        sipStatusText = (TextView) view.findViewById(R.id.tvSipConnectionStatus);
        sipStatusIcon = (ImageView) view.findViewById(R.id.ivSipConnectionStatus);
        speedDialLayout = view.findViewById(R.id.flSpeedDial);
        parkingLinesLayout = view.findViewById(R.id.llParkingLines);
        parkingListView = view.findViewById(R.id.call_parking_list);
        parkingGridView = view.findViewById(R.id.call_parking_grid);
        parkGridOptions = view.findViewById(R.id.park_grid_options);
        parkArrow = view.findViewById(R.id.park_arrow);
        // When parking is enabled, the manager singleton is taken from the application. When it is
        // disabled, the grid and the lines row are hidden and callParkingManager stays null. Both
        // views must exist in the layout for that path.
        if (AppUtils.isCallParkingEnabled(requireContext())) {
            callParkingManager =
                    CallParkingManager.getInstance((FrsipApplication) getActivity().getApplication());
        } else {
            parkingGridView.setVisibility(View.GONE);
            parkingLinesLayout.setVisibility(View.GONE);
        }

        // The layout must contain the DND banner, because its listener is set without a null
        // check.
        dndBannerView = view.findViewById(R.id.dndBannerLayout);
        dndBannerView.setOnClickListener(view1 -> openSettings(view1));
    }

    public static DialerFragment getInstance() {
        return instance;
    }

    /**
     * Observer of the parking-spots LiveData. The pair's two lists are joined, converted to
     * parking items and de-duplicated by ParkingItem equality. If either list is null, or the
     * result is empty, it returns and an existing adapter keeps its previous spots.
     */
    public final void updateParkingList(Pair<List<SpeedDial>, List<SpeedDial>> lists) {
        List<SpeedDial> ids = lists.getFirst();
        List<SpeedDial> usernames = lists.getSecond();

        if (ids == null || usernames == null) {
            return;
        }

        // The user's own spots come first, then the global ones, before duplicates are removed.
        List<SpeedDial> combined = new ArrayList<>();
        combined.addAll(ids);
        combined.addAll(usernames);

        List<ParkingItem> freshParking = callParkingManager.toParkingEntries(combined);
        List<ParkingItem> parking2;
        // Streams need API 24 (N), so older devices use the manager's distinctList. The stream
        // version keeps the first occurrence in order: items A,B plus B,C become A,B,B,C and then
        // A,B,C.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parking2 = freshParking.stream().distinct().collect(Collectors.toList());
        } else {
            parking2 = callParkingManager.distinctList(freshParking);
        }
        if (parking2.isEmpty()) {
            return;
        }
        // On the first non-empty list it builds the adapter, hides the grid options, shows the
        // horizontal list and installs ParkingGridLayoutManager, which sizes each item to a third
        // of the list width.
        if (parkingAdapter == null) {
            parkingAdapter = new ParkingSpotAdapter(getActivity(), parking2);

            parkGridOptions.setVisibility(View.GONE);
            parkingListView.setVisibility(View.VISIBLE);

            ParkingGridLayoutManager layoutManager =
                    new ParkingGridLayoutManager(this, getActivity(), RecyclerView.HORIZONTAL, false);
            parkingListView.setLayoutManager(layoutManager);
            parkingListView.setAdapter(parkingAdapter);
        }

        // Runs on the first call as well, so the new adapter also receives the list through
        // setSpots.
        parkingAdapter.setSpots(parking2);
    }

    /**
     * Observer of the parking-status LiveData, keyed by string. A map that arrives before the
     * adapter exists is dropped, not stored.
     */
    public final void updateParkingStatus(HashMap<String, ParkingState> status) {
        if (parkingAdapter != null) {
            parkingAdapter.setStatusMap(status);
        }
    }

    /**
     * Click handler of parkGridOptions. Only GONE counts as hidden, so a grid that is INVISIBLE is
     * switched to GONE. The rotations are absolute, so repeated taps alternate between 0 and 180
     * degrees.
     */
    public final void toggleParkGrid(View view) {
        if (parkingGridView.getVisibility() == View.GONE) {
            parkingGridView.setVisibility(View.VISIBLE);
            parkArrow.animate().rotation(180).start();
        } else {
            parkingGridView.setVisibility(View.GONE);
            parkArrow.animate().rotation(0).start();
        }
    }

    /**
     * Asks the host activity to reload the dialer.
     */
    public void refreshDialer() {
        // Posting to the view's queue defers the reload until the current UI work finishes.
        // Nothing happens without a view or while the fragment is not visible. The activity check
        // covers a detach between the post and its run.
        View view = getView();
        if (view != null && isVisible()) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    RootMainActivity activity = (RootMainActivity) getActivity();
                    if (activity != null) {
                        activity.reloadDialer();
                    }
                }
            });
        }
    }

    // Device register status: 0 failed, 1 registered, 2 ongoing.
    public final void updateSipStatusView(RegistrationState status, int deviceRegisterStatus) {
        // When the feature hides connection status, the method returns before touching any view.
        if (DeviceFeatures.hidesConnectionStatus()) {
            return;
        }
        sipStatusLayout.setVisibility(View.VISIBLE);
        // The domain preference falls back to the profile host when unset.
        String domain = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getString(R.string.pref_domain_key), Profile.getHost(getContext()));
        // Counts as a backup connection only when a backup host is configured (non-empty) and
        // equals the current domain.
        boolean connectedToBackup = !Profile.getBackupHost(getContext()).isEmpty() && domain.equals(Profile.getBackupHost(getContext()));
        // The device-registration status matters only when device registration is required, Play
        // Services are available and the feature does not skip it. Otherwise only the SIP state
        // decides.
        boolean waitForDeviceRegisterStatus = AppUtils.requiresDeviceRegistration(getContext()) && FirebaseHelper.isPlayServicesAvailable(getContext())
                && !DeviceFeatures.skipsDeviceRegistration(getContext());
        Logger2.d("Updating sip and device register status");

        // Example: with the device status required, Ok plus device status 2 is not connected and
        // lands in the connecting branch, while Ok plus 0 lands in the failed branch. Without that
        // requirement, Ok alone is connected. A state that matches no branch leaves the previous
        // drawing in place.
        if (waitForDeviceRegisterStatus ? status == RegistrationState.Ok && deviceRegisterStatus == 1 : status == RegistrationState.Ok) {
            // Connected
            sipStatusLayout.setOnClickListener(null);
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_connected));
            sipStatusText.setText(connectedToBackup ? R.string.connected_backup : R.string.connected);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.connected));
            Logger2.d("sip and device register is ok~");
        } else if (status == RegistrationState.Progress || (waitForDeviceRegisterStatus && deviceRegisterStatus == 2)) {
            // Connecting
            sipStatusLayout.setOnClickListener(null);
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_connecting));
            sipStatusText.setText(R.string.connecting);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.connecting));
            if (status == RegistrationState.Progress) {
                Logger2.d("sip is registering");
            }
            if (deviceRegisterStatus == 2) {
                Logger2.d("device register is ongoing");
            }
        } else if (status == RegistrationState.None || status == RegistrationState.Failed ||
                status == RegistrationState.Cleared || waitForDeviceRegisterStatus && deviceRegisterStatus == 0) {
            // Failed to connect
            sipStatusLayout.setOnClickListener(reregisterListener);
            // Only this branch installs the reregister listener, so the status bar is tappable
            // only while showing failure.
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_error));
            sipStatusText.setText(R.string.failed_to_connect);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.failed));

            if (status == RegistrationState.None || status == RegistrationState.Failed || status == RegistrationState.Cleared) {
                Logger2.d("sip is " + status + ", showing red connection status");
            }

            if (deviceRegisterStatus == 0) {
                Logger2.d("device register failed, showing red connection status");
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with the three registrations in onResume. The Linphone listener is removed only in
        // onDestroyView, so registration callbacks keep arriving while paused.
        super.onPause();
        // Prevent a potential "receiver not registered" exception.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(registerDeviceReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dozeReceiver);
        } catch (IllegalArgumentException e) {
            Logger2.e(e, "Failed to unregister receiver.");
        }
    }

    /**
     * Reads the count for the profile username. A positive count is written as text (for example 3
     * becomes "3") to the badge and to either the dedicated count view or, on the new UI, the
     * numpad. Zero or less hides the same views. The numpad cast assumes the new UI uses a
     * RootNumpad.
     */
    public final void updateVoicemailCount() {
        int voicemail = AppUtils.getVoicemailCount(getActivity(),
                Profile.getUsername(getActivity()));
        if (voicemail > 0) {
            if (badgeView != null) {
                badgeView.setText("" + voicemail);
                badgeView.setVisibility(View.VISIBLE);
            }
            if (voiceMailCountView != null) {
                voiceMailCountView.setText("" + voicemail);
                voiceMailCountView.setVisibility(View.VISIBLE);
            } else {
                if (UiGeneration.isNewUi(requireContext())) {
                    if (numpadWidget != null)
                        ((RootNumpad) numpadWidget).showVoicemailCount(voicemail);
                }
            }
        } else {
            if (badgeView != null) badgeView.setVisibility(View.GONE);
            if (voiceMailCountView != null) {
                voiceMailCountView.setVisibility(View.GONE);
            } else {
                if (UiGeneration.isNewUi(requireContext())) {
                    if (numpadWidget != null) ((RootNumpad) numpadWidget).hideVoicemailCount();
                }
            }
        }
    }

    /**
     * Skips only when both the stored and the new state are Ok, so repeated Ok reports cause no
     * repaint. For example, Ok to Progress, Progress to Ok and Failed to Failed all redraw.
     */
    @Override
    public void onRegistrationChanged(ProxyConfig proxyConfig, RegistrationState state) {
        Logger2.d("registrationState = " + state.toString());
        if (registrationState != RegistrationState.Ok || state != RegistrationState.Ok) {
            // The field is assigned before posting, and the UI-thread task reads the field when it
            // runs. If another change arrives first, the later state is drawn.
            registrationState = state;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.d("Updating mRegistrationState in UI thread");
                    updateSipStatusView(registrationState, DeviceRegistration.getRegistrationStatus(getContext()));
                }
            });
        } else {
            Logger2.d("mRegistrationState and state are both okay. won't do anything.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-set here as well, so getInstance returns the most recently resumed dialer.
        instance = this;
        if (getContext() != null) {
            // The banner is toggled only when a context is available. It then reflects the current
            // DND preference.
            boolean dndEnabled = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean(getString(R.string.pref_dnd), false);
            dndBannerView.setVisibility(dndEnabled ? View.VISIBLE : View.GONE);
        }
        ((RootMainActivity) getActivity()).setCurrentFragment(FragmentsAvailable.DIALER);
        ((RootMainActivity) getActivity()).setDialerFragment(this);
        LinphoneManager.getCoreSafely();
        // An argument address set by applyArguments survives exactly one resume. ignoreResume is
        // false then, gets reset to true, and the next resume clears the field.
        if (ignoreResume) {
            clearAddressField();
        } else {
            ignoreResume = true;
        }
        ((RootMainActivity) getActivity()).selectDialerTab();
        // Register a voicemail count broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver,
                new IntentFilter(PushRegistrar.getVoicemailAction()));
        // Register a register device status broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registerDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dozeReceiver,
                new IntentFilter("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST"));
        // Receivers were unregistered while paused, so the count and status are refreshed here to
        // cover broadcasts missed in that time.
        updateVoicemailCount();
        Logger2.d("onResume updateSIPConnectionStatus");
        updateSipStatusView(registrationState, DeviceRegistration.getRegistrationStatus(getContext()));
    }

    public void clearAddressField() {
        addressInput.setText("");
    }

    /**
     * Click handler for the call buttons. It reads the enclosing fragment's addressInput. A
     * non-empty field is called, with video selecting makeCallWithName and audio
     * dialNumberWithName. An empty field is instead filled from the call log, so a second press
     * dials it.
     */
    public class CallButtonListener implements View.OnClickListener {
        public Activity activity;
        public AddressText address;
        public boolean video;

        public CallButtonListener(Activity a, AddressText t) {
            this(a, t, false);
        }

        /**
         * The activity given here is passed to CallMaker and used for the profile host comparison.
         */
        public CallButtonListener(Activity a, AddressText t, boolean video) {
            this.activity = a;
            this.address = t;
            this.video = video;
        }

        @Override
        public void onClick(View view) {
            if (addressInput.getText().length() > 0) {
                if (video)
                    CallMaker.makeCallWithName(activity, addressInput.getText().toString(), addressInput.getDisplayedName());
                else
                    CallMaker.dialNumberWithName(activity, addressInput.getText().toString(), addressInput.getDisplayedName());
            } else {
                // Picks the first outgoing entry, in the order getCallLogs returns them, whose
                // username is not a hidden number. With no such entry the click does nothing.
                CallLog logs[] = LinphoneManager.getCore().getCallLogs();
                CallLog toCall = null;
                for (CallLog log : logs) {
                    if (log.getDir() == Call.Dir.Outgoing && !CallManager
                            .isHiddenNumber(log.getToAddress().getUsername())) {
                        toCall = log;
                        break;
                    }
                }

                if (toCall == null) {
                    return;
                }

                // A target on the profile host or a local domain is shown as its bare username.
                // Other domains use the display form from CallUtils.
                if (toCall.getToAddress().getDomain().equals(Profile.getHost(activity)) || AppUtils.isLocalDomain(toCall.getToAddress().getDomain())) {
                    addressInput.setText(toCall.getToAddress().getUsername());
                } else {
                    addressInput.setText(CallUtils.getDisplayUsername(toCall.getToAddress()));
                }

                // Places the cursor after the filled-in text, then copies the log's display name
                // onto the field.
                addressInput.setSelection(addressInput.getText().toString().length());
                addressInput.setDisplayedName(toCall.getToAddress().getDisplayName());
            }
        }

    }

    /**
     * Fetches the dial prefix and calls the pickup neighbour's suffix with it.
     */
    public final void callWithSuffix(PickupNeighbour neighbour) {
        // The prefix arrives asynchronously. On error nothing is typed or dialed.
        PrefixProvider.Callback listener = new PrefixProvider.Callback() {
            @Override
            public void onError() {
            }

            @Override
            public void onPrefix(String prefix) {
                // The number is the prefix followed by the neighbour's suffix, for example prefix
                // "8" and suffix "21" give "821". It is shown in the field and dialed at once.
                String s = prefix + "" + neighbour.getSuffix();
                addressInput.setText(s);
                // The fragment must still be attached when the prefix arrives, because
                // requireActivity throws otherwise.
                CallMaker.dialNumber(requireActivity(), s);
            }
        };
        PrefixProvider.requestPrefix(getContext(), listener);
    }

    /**
     * Registers this fragment with the host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        // Lets the host activity reach this fragment as soon as it is attached, before any view
        // exists.
        super.onAttach(activity);
        ((RootMainActivity) getActivity()).setDialerFragment(this);
    }

    /**
     * Called from onCreateView after the text watcher is installed, so setting the address also
     * updates the erase, add-contact and pickup visibility. Any arguments bundle clears
     * ignoreResume, even one without a SipUri. The name and picture are applied only when present.
     */
    public final void applyArguments() {
        if (getArguments() != null) {
            ignoreResume = false;
            String sipUri = getArguments().getString("SipUri");
            String displayName = getArguments().getString("DisplayName");
            String photoUri = getArguments().getString("PhotoUri");
            addressInput.setText(sipUri);
            if (displayName != null)
                addressInput.setDisplayedName(displayName);
            if (photoUri != null)
                addressInput.setPictureUri(Uri.parse(photoUri));
        }
    }

    public class SipActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the voicemail action triggers a refresh. Other actions are ignored.
            if (intent.getAction().equals(PushRegistrar.getVoicemailAction())) {
                updateVoicemailCount();
            }
        }
    }

    /**
     * Activity started by the Meet Me entry, which is shown only in the full version.
     */
    public abstract Class<? extends FrsipConferenceActivity> getConferenceActivityClass();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before inflation so getInstance already returns this fragment while the view is
        // being built.
        instance = this;

        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        // The header is hidden only when the activity asks for it and has a header view.
        if (((RootMainActivity) getActivity()).shouldHideHeader() && ((RootMainActivity) getActivity()).headerView != null) {
            ((RootMainActivity) getActivity()).headerView.setVisibility(View.GONE);
        }

        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RootMainActivity) getActivity()).promptAddContact(addressInput.getText().toString());
            }
        };
        pickupGroupsLayout = (getPickupGroupsId() == 0) ? new LinearLayout(getContext())
                : (LinearLayout) view.findViewById(R.id.llPickupGroups);

        List<PickupNeighbour> neighbours = PickupNeighbour.Companion.load(getContext());
        // Setup layout with pickup groups.
        int margin = (int) ((4 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
        for (final PickupNeighbour neighbour : neighbours) {
            Button button = new Button(getContext());
            button.setText(neighbour.getName());
            button.setBackgroundColor(getResources().getColor(R.color.login_bg));
            button.setTextColor(getResources().getColor(R.color.white));
            button.setTag(neighbour);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callWithSuffix(neighbour);
                }
            });
            // Zero width with weight 1 makes every pickup button take an equal share of the row.
            LinearLayout.LayoutParams pickupParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            pickupParams.weight = 1;
            pickupParams.gravity = Gravity.CENTER;
            pickupParams.rightMargin = margin;
            pickupParams.leftMargin = margin;
            pickupGroupsLayout.addView(button, pickupParams);
        }

        audioCallLayout = (FrameLayout) view.findViewById(R.id.flAudioCall);
        videoCallLayout = (FrameLayout) view.findViewById(R.id.flVideoCall);
        addressInput = (AddressText) view.findViewById(getAddressId());

        // The font is loaded from the app assets and must be present there.
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        addressInput.setTypeface(tf);

        homePageIcon = (ImageView) view.findViewById(getHomePageId());
        if (homePageIcon != null) {
            String homePageUrl = AppUtils.getHealthcareHomeUrl(getContext());
            // The icon is hidden when the feature lacks a home page or the stored URL is the text
            // "null". INVISIBLE keeps its space in the layout.
            if (!DeviceFeatures.hasHomePage() || "null".equalsIgnoreCase(homePageUrl)) {
                homePageIcon.setVisibility(View.INVISIBLE);
            } else {
                homePageIcon.setVisibility(View.VISIBLE);
            }
        }

        // Meet Me
        meetMeLayout = (FrameLayout) view.findViewById(R.id.flMeetMe);
        if (meetMeLayout != null) {
            if (AppUtils.isFullVersion(getActivity())) {
                meetMeLayout.setVisibility(View.VISIBLE);
                meetMeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), getConferenceActivityClass());
                        startActivity(intent);
                    }
                });
            } else {
                meetMeLayout.setVisibility(View.GONE);
            }
        }

        // Virtual Meetings
        virtualMeetingLayout = view.findViewById(R.id.flVirtualMeeting);
        if (virtualMeetingLayout != null) {
            if (UiGeneration.isNewUi(requireContext())) {
                virtualMeetingLayout.setVisibility(View.VISIBLE);
                virtualMeetingLayout.setOnClickListener(view12 -> {
                    Intent intent = new Intent(getActivity(), VirtualMeetingActivity.class);
                    startActivity(intent);
                });
            } else {
                virtualMeetingLayout.setVisibility(View.GONE);
            }
        }

        // Voice mails
        voiceMailLayout = view.findViewById(R.id.flVoiceMails);
        voiceMailCountView = view.findViewById(R.id.tv_voicemail_count_dialer);
        if (voiceMailLayout != null) {
            // The visibility follows the voicemail license, but the click listener is set in both
            // cases.
            if (AppUtils.isVoicemailLicensed(requireActivity())) {
                voiceMailLayout.setVisibility(View.VISIBLE);
            } else {
                voiceMailLayout.setVisibility(View.GONE);
            }

            voiceMailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VoiceMailActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (getBadgeId() != 0) {
            badgeView = (TextView) view.findViewById(getBadgeId());
        }

        // speedDialLayout was found in initViews, so this relies on initViews having run first.
        if (speedDialLayout != null) {
            speedDialLayout.setOnClickListener(view13 -> openSpeedDial(view13));
        }

        // The erase button must exist in the layout. It is given the address field to edit.
        final EraseButton erase = (EraseButton) view.findViewById(getEraseId());
        erase.setAddressWidget(addressInput);

        addressInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows erase and hides the pickup buttons. The add-contact button
                // appears only in the full version. Empty text reverses all three.
                if (addressInput.getText().toString().length() > 0) {
                    erase.setVisibility(View.VISIBLE);
                    if (addContactButton != null && AppUtils.isFullVersion(requireContext())) {
                        addContactButton.setVisibility(View.VISIBLE);
                    }
                    if (pickupGroupsLayout != null) {
                        pickupGroupsLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    erase.setVisibility(View.INVISIBLE);
                    if (addContactButton != null) {
                        addContactButton.setVisibility(View.INVISIBLE);
                    }
                    if (pickupGroupsLayout != null) {
                        pickupGroupsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        numpadWidget = (DialerWidget) view.findViewById(getDialerId());
        if (numpadWidget != null) {
            numpadWidget.setAddressWidget(addressInput);
            // Only a RootNumpad receives the activity. Other DialerWidget types just get the
            // address field.
            if (numpadWidget instanceof RootNumpad)
                ((RootNumpad) numpadWidget).setActivity(getActivity());
        }
        addContactButton = (getAddContactId() == 0) ? null : (ImageView) view.findViewById(getAddContactId());
        secondaryButton = (getSecondaryButtonId() == 0) ? null : (ImageView) view.findViewById(getSecondaryButtonId());
        sipStatusLayout = (ConstraintLayout) view.findViewById(R.id.clSipConnectionStatus);
        sipStatusText = (TextView) view.findViewById(R.id.tvSipConnectionStatus);
        sipStatusIcon = (ImageView) view.findViewById(R.id.ivSipConnectionStatus);

        // Both buttons prompt to add the current field text as a contact.
        if (addContactButton != null) addContactButton.setOnClickListener(buttonListener);
        if (secondaryButton != null) secondaryButton.setOnClickListener(buttonListener);

        statusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RootMainActivity) getActivity()).endCallIfNoCalls();
            }
        };

        // Tapping the failed status refreshes Linphone registrations when a core exists and asks
        // the application to bind its services again.
        reregisterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.d("Reregister from red connection status clicked.");
                Core linphoneCore = LinphoneManager.getCoreSafely();

                if (linphoneCore != null) {
                    linphoneCore.refreshRegisters();
                }

                ((RootApplication) getActivity().getApplication()).tryToBindServices();

                // Disable the view for two seconds.
                sipStatusLayout.setEnabled(false);
                // The default Handler uses the current looper, here the UI thread of the click.
                // After 2000 ms the status bar accepts taps again, which spaces out repeated
                // retries.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sipStatusLayout.setEnabled(true);
                    }
                }, 2000);
            }
        };

        // Runs after the watcher and widgets are wired, so argument text behaves like typed text.
        applyArguments();

        if (AppUtils.hasDialerExtensions()) DialerExtensions.apply(this);

        // Both buttons share the same field. Only the video flag differs.
        audioCallLayout.setOnClickListener(new CallButtonListener(getActivity(), addressInput));
        videoCallLayout.setOnClickListener(new CallButtonListener(getActivity(), addressInput, true));

        // Removed again in onDestroyView together with the numpad's address widget.
        LinphoneManager.addListener(this);
        // Read the current registration state.
        if (LinphoneManager.getInstance() != null) {
            // Seeds the state so the first status drawing does not wait for a registration
            // callback.
            registrationState = LinphoneManager.getInstance().getRegistrationState();
        }

        Logger2.d("onCreateView updateSIPConnectionStatus");
        updateSipStatusView(registrationState, DeviceRegistration.getRegistrationStatus(getContext()));

        // Observers use the view lifecycle owner, so they stop with the view. fetchAllParkingSpots
        // then starts loading the data they receive.
        if (AppUtils.isCallParkingEnabled(requireActivity())) {
            if (callParkingManager != null) {
                callParkingManager.getAllParkingSpots().observe(getViewLifecycleOwner(), this::updateParkingList);
                callParkingManager.getParkingStatusesLiveData().observe(getViewLifecycleOwner(), this::updateParkingStatus);

                callParkingManager.fetchAllParkingSpots();
            }
        }

        // parkGridOptions must exist in the layout, because this listener is set even when parking
        // is disabled.
        parkGridOptions.setOnClickListener(this::toggleParkGrid);


        return view;
    }

    /**
     * Click handler for the speed-dial entry. The view argument is not used.
     */
    public final void openSpeedDial(View view) {
        Intent intent = new Intent(getActivity(), SpeedDialActivity.class);
        startActivity(intent);
    }

    /**
     * Detaches the numpad from the address field and removes the Linphone listener, so later
     * callbacks and key presses do not reach views that are gone.
     */
    @Override
    public void onDestroyView() {
        if (numpadWidget != null) numpadWidget.setAddressWidget(null);
        numpadWidget = null;
        LinphoneManager.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Opens the host activity's settings class on the call category. The host must be a
     * RootMainActivity.
     */
    public final void openSettings(View view) {
        Intent intent = new Intent(requireActivity(),
                ((RootMainActivity) requireActivity()).getSettingsActivityClass());
        intent.putExtra("type", RootSettingsCategoryActivity.Category.CALL);
        startActivity(intent);
    }
}
