/*
 * Shows the calls held by the Linphone core in a two-page pager. Page 0 lists calls through a
 * CallsPresenter and page 1 shows the conference through a ConferencePresenter. The activity
 * returns to its caller with a result code and extras that describe what the user chose. In
 * onCreate it gets the core, finishing at once if there is none, and picks the starting call from
 * the intent's call id. While resumed it is a core listener, and each call state change or resume
 * re-derives currentCall and then runs updateTabs, which finishes with result 2 once no calls
 * remain. The inCallScreen flag decides whether onPause pushes the current call's state and a
 * picture-in-picture choice to updateCallState.
 */
package com.welsanor.call.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.welsanor.call.CallActivity;
import com.welsanor.call.CallManager;
import com.welsanor.call.CoreListeners;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsiplibrary.custom.views.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallHelper;
import unnamed.CallUtils;
import unnamed.DefaultCallsFragment;
import unnamed.CallsView;
import unnamed.CallsPresenter;
import unnamed.AppUtils;
import unnamed.ConferenceFragment;
import unnamed.CallConferenceView;
import unnamed.ConferencePresenter;
import welsanor.com.root.R;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Result codes sent back: 2 when no calls remain, 3 with a chosen call position, 4 on back with
 * the current call id, 5 when forwarded from the transfer screen, 6 on exit and 7 when the user
 * wants to add a call.
 */
public class MoreCallsActivity extends CallActivity implements CallsPresenter.Listener, CoreListeners.CallStateListener, ConferencePresenter.Listener {
    /**
     * Set in onCreate from LinphoneManager; every later method uses it without a null check, which
     * holds because onCreate finishes early when it is null.
     */
    public Core core;

    public CallsView callsPresenter;
    public CallConferenceView conferencePresenter;

    /**
     * The call the screen treats as focused; it is replaced by updateCurrentCall when it ends or
     * is released, and set directly when a call comes in or a presenter reports a change.
     */
    public Call currentCall;
    /**
     * True while this screen stands in for the in-call screen; it is cleared before leaving for
     * another screen or returning a choice, so that onPause then skips pushing call state.
     */
    public boolean inCallScreen = true;
    public CallsPagerAdapter pagerAdapter;
    public NonSwipeableViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarColor(this, R.color.colorPrimaryDark);
        setContentView(R.layout.activity_more_calls);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.calls_title, AppUtils.getAppName(this)));

        // The return below keeps the pager and presenters from being built around a null core.
        this.core = LinphoneManager.getCoreSafely();
        if(this.core == null) {
            finish();
            return;
        }

        currentCall = CallUtils.findCallById(this.core, getIntent().getStringExtra("com.welsanor.call.more.MoreCallsActivity.CURRENT_CALL_ID"));

        viewPager = findViewById(R.id.vpCalls);
        // With only two pages, a limit of 2 keeps both fragments, and so both presenters, alive
        // whichever tab is showing.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new CallsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tlCallType);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_more_calls;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallManager.getInstance().getCallServiceClass();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more_calls, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_add_call) {
            // Returns result 7 with the current call id so the caller can start adding a call.
            inCallScreen = false;
            Intent i = new Intent();
            i.putExtra("com.welsanor.call.more.MoreCallsActivity.SELECTED_CALL_D", currentCall.getCallLog().getCallId());
            setResult(7, i);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Returns result 4 with the current call id.
        Intent i = new Intent();
        i.putExtra("com.welsanor.call.more.MoreCallsActivity.SELECTED_CALL_D", currentCall.getCallLog().getCallId());
        setResult(4, i);
        finish();
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        // An ending call only matters if it was the current one, while any call reaching
        // StreamsRunning re-picks the focus. The size check is needed because updateCurrentCall
        // indexes the last element of the list. updateTabs runs in every case and finishes the
        // screen once the list is empty.
        if ((state == Call.State.End && currentCall == call) || state == Call.State.StreamsRunning) {
            if (getCallList().size() > 0) {
                updateCurrentCall();
            }
        } else if (state == Call.State.IncomingReceived) {
            currentCall = call;
        }
        updateTabs();
    }

    /**
     * Picks the focused call in priority order: the core's current call, then the first conference
     * call if the core is in a conference, then the call service's active call, then the last call
     * in the list. Callers must make sure the list is non-empty, or get(size - 1) throws.
     */
    public final void updateCurrentCall() {
        Call call = core.getCurrentCall();
        if (call == null) {
            Call conferenceCall = getConferenceCalls().size() > 0 ? getConferenceCalls().get(0) : null;
            if (conferenceCall != null && core.isInConference()) {
                call = conferenceCall;
            }
        }
        if (call == null && getCallService() != null && getCallService().getActiveCall() != null) {
            call = getCallService().getActiveCall();
        }
        // Fall back to the most recent call
        currentCall = call == null ? getCallList().get(getCallList().size() - 1) : call;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so state callbacks arrive only while resumed.
        LinphoneManager.addListener(this);

        if (getCallList().size() > 0) {
            // The focus is re-picked only when it is missing or finished, so a live selection
            // survives a pause.
            if (currentCall == null || currentCall.getState() == Call.State.Released || currentCall.getState() == Call.State.End) {
                updateCurrentCall();
            }
        }
        updateTabs();

        if (getCallService() != null) {
            getCallService().refreshCalls();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);

        // Call state is pushed only while this screen still acts as the in-call screen and the
        // call has not ended.
        if (inCallScreen && currentCall != null && !CallManager.isCallEnded(currentCall)) {
            // Picture-in-picture needs an active call with remote video that is not in
            // low-bandwidth mode, device support and permission for it, and a call that is not
            // part of a conference.
            boolean enablePip = CallManager.isCallActive(currentCall) && currentCall.getRemoteParams().isVideoEnabled()
                    && !currentCall.getRemoteParams().isLowBandwidthEnabled();
            boolean videoPermissionsGranted = CallHelper.isPipSupported(this) && CallHelper.isPipPermissionGranted(this) && currentCall.getConference() == null;
            updateCallState(currentCall, enablePip && videoPermissionsGranted);
        }
    }

    public final List<Call> getCallList() {
        return CallUtils.getCalls(core);
    }

    public final List<Call> getConferenceCalls() {
        return CallUtils.getConferenceCalls(core);
    }

    /**
     * Example: one conference call and no separate calls hides the tabs, locks paging and shows
     * page 1. Two separate calls and no conference show page 0. One call of each kind shows both
     * tabs with swiping enabled.
     */
    public final void updateTabs() {
        if (CallUtils.getCalls(core).size() == 0) {
            finishWithDefault();
        } else {
            // Tabs are shown only when there are both conference calls and separate calls
            if (CallUtils.getConferenceCalls(core).size() > 0 && CallUtils.getCallsOutsideConference(core).size() > 0) {
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
            } else {
                tabLayout.setVisibility(View.GONE);
                viewPager.setPagingEnabled(false);
                if (CallUtils.getConferenceCalls(core).size() > 0) {
                    viewPager.setCurrentItem(1);
                } else if(CallUtils.getCallsOutsideConference(core).size() > 0) {
                    viewPager.setCurrentItem(0);
                }
            }
            // The presenters stay null until the adapter has created their fragments.
            if (callsPresenter != null) {
                callsPresenter.setCurrentCall(currentCall);
            }
            if (conferencePresenter != null) {
                conferencePresenter.refresh();
            }
        }
    }

    @Override
    public void onShowConference() {
        updateTabs();
        // Refreshes first so the tab state is current, then jumps to the conference page.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onCallsChanged() {
        updateCurrentCall();
    }

    @Override
    public void onExitRequested() {
        setResult(6, new Intent());
        finish();
    }

    @Override
    public void onTransferRequested(String callId) {
        // Cleared so that onPause during the transfer screen does not push call state;
        // onActivityResult sets it back if the transfer is not completed.
        inCallScreen = false;
        Intent i = new Intent(this, TransferCallActivity.class);
        i.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", callId);
        // Request code 0 is the one onActivityResult matches to recognise the transfer's result.
        startActivityForResult(i, 0);
    }

    @Override
    public void onCallChanged(Call call) {
        currentCall = call;
        callsPresenter.setCurrentCall(currentCall);
    }

    @Override
    public void onCallSelected(int callPosition) {
        // Returns result 3 with the chosen position in the call list.
        inCallScreen = false;
        Intent i = new Intent();
        i.putExtra("com.welsanor.call.more.MoreCallsActivity.CALL_POSITION", callPosition);
        setResult(3, i);
        finish();
    }

    public void finishWithDefault() {
        inCallScreen = false;
        // Result 2 carries no data; updateTabs uses it when no calls remain.
        setResult(2);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // A transfer result of 5 is passed straight through to this activity's caller with the
            // same data. Any other result means the user came back, so the in-call role resumes.
            if (resultCode == 5) {
                setResult(5, data);
                finish();
            } else {
                inCallScreen = true;
            }
        }
    }

    /**
     * Two fixed pages. Besides creating the fragment, getItem replaces the matching presenter
     * field with one bound to the new fragment. FragmentPagerAdapter calls getItem only when the
     * FragmentManager has no fragment for that position.
     */
    private class CallsPagerAdapter extends FragmentPagerAdapter {

        public CallsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = createFragment(position);
            return fragment;
        }

        public final Fragment createFragment(int position) {
            Fragment fragment;
            if (position == 0) {
                DefaultCallsFragment tab = new DefaultCallsFragment();
                fragment = tab;
                // The presenter receives currentCall as it is at creation; later changes reach it
                // through setCurrentCall.
                callsPresenter = new CallsPresenter(MoreCallsActivity.this, tab,
                        MoreCallsActivity.this.core, MoreCallsActivity.this.currentCall, MoreCallsActivity.this);
            } else {
                ConferenceFragment tab = new ConferenceFragment();
                fragment = tab;
                conferencePresenter = new ConferencePresenter(MoreCallsActivity.this, tab,
                        MoreCallsActivity.this.core, MoreCallsActivity.this.getCallService(), MoreCallsActivity.this);
            }
            return fragment;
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
            // Position 0 gets the calls title and any other position gets the conference title.
            if (position == 0)
                return getString(R.string.more_calls_tab_calls);
            else
                return getString(R.string.more_calls_tab_conference);
        }

    }
}
