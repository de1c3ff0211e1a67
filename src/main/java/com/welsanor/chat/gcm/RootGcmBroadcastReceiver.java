package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmBroadcastReceiver;

/**
 * Base of the flavors' GCM broadcast receivers; the flavor names its intent and job services.
 */
public abstract class RootGcmBroadcastReceiver extends FrsipGcmBroadcastReceiver {
}
