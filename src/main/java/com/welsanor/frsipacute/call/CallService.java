/*
 * Binds the shared call service to this app's CallScreenActivity, the same class
 * FrsipAcuteApplication.getCallScreenActivityClass returns.
 */
package com.welsanor.frsipacute.call;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipacute.activities.CallScreenActivity;

/**
 * Call service for frSIP Acute.
 *
 */
public final class CallService extends FrsipCallService {

    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivity() {
        return CallScreenActivity.class;
    }
}
