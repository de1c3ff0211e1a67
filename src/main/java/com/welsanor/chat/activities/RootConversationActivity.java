/*
 * Base chat-window screen that fills the parent chat activity's hooks: subclasses name their
 * target and group-details classes, and this class maps them onto the parent's hooks.
 * handleSendClick places an outgoing call to the conversation's otherId, using a display name
 * formatted by the MessagingApplication. onCreate stores the application as the AppStateListener,
 * which is notified on every pause and resume.
 */
package com.welsanor.chat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.application.MessagingApplication;

import org.linphone.RootApplication;
import org.linphone.ui.AddressText;

import unnamed.AppUtils;
import unnamed.AppStateListener;
import unnamed.CoreManager;
import welsanor.com.root.R;
import unnamed.DeviceFeatures;

public abstract class RootConversationActivity extends FrsipChatWindowActivity {

	public AppStateListener application;

	public abstract Class<? extends Activity> getChatTargetClass();

	@Override
	public int getChatBackgroundTheme() {
		return R.drawable.dark_press_effect_with_conversation_bg;
	}

	@Override
	public void handleSendClick(View view) {
		// An AddressText built with a null attribute set serves as the address callback for the
		// outgoing call.
		CoreManager.AddressCallback addr = new AddressText(RootConversationActivity.this, null);
		// The application must be a MessagingApplication or this cast throws.
		MessagingApplication app = (MessagingApplication) getApplication();
		String oid = this.otherId;
		addr.setDisplayedName(app.formatDisplayName(this.otherId));
		addr.setText(oid);
		CoreManager.getInstance().newOutgoingCall(addr);
	}

	@Override
	public void handleCallClick(View view) {
		// The view is hidden for group chats and for conversations with a non-empty server name;
		// serverName must not be null here.
		view.setVisibility(isMuc || !serverName.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public abstract Class<? extends RootGroupConversationDetailsActivity> getGroupDetailsClass();

	@Override
	public Class<? extends FrsipGroupDetailPageActivity> getGroupDetailPageActivityClass() {
		return getGroupDetailsClass();
	}

	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return getChatTargetClass();
	}

	@Override
	public boolean isReadReceiptEnabled() {
		// Read receipts are on only when the app's version name is at least "4.4".
		return AppUtils.isVersionAtLeast(AppUtils.getVersionName(this), "4.4");
	}

	@Override
	public boolean isLargeTextEnabled() {
		return DeviceFeatures.isLargeTextEnabled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application must be a RootApplication, which must also implement AppStateListener,
		// or this assignment throws.
		application = (RootApplication) getApplication();

		// A status bar colour resource of 0 means none was given, so black is used.
		AppUtils.setStatusBarColor(this, getStatusBarColorRes() == 0 ? android.R.color.black : getStatusBarColorRes());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Notifying on both pause and resume lets the application track whether this screen is in
		// the foreground.
		application.onActivityStateChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		application.onActivityStateChanged();
	}
}
