/*
 * Broadcast receiver that hangs up every call in the IncomingReceived state, and does nothing when
 * the Linphone core is unavailable.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.CallUtils;
import com.welsanor.call.LinphoneManager;

public class RejectButtonPressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Core lc = LinphoneManager.getCoreSafely();
        if (lc != null) {
            Collection<Call.State> expectedStates = new ArrayList<Call.State>();
            expectedStates.add(Call.State.IncomingReceived);
            // A null list is treated as having no ringing calls.
            List<Call> incomingCalls = CallUtils.getCallsInStates(lc, expectedStates);
            if (incomingCalls != null) {
                for (Call incomingCall : incomingCalls) {
                    incomingCall.terminate();
                }
            }
        }
    }
}
