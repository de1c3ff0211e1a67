/*
 * Base group-details screen that hands the subclass's one-to-one details class to the parent hook.
 * It also tints the status bar with the subclass's theme colour, or black when that colour is 0.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;

import unnamed.AppUtils;

public abstract class RootGroupConversationDetailsActivity extends FrsipGroupDetailPageActivity {
	public abstract Class<? extends RootConversationDetailsActivity> getDetailsClass();
	public abstract int getThemeColor();

	@Override
	public Class<? extends FrsipOneToOneDetailPageActivity> getOneToOneDetailClass() {
		return getDetailsClass();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setStatusBarColor(this, getThemeColor() == 0 ? android.R.color.black : getThemeColor());
	}
}
