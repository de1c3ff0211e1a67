package com.welsanor.frsipacute.gcm;

import com.welsanor.chat.gcm.RootGcmIntentService;

/**
 * GCM intent service implementation.
 *
 */
public class GcmIntentService extends RootGcmIntentService {
}
