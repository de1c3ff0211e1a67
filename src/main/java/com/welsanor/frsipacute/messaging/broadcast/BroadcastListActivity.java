package com.welsanor.frsipacute.messaging.broadcast;

import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity;

/**
 * The groups picked in the broadcast list go on to the broadcast message screen.
 */
public final class BroadcastListActivity extends FrsipBroadcastListActivity {
    @Override
    public Class<? extends BroadcastMessageListAcitivity> getBroadcastActivityClass() {
        return BroadcastMessageListAcitivity.class;
    }
}
