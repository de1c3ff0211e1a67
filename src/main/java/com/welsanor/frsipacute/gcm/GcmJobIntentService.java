package com.welsanor.frsipacute.gcm;

import com.welsanor.chat.gcm.RootGcmJobIntentService;

/**
 * GCM job intent service implementation.
 *
 */
public class GcmJobIntentService extends RootGcmJobIntentService {
}
