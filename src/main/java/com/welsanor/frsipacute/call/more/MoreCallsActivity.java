/*
 * Points the shared more-calls screen at this app's CallService, matching
 * FrsipAcuteApplication.getCallServiceClass so both name one service class.
 */
package com.welsanor.frsipacute.call.more;

import com.welsanor.call.more.RootMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipacute.call.CallService;

/**
 * more calls activity for frSIP Acute.
 *
 */
public final class MoreCallsActivity extends RootMoreCallsActivity {

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }
}
