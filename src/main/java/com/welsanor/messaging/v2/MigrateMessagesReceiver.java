/*
 * Broadcast receiver whose onReceive only checks that the context and intent are non-null and does
 * no further work.
 */
package com.welsanor.messaging.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

final class MigrateMessagesReceiver extends BroadcastReceiver {

    public MigrateMessagesReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
    }
}
