/*
 * Supplies BroadcastMessageListAcitivity as the activity class its base broadcast list screen asks
 * for.
 */
package com.welsanor.messaging.v2.broadcast;

import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity;

public final class BroadcastListActivity extends FrsipBroadcastListActivity {

    @Override
    public Class<? extends BroadcastMessageListAcitivity> getBroadcastActivityClass() {
        return BroadcastMessageListAcitivity.class;
    }
}
