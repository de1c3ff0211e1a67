/*
 * Plugs this app's screens and colors into RootConversationActivity. It names the details screens
 * for single and group chats, the share-to screen, the file provider package and the color
 * resources for header, status bar and theme. Message lists are drawn by AppMessageAdapter, which
 * createMessageAdapter builds from its arguments passed through unchanged.
 */
package com.welsanor.frsipacute.messaging;

import android.app.Activity;
import android.content.Context;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.frsipacute.messaging.group.GroupConversationDetailsActivity;
import com.welsanor.frsipacute.messaging.single.ConversationDetailsActivity;
import com.welsanor.frsipacute.provider.FrsipAcuteFileProvider;
import com.welsanor.frsipacute.share.to.ShareToActivity;
import com.welsanor.messaging.activities.FrsipShareToActivity;

import java.util.List;

import unnamed.MediaLoader;
import unnamed.MessageAdapter;
import unnamed.AppMessageAdapter;
import unnamed.ChatMessage;

public class ConversationActivity extends RootConversationActivity {
    @Override
    public Class<? extends Activity> getConversationDetailsClass() {
        return ConversationDetailsActivity.class;
    }

    @Override
    public Class<? extends RootGroupConversationDetailsActivity> getGroupDetailsClass() {
        return GroupConversationDetailsActivity.class;
    }

    @Override
    public MessageAdapter createMessageAdapter(Context context, List<ChatMessage> energyMessages, boolean showSenderLabel,
                                   MessageAdapter.ClickListener listener, MediaLoader imageLoader,
                                   MessageAdapter.LongClickListener longListener) {
        return new AppMessageAdapter(context, energyMessages, showSenderLabel, listener, imageLoader, longListener);
    }

    @Override
    public String getFileProviderPackage() {
        // The package name is read from FrsipAcuteFileProvider's class, so it still matches that
        // class if the class moves to another package.
        return FrsipAcuteFileProvider.class.getPackage().getName();
    }

    @Override
    public Class<? extends FrsipShareToActivity> getShareToActivityClass() {
        return ShareToActivity.class;
    }

    @Override
    public int getHeaderThemeRes() {
        // The header and the theme both use colorPrimary, and only the status bar takes the darker
        // colorPrimaryDark.
        return com.welsanor.frsipacute.R.color.colorPrimary;
    }

    @Override
    public int getStatusBarColorRes() {
        return com.welsanor.frsipacute.R.color.colorPrimaryDark;
    }

    @Override
    public int getThemeColorRes() {
        return com.welsanor.frsipacute.R.color.colorPrimary;
    }
}
