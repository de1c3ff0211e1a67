/*
 * Entry screen for sharing files into messaging or forwarding an existing message. In forward
 * mode, onCreate records the message id and shows the conversation list at once. In share mode, it
 * collects file paths from a SEND or SEND_MULTIPLE intent or from a "filesToBeShared" list. It
 * then either passes the list to the login activity when signed out, or shows the list, shows an
 * error dialog, or clears session data, depending on messaging support, network and service state.
 * A local broadcast receiver shows the list when the chat log fetch broadcast arrives.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import unnamed.NetworkManager;
import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.FileUtils;
import androidx.core.content.ContextCompat;
import unnamed.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FrsipShareToActivity extends AppCompatActivity {

    /**
     * Also used as the tag of the added conversation list fragment.
     */
    public static final String TAG = "FrsipShareToActivity";

    /**
     * Filled by processIncomingIntent and passed to the login activity under "filesToBeShared"
     * when the user is signed out.
     */
    public ArrayList<String> filesToShare = new ArrayList<>();
    /**
     * Assigned only in share mode when the login redirect is not taken; it stays null in forward
     * mode and on the login path.
     */
    public MessageFetchReceiver messageReceiver;
    public boolean isForwarding = false;
    /**
     * Empty unless forward mode is on; it then holds the FORWARD_MSG_ID extra, which is null if
     * that extra is absent.
     */
    public String forwardMsgId = "";

    /**
     * Show chat list fragments.
     */
    public void showChatList() {
        // The instanceof check stops repeated calls, such as one per fetch broadcast, from
        // stacking a second list over the first.
        if (!(getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof ConversationListFragment)) {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new ConversationListFragment(), TAG).commit();
        }
    }

    /* --------------------------------- Broadcast Receivers --------------------------------- */

    public class MessageFetchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Only this action is registered in onCreate; the check also guards any other
                // delivery.
                if (action.equals("com.welsanor.messaging.chat.log.did.fetch")) {
                    Logger2.debug("MessageFetchResultReceiver showChatListFragment()");
                    showChatList();
                }
            }
        }
    }

    /* --------------------------------- Data Handle Method --------------------------------- */
    public ArrayList<String> getFilesToShare() {
        return filesToShare;
    }

    public final void processIncomingIntent() {
        String type = getIntent().getType();
        ArrayList<String> filesSelected = getIntent().getStringArrayListExtra("filesToBeShared");

        // A non-null MIME type marks an external share intent; the "filesToBeShared" list is read
        // only when no type is set.
        if (type != null) {
            // A typed intent with any other action adds no files and shows no error.
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                // EXTRA_STREAM may be absent; addUriFile skips a null Uri.
                addUriFile((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                ArrayList<Uri> selectedFiles = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (selectedFiles != null) {
                    for (Uri uri : selectedFiles) {
                        addUriFile(uri);
                    }
                }
            }
        } else if (filesSelected != null) {
            // Each path is tested on its own, and a rejected path is dropped without any message.
            for (String file : filesSelected) {
                // Of the app's own folder, only the attachment folder, where a shared stream is
                // copied before login, is taken from this list.
                if (isInFolder(file, FileUtils.getCacheDirectory())
                        || !isInFolder(file, new File(getApplicationInfo().dataDir))) {
                    addFile(file);
                }
            }
        } else {
            // Neither a type nor a file list was given; the dialog's OK button then finishes the
            // activity.
            showErrorDialog(getString(R.string.share_to_file_corrupted));
        }
    }

    public final void addFile(String filePath) {
        filesToShare.add(filePath);
        Logger2.debug(filePath);
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the prefix test, and the added
     * separator stops a sibling such as "/data/app2" from matching the folder "/data/app". A null
     * path or an IOException counts as outside.
     */
    public final boolean isInFolder(String filePath, File folder) {
        try {
            return filePath != null && new File(filePath).getCanonicalPath()
                    .startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void addUriFile(Uri uri) {
        if (uri != null) {
            // The Uri is turned into a filesystem path by FileUtils.getPath and appended as
            // returned.
            addFile(FileUtils.getPath(this, uri));
        }
    }

    /**
     * Get the color resource of the status bar.
     */
    public int getStatusBarColorRes() {
        // Read at the end of onCreate; subclasses override it to recolor the status bar.
        return R.color.colorPrimaryDark;
    }

    /**
     * Return whether or not this activity is in forwarding mode.
     */
    public boolean isForwarding() {
        return isForwarding;
    }

    /**
     * Get the id of the message to be forwarded.
     */
    public String getForwardMsgId() {
        return forwardMsgId;
    }


    /* --------------------------------- Utility Methods --------------------------------- */

    public boolean isSignedIn() {
        return AppUtils.isLoggedIn(this);
    }

    public boolean isNetworkAvailable() {
        // A network type of 0 is treated as no connection, and any other value as connected.
        return (NetworkManager.getNetworkType(this) != 0);
    }

    public void showErrorDialog(String errorText) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so the OK button, which finishes the activity, is the only way to leave
        // the dialog.
        dialog.setCancelable(false);
        dialog.setMessage(errorText);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog1, which) -> onAlertOk(dialog1, which));
        dialog.show();
    }

    public final void onAlertOk(DialogInterface dialog, int which) {
        // Any error dialog therefore ends the share or forward flow once OK is tapped.
        finish();
        dialog.dismiss();
    }

    public void restartMessagingService() {
        ((FrsipApplication) getApplication()).clearSessionData();
    }

    public Class<? extends Activity> getLoginActivityClass() {
        return ((FrsipApplication) getApplication()).getLoginActivityClass();
    }

    /* --------------------------------- Activity Events --------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forward mode skips file collection, the sign-in check and the service checks.
        isForwarding = getIntent().getBooleanExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", false);

        if (isForwarding) {
            Logger2.debug("Forward message");
            setContentView(R.layout.activity_share_to);
            forwardMsgId = getIntent().getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
            showChatList();
        } else {
            Logger2.debug("Share message");

            ((FrsipApplication) getApplication()).clearSessionData();

            Logger2.debug("onCreate() getIntent().getAction() = " + getIntent().getAction() + ", getIntent().getType() = " + getIntent().getType());

            ((FrsipApplication) getApplication()).clearSessionData();

            // The service counts as dead when it is missing, or when it exists but Messaging has
            // no model yet.
            boolean isServiceDead = (((MessagingApplication) getApplication()).getMessagingService() == null || (((MessagingApplication) getApplication()).getMessagingService() != null && Messaging.getInstance().getModel() == null));
            // The network counts as down only when there is no connection and the service is also
            // dead; with a live service, a lost connection still reaches the list.
            boolean isNetworkDown = !isNetworkAvailable() && isServiceDead;
            boolean isConnected = AppUtils.isMessagingEnabled(this);

            // Files are collected before the sign-in check so they can be handed to the login
            // activity.
            processIncomingIntent();

            // Example: signed out with the network up goes to login. Signed out with no connection
            // and a dead service stays here and shows the network error, unless messaging is
            // disabled, which is checked first and shows not_supported instead.
            if (!isNetworkDown && !isSignedIn()) {
                Logger2.debug("not signed in and filesToBeShared = " + getFilesToShare().size());
                Intent intent = new Intent(this, getLoginActivityClass());
                intent.setAction(getIntent().getAction());
                intent.putExtra("filesToBeShared", getFilesToShare());
                // With CLEAR_TOP plus SINGLE_TOP, an existing login activity in the task receives
                // this intent through onNewIntent instead of being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                setContentView(R.layout.activity_share_to);

                messageReceiver = new MessageFetchReceiver();
                // In the dead-service branch, this broadcast is what shows the conversation list,
                // since that branch does not call showChatList itself.
                LocalBroadcastManager.getInstance(FrsipShareToActivity.this).registerReceiver(messageReceiver,
                        new IntentFilter("com.welsanor.messaging.chat.log.did.fetch"));

                if (!isConnected) {
                    Logger2.debug("not connected and service is null");
                    showErrorDialog(getString(R.string.not_supported));
                } else if (isNetworkDown) {
                    Logger2.debug("not connected and service is null");
                    showErrorDialog(getString(R.string.network_error));
                } else if (isServiceDead) {
                    Logger2.debug("only sevice is null");
                    restartMessagingService();
                } else {
                    Logger2.debug("connected and service is not null");
                    // Skipped after recreation, because the fragment manager restores the existing
                    // list fragment.
                    if (savedInstanceState == null) {
                        showChatList();
                    }
                }
            }
        }
        // Draw the status bar with the configured color
        Window window = this.getWindow();
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, which is why both flags are changed first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, getStatusBarColorRes()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Reached on every destroy, including when no receiver was registered; an
            // IllegalArgumentException from this call is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
}
