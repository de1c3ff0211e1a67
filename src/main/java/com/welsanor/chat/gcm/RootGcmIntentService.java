package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;

/**
 * Base of the flavors' GCM intent services.
 */
public abstract class RootGcmIntentService extends FrsipGcmIntentService {
}
