/*
 * Hosts two pager pages, one listing separate calls and one showing the conference, and keeps the
 * active call in `currentCall`. Core call-state events, presenter callbacks and the lifecycle all
 * re-pick that call with `selectCurrentCall` and then run `updateTabs`. `updateTabs` shows or
 * hides the tabs and jumps to whichever page has calls, or closes the screen when there are none.
 * Every way out goes through `setResult` and `finish`, with a result code and extras that tell the
 * caller what the user chose. Subclasses supply the calls page through `createCallsFragment`.
 */
package com.welsanor.call.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welsanor.call.CallActivity;
import com.welsanor.call.CallManager;
import com.welsanor.call.CoreListeners;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsiplibrary.custom.views.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.AppUtils;
import unnamed.DeviceFeatures;
import unnamed.CallUtils;
import unnamed.CallsFragment;
import unnamed.CallsPresenter;
import unnamed.CallsView;
import unnamed.ConferenceFragment;
import unnamed.ConferencePresenter;
import unnamed.CallConferenceView;

/**
 * A base Activity used to switch between active calls and active conferences.
 */
public abstract class FrsipMoreCallsActivity extends CallActivity implements CallsPresenter.Listener,
        CoreListeners.CallStateListener, ConferencePresenter.Listener {

    /**
     * Extra key holding the call id of `currentCall`; sent with `SELECTED_CALL_FROM_CONFERENCE` on
     * back and with `ON_CALL_ADDED` from the add-call menu item.
     */
    public static final String SELECTED_CALL_D = "com.welsanor.call.more.FrsipMoreCallsActivity.SELECTED_CALL_D";
    /**
     * Extra key for the list position chosen in `onCallSelected`, returned with `SELECTED_CALL`.
     */
    public static final String CALL_POSITION = "com.welsanor.call.more.FrsipMoreCallsActivity.CALL_POSITION";
    /**
     * Incoming extra read in `onCreate` to find the starting call by id.
     */
    public static final String CURRENT_CALL_ID = "com.welsanor.call.more.FrsipMoreCallsActivity.CURRENT_CALL_ID";

    /**
     * Result codes passed back to the caller; `closeActivity` uses the plain value 2 when no calls
     * remain.
     */
    public static final int SELECTED_CALL = 3;
    public static final int SELECTED_CALL_FROM_CONFERENCE = 4;
    public static final int ON_CALL_TRANSFER = 5;
    public static final int ON_CALL_TRANSFER_RESULT = 6;
    public static final int ON_CALL_ADDED = 7;

    public TabLayout tabLayout;
    public NonSwipeableViewPager viewPager;

    public CallsPagerAdapter pagerAdapter;
    /**
     * Presenters that wrap the two pages; each stays null until the pager first builds its page,
     * which is why `updateTabs` checks them.
     */
    public CallsView callsFragment;
    public CallConferenceView conferenceFragment;
    public Core core;
    public Call currentCall;
    /**
     * Cleared before a deliberate exit or hand-off, so `onPause` skips `updateCallState`;
     * `onResume` sets it again.
     */
    public boolean resumeEnabled = true;

    /**
     * `createFragment` passes `getCallService()` as it is at that moment, so the conference
     * presenter may have been built before the service existed and is given it here.
     */
    @Override
    public void onServiceReady() {
        super.onServiceReady();

        if (conferenceFragment != null) {
            conferenceFragment.setCallService(getCallService());
        }
    }

    /**
     * Conference presenter asked to leave; reports `ON_CALL_TRANSFER_RESULT` with an empty intent.
     */
    @Override
    public void onExitRequested() {
        setResult(ON_CALL_TRANSFER_RESULT, new Intent());
        finish();
    }

    /**
     * A new incoming call becomes current at once; otherwise the call is re-picked only when the
     * current one ends or any call starts streaming. `updateTabs` always runs afterwards and may
     * close the screen.
     */
    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        if ((state == Call.State.End && currentCall == call) || state == Call.State.StreamsRunning) {
            // `selectCurrentCall` falls back to the last call in the list, so it runs only while
            // at least one call exists.
            if (getActiveCalls().size() > 0) {
                selectCurrentCall();
            }
        } else if (state == Call.State.IncomingReceived) {
            currentCall = call;
        }
        updateTabs();
    }

    /**
     * Clears `resumeEnabled` first so the `onPause` that follows `finish` does not act on a call
     * that is being left.
     */
    public void closeActivity() {
        resumeEnabled = false;
        setResult(2);
        finish();
    }

    @Override
    public void onShowConference() {
        updateTabs();
        viewPager.setCurrentItem(1);
    }

    /**
     * Picks the call in this order: the core's current call; if there is none and a GSM call is
     * active, the first visible call; then the call service's active call; and last, the final
     * entry of `getActiveCalls`. Example: three calls, no current call, no GSM call and no service
     * call gives index 2. The list must not be empty.
     */
    public final void selectCurrentCall() {
        Call visibleCall = core.getCurrentCall();
        Call selectedCall = null;

        if (visibleCall == null) {
            if (getVisibleCalls().size() > 0) {
                selectedCall = getVisibleCalls().get(0);
            }

            boolean isGsm = CallUtils.isGsmActive(this, core);
            if (selectedCall != null && isGsm) {
                visibleCall = selectedCall;
            }
        }

        if (visibleCall == null && getCallService() != null && getCallService().getActiveCall() != null) {
            visibleCall = getCallService().getActiveCall();
        }

        currentCall = (visibleCall != null ? visibleCall : getActiveCalls().get(getActiveCalls().size() - 1));
    }

    /**
     * Tablets use their own call lists (see `getVisibleCalls`), so the tab rules are split by
     * device type.
     */
    public final void updateTabs() {
        if (DeviceFeatures.isTablet(this)) {
            updateTabsTablet();
        } else {
            updateTabsLegacy();
        }
    }

    /**
     * No calls closes the screen. Calls both outside and inside a conference show the tabs and
     * allow paging. Otherwise the tabs are hidden and the pager is fixed on the page that has
     * calls. Example: one separate call and no conference call selects page 0.
     */
    public final void updateTabsLegacy() {
        if (CallUtils.getCalls(core).size() == 0) {
            closeActivity();
        } else {
            if (CallUtils.getCallsOutsideConference(core).size() > 0 && CallUtils.getConferenceCalls(core).size() > 0) {
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
            } else {
                tabLayout.setVisibility(View.GONE);
                viewPager.setPagingEnabled(false);
                if (CallUtils.getCallsOutsideConference(core).size() > 0) {
                    viewPager.setCurrentItem(0);
                } else if (CallUtils.getConferenceCalls(core).size() > 0) {
                    viewPager.setCurrentItem(1);
                }
            }

            // Presenters are refreshed after the page choice so they show the call picked by
            // `selectCurrentCall`.
            if (callsFragment != null) {
                callsFragment.setCurrentCall(currentCall);
            }

            if (conferenceFragment != null) {
                conferenceFragment.refresh();
            }
        }
    }

    /**
     * Same rules as `updateTabsLegacy` with the tablet lists, but the screen closes only when both
     * `getCalls(core)` and `getActiveCalls()` are empty.
     */
    public final void updateTabsTablet() {
        if (CallUtils.getCalls(core).size() == 0 && CallUtils.getActiveCalls().size() == 0) {
            closeActivity();
        } else {
            if (CallUtils.getTabletCalls(core).size() > 0 && CallUtils.getTabletConferenceCalls(core).size() > 0) {
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
            } else {
                tabLayout.setVisibility(View.GONE);
                viewPager.setPagingEnabled(false);
                if (CallUtils.getTabletCalls(core).size() > 0) {
                    viewPager.setCurrentItem(0);
                } else if (CallUtils.getTabletConferenceCalls(core).size() > 0) {
                    viewPager.setCurrentItem(1);
                }
            }

            if (callsFragment != null) {
                callsFragment.setCurrentCall(currentCall);
            }

            if (conferenceFragment != null) {
                conferenceFragment.refresh();
            }
        }
    }

    @Override
    public void onCallsChanged() {
        selectCurrentCall();
    }

    /**
     * Hands the call to `TransferCallActivity` with request code 0. `resumeEnabled` is cleared so
     * leaving for that screen does not trigger `updateCallState`.
     */
    @Override
    public void onTransferRequested(String callId) {
        resumeEnabled = false;
        Intent intent = new Intent(this, TransferCallActivity.class);
        intent.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", callId);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onCallChanged(Call call) {
        currentCall = call;
        callsFragment.setCurrentCall(call);
    }

    /**
     * Returns the chosen list position to the caller with `SELECTED_CALL` and closes.
     */
    @Override
    public void onCallSelected(int position) {
        resumeEnabled = false;
        Intent intent = new Intent();
        intent.putExtra(CALL_POSITION, position);
        setResult(SELECTED_CALL, intent);
        finish();
    }

    /**
     * Only a transfer that finished with `ON_CALL_TRANSFER` is passed on, with its data, and this
     * screen closes with it; any other result keeps the screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == ON_CALL_TRANSFER) {
            setResult(ON_CALL_TRANSFER, data);
            finish();
        }
    }

    /**
     * Back returns the current call's id so the caller can show that call, using
     * `SELECTED_CALL_FROM_CONFERENCE`.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_CALL_D, currentCall.getCallLog().getCallId());
        setResult(SELECTED_CALL_FROM_CONFERENCE, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, R.color.colorPrimaryDark);
        setContentView(R.layout.activity_more_calls);

        // Create and set the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the title
        getSupportActionBar().setTitle(getString(R.string.calls_title, AppUtils.getAccountName(this)));

        // Without a core there are no calls to list, so the screen closes before the pager is
        // built.
        core = LinphoneManager.getCoreSafely();
        if (core == null) {
            finish();
            return;
        }

        // Getting the current call
        currentCall = CallUtils.findCallById(core, getIntent().getStringExtra(CURRENT_CALL_ID));

        viewPager = findViewById(R.id.vpCalls);
        // A limit of 2 keeps both pages alive, so both presenters exist once the pages have been
        // built.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new CallsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tlCallType);
        // Tab titles come from the adapter's `getPageTitle`.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu / add items to action bar if it is present
        getMenuInflater().inflate(R.menu.menu_more_calls, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_add_call) {
            resumeEnabled = false;
            Intent intent = new Intent();
            intent.putExtra(SELECTED_CALL_D, currentCall.getCallLog().getCallId());
            setResult(ON_CALL_ADDED, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listening stops while the screen is hidden; `onResume` registers again.
        LinphoneManager.removeListener(this);

        // Only runs when the pause is not a deliberate exit and the call is still live; the camera
        // is reopened only for a video call that the remote side accepts without low bandwidth and
        // that is not a GSM call.
        if (resumeEnabled && currentCall != null && !CallManager.isCallEnded(currentCall)) {
            boolean videoEnabled = CallUtils.isVideoCall(currentCall)
                    && currentCall.getRemoteParams().isVideoEnabled()
                    && !currentCall.getRemoteParams().isLowBandwidthEnabled();
            boolean isGsm = CallUtils.isGsmCall(this, currentCall);
            boolean isCameraEnabled = currentCall.isCameraEnabled() && !isGsm;
            boolean shouldOpenCamera = videoEnabled && isCameraEnabled;
            updateCallState(currentCall, shouldOpenCamera);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeEnabled = true;
        LinphoneManager.addListener(this);

        // A missing, released or ended current call is replaced before the tabs are redrawn.
        if (getActiveCalls().size() > 0 && (currentCall == null || currentCall.getState() == Call.State.Released || currentCall.getState() == Call.State.End)) {
            selectCurrentCall();
        }

        // May close the screen if every call ended while it was paused.
        updateTabs();

        if (getCallService() != null) {
            getCallService().onActivityResumed();
        }
    }

    /**
     * Returns a list of active calls
     */
    private List<Call> getActiveCalls() {
        return CallUtils.getCalls(core);
    }

    /**
     * Returns a list of active calls except calls inside conference(s) if not tablet.
     */
    private List<Call> getVisibleCalls() {
        if (DeviceFeatures.isTablet(this)) {
            return CallUtils.getTabletCalls(core);
        }
        return CallUtils.getCallsOutsideConference(core);
    }

    /**
     * A function to create an instance of the CallsFragment.
     * <p>
     * The fragment plays the role of the view in the MVP pattern.
     *
     * @return the fragment (or the view) to be used inside this Activity.
     */
    public abstract CallsFragment createCallsFragment();

    /**
     * Page 0 is the separate-calls list and page 1 the conference; `onShowConference` and
     * `updateTabs` rely on these positions.
     */
    public class CallsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public CallsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        /**
         * Each call builds the page's fragment and a new presenter around it, and stores that
         * presenter in the matching field.
         */
        public final Fragment createFragment(int position) {
            Fragment mFragment;
            if (position == 0) {
                CallsFragment callsView = createCallsFragment();
                mFragment = callsView;
                callsFragment = new CallsPresenter(FrsipMoreCallsActivity.this, callsView, core, currentCall, FrsipMoreCallsActivity.this);
            } else {
                ConferenceFragment conferenceView = new ConferenceFragment();
                mFragment = conferenceView;
                conferenceFragment = new ConferencePresenter(FrsipMoreCallsActivity.this, conferenceView, core, getCallService(), FrsipMoreCallsActivity.this);
            }

            return mFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        public final String getTabTitle(int position) {
            return position == 0 ?
                    getString(R.string.more_calls_tab_calls) :
                    getString(R.string.more_calls_tab_conference);
        }
    }
}
