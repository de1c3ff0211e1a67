/*
 * Reacts to connectivity broadcasts by comparing the active network's type name with the one saved
 * in default SharedPreferences, saving the new value, and posting events to the handler from
 * XmppConnectionUtils. A type change, including a switch from some network to none, produces
 * NETWORK_TYPE_CHANGED first, followed by NETWORK_CONNECTED or NETWORK_DISCONNECTED. Nothing is
 * done while auto start is off or while the messaging application or its service is unavailable.
 */
package com.welsanor.messaging.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.util.XmppConnectionUtils;

import java.util.LinkedList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.Logger2;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AppUtils.isAutoStartEnabled(context)) {
			Logger2.debug("Ignoring network listeners. User not logged in.");
			return;
		}

		// Get active network type
		boolean networkChanged = false;
		boolean networkConnected = false;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network. The early return below happens before any put or
		// commit, so skipped broadcasts leave the saved type untouched.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Skip while the messaging application or its session is not available
		if(Messaging.getInstance().getApplication() == null || Messaging.getInstance().getApplication().getMessagingService() == null)
			return;

		if (networkInfo != null) {
			networkConnected = true;
			String networkType = networkInfo.getTypeName();
			// Save to shared preferences if it's not the same
			String lastNetworkType = sharedPreferences.getString("com.welsanor.messaging.pref.last.active.network", "");
			// Example: saved WIFI and now MOBILE counts as a change; with nothing saved yet the
			// comparison is against the empty default, so any connected type counts as a change.
			if (!networkType.equals(lastNetworkType)) {
				networkChanged = true;
				editor.putString("com.welsanor.messaging.pref.last.active.network", networkType);
			}
		} else {
			networkConnected = false;
			// An empty saved type stands for no network, so repeated disconnect broadcasts report
			// a change only the first time.
			if (sharedPreferences.getString("com.welsanor.messaging.pref.last.active.network", "").length() > 0) {
				networkChanged = true;
				editor.putString("com.welsanor.messaging.pref.last.active.network", "");
			}
		}
		// commit writes synchronously, so the saved type is stored before any event is posted.
		editor.commit();
		
		// Add events to the queue
		List<String> events = new LinkedList<String>();
		if (networkChanged) {
			Logger2.debug("onNetworkTypeChanged()");
			events.add(XmppConnectionUtils.NETWORK_TYPE_CHANGED);
		}
		if (networkConnected) {
			Logger2.debug("onNetworkConnected()");
			events.add(XmppConnectionUtils.NETWORK_CONNECTED);
		} else {
			Logger2.debug("onNetworkDisconnected()");
			events.add(XmppConnectionUtils.NETWORK_DISCONNECTED);
		}
		
		// When the handler is null the events are dropped, though the new network type has already
		// been saved.
		Handler handler = XmppConnectionUtils.getInstance(context).getHandler();
		if (handler != null) {
			for (String event : events) {
				Message msg = handler.obtainMessage();
				// what is the event string's hashCode and obj the string itself, so the handler
				// can match on either; events go out in list order, with the type change first.
				msg.what = event.hashCode();
				msg.obj = event;
				handler.sendMessage(msg);
			}
		}
	}
}
