package com.welsanor.frsipacute.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.SyncAdapter;

/**
 * Service to enable us to use a sync adapter.
 */
public final class SyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		SyncAdapter syncAdapter = new SyncAdapter(this, true);
		return syncAdapter.getSyncAdapterBinder();
	}

}
