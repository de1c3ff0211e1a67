package com.welsanor.call;

import android.content.Context;

import com.welsanor.call.service.FrsipCallService;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallFragmentBase;
import unnamed.DeviceFeatures;
import unnamed.IncomingCallPresenter;

/**
 * The app's call screen: the call is shown with the caller's avatar (AvatarCallView), the
 * caller's in-call page where the call brought one, and a ringing call with IncomingCallPresenter.
 * Flavors name their colours, service and screens.
 */
public abstract class RootCallScreenActivity extends FrsipCallScreenActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_call_screen;
    }

    @Override
    public FrsipCallPresenter createCallPresenter(Context context, CallView view, Core core, Call call,
                                                  boolean isVideoEnabled, boolean isTablet, FrsipCallService callService,
                                                  FrsipCallPresenter.CallViewListener callViewListener) {
        return new AvatarCallView(context, view, core, call, isVideoEnabled,
                DeviceFeatures.isCustomHeadersEnabled(), callService, callViewListener);
    }

    @Override
    public IncomingCallPresenter createIncomingFragment(Context context, CallFragmentBase callFragmentBase, Core aCore,
                                                       Call call, boolean isTablet, IncomingCallPresenter.Listener listener) {
        return new IncomingCallPresenter(context, callFragmentBase, aCore, call, isTablet, listener);
    }
}
