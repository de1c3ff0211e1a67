/*
 * Main app service whose onStartCommand turns two alert actions into HealthcareCallListener calls
 * and then always defers to the inherited handling. The other overrides supply fixed icon values,
 * MainActivity as the main screen and a HealthcareCallListener as the call listener.
 */
package com.welsanor.frsipacute.services;

import android.content.Intent;
import android.os.BaseBundle;

import com.welsanor.frsipacute.activities.MainActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootService;

import unnamed.CallEventListener;
import unnamed.HealthcareCallListener;

public class FrsipAcuteService extends RootService {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action, or a missing bundle under EXTRA_KEY_BUNDLE, skips alert
		// handling but still reaches the super call.
		if (intent != null && intent.getAction() != null) {
			BaseBundle extras = intent.getBundleExtra(EXTRA_KEY_BUNDLE);
			if (extras != null) {
				// Only these two actions are handled; any other action, such as the MAIN intent
				// sent by ShareToActivity, reaches only the super call.
				if (intent.getAction().equals("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RECEIVED")) {
					// Each extra is read with getString, so a missing key passes null to the
					// listener instead of failing here.
					HealthcareCallListener.showHealthcareAlert(this,
							extras.getString("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_ID"),
							extras.getString("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RINGTONE"),
							extras.getString("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_URL"),
							extras.getString("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_RING_DURATION"));
				} else if (intent.getAction().equals("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_CANCELED")) {
					HealthcareCallListener.sendAlertCancel(this, extras.getString("com.welsanor.frsipacute.services.FrsipAcuteService.ALERT_ID"));
				}
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public Class<? extends RootService> getServiceClass() {
		return FrsipAcuteService.class;
	}

	@Override
	public int getIdleIcon() {
		return 2131232259;
	}

	@Override
	public int getActiveIcon() {
		return 2131232258;
	}

	@Override
	public int getDefaultIcon() {
		return 2131232257;
	}

	@Override
	public Class<? extends RootMainActivity> getMainActivityClass() {
		return MainActivity.class;
	}
	/**
	 * A new listener is built from the application context on every call.
	 */
	@Override
	public CallEventListener getLinphoneConfig() {
		return new HealthcareCallListener(getApplicationContext());
	}

}
