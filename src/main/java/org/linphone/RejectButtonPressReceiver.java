package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import unnamed.CallUtils;
import unnamed.LinphoneManager;

public class RejectButtonPressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc != null) {
            Collection<LinphoneCall.State> expectedStates = new ArrayList<LinphoneCall.State>();
            expectedStates.add(LinphoneCall.State.IncomingReceived);
            List<LinphoneCall> incomingCalls = CallUtils.getCallsWithState(lc, expectedStates);
            if (incomingCalls != null) {
                for (LinphoneCall incomingCall : incomingCalls) {
                    lc.terminateCall(incomingCall);
                }
            }
        }
    }
}
