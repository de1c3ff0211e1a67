package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

/**
 * Base of the flavors' GCM job intent services.
 */
public abstract class RootGcmJobIntentService extends FrsipGcmJobIntentService {
}
