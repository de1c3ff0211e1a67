package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.camera.CameraActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.videolan.libvlc.LibVLC;
import com.welsanor.messaging.videolan.libvlc.MediaList;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import unnamed.AccountSettingsPlaceholder;
import unnamed.AppUtils;
import unnamed.AdapterListener;
import unnamed.AttachmentClickListener;
import unnamed.AttachmentDialogListener;
import unnamed.AttachmentDownloadReceiver;
import unnamed.AttachmentUpdateReceiver;
import unnamed.AudioCompletionListener;
import unnamed.AudioErrorListener;
import unnamed.AvatarLoader;
import unnamed.BackClickListener;
import com.welsanor.messaging.R;
import unnamed.BroadcastInfoClickListener;
import unnamed.BroadcastSendListener;
import unnamed.CallClickListener;
import unnamed.ChatHistoryCallback;
import unnamed.ChatMessage;
import unnamed.ChatPermissions;
import unnamed.ChatPolicy;
import unnamed.ContactInfoClickListener;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.DeleteCancelListener;
import unnamed.DeleteConfirmListener;
import unnamed.DeliveryStateExtension;
import unnamed.DownloadAction;
import unnamed.DownloadRequest;
import unnamed.EditorTextWatcher;
import unnamed.EditorTouchListener;
import unnamed.EmoticonClickListener;
import unnamed.EmptyUtils;
import unnamed.FabScrollListener;
import unnamed.DeviceFeatures;
import unnamed.FileLimits;
import unnamed.FileTransfer;
import unnamed.FileUtils;
import unnamed.FullScreenClickListener;
import unnamed.GroupChat;
import unnamed.GroupHistoryCallback;
import unnamed.GroupInfoClickListener;
import unnamed.GroupMember;
import unnamed.GroupNameChangedReceiver;
import unnamed.GroupNames;
import unnamed.HistoryFetcher;
import unnamed.Hotline;
import unnamed.HotlineAgentSendListener;
import unnamed.HotlineCallRunnable;
import unnamed.HotlineExtension;
import unnamed.HotlineFilter;
import unnamed.HotlineSendTask;
import unnamed.HotlineStudentSendListener;
import unnamed.ImageLoader;
import unnamed.ImageSelection;
import unnamed.LayoutChangeListener;
import unnamed.LeaveRoomReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.LoadMoreCallback;
import unnamed.LoadMoreScrollListener;
import unnamed.LocationExtension;
import unnamed.LoginFinishedReceiver;
import unnamed.MenuDismissListener;
import unnamed.MessageAdapter;
import unnamed.MessageDeliveredReceiver;
import unnamed.MessageMenuClickListener;
import unnamed.MessageReadReceiver;
import unnamed.MessageReceivedReceiver;
import unnamed.MessageRecyclerListener;
import unnamed.MessageStore;
import unnamed.MessagingManager;
import unnamed.MimeTypes;
import unnamed.NewMessageReceiver;
import com.welsanor.messaging.videolan.libvlc.EventHandler;
import com.welsanor.messaging.videolan.libvlc.IVideoPlayer;
import unnamed.PermissionFragment;
import unnamed.Permissions;
import unnamed.PresenceFetcher;
import unnamed.PresenceReceiver;
import unnamed.ProfileSync;
import com.welsanor.messaging.videolan.libvlc.LibVlcException;
import com.rockerhieu.emojicon.emoji.Emojicon;
import unnamed.ReadConversationExtension;
import unnamed.RecipientExtension;
import unnamed.RecordAudioTouchListener;
import unnamed.RecordCooldownTimer;
import unnamed.RecordTimerRunnable;
import unnamed.RefreshRunnable;
import unnamed.RefreshStateRunnable;
import unnamed.ReplyExtension;
import unnamed.ScreenShare;
import unnamed.ScreenShareExtension;
import unnamed.ScreenShareInfo;
import unnamed.SendFileTask;
import unnamed.SendListener;
import unnamed.StanzaSender;
import unnamed.StartForResultAction;
import unnamed.StatusCallback;
import unnamed.StopClickListener;
import unnamed.StoragePermission;
import unnamed.TextSizes;
import com.welsanor.messaging.videolan.libvlc.Media;
import unnamed.UnreadCounter;
import androidx.core.app.ShareCompat;
import unnamed.XmppAddresses;
import unnamed.XmppConnectedReceiver;
import androidx.core.content.ContextCompat;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;
import timber.log.Timber;
import unnamed.FilePickerIntents;
import androidx.fragment.app.FragmentTransaction;

/**
 * Contains two main objects. A message adapter which displays incoming
 * and outgoing messages. And a text editor to send message with a send button.
 */
public abstract class FrsipChatWindowActivity extends AppCompatActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, SurfaceHolder.Callback, IVideoPlayer, MessageAdapter.Callback {
    /**
     * Panel that the back key closes first: onKeyDown hides it when it is visible and finishes the
     * activity only when it is already hidden.
     */
    public View containerView;
    public View emoticonsView;
    /**
     * Fallback Uri that onActivityResult uses for request codes 2 and 1234 when the returned
     * intent carries no data; every branch of onActivityResult sets it back to null.
     */
    public Uri pendingUri;
    public View stopView;
    public MessageAdapter messageAdapter;
    public View fullScreenView;
    public View buttonLayout;
    public FrameLayout flSendLayout;
    public ChatPermissions chatPermissions;
    public FrameLayout attachmentLayout;
    public SurfaceView vlcSurfaceView;
    public FrameLayout flRecordAudio;
    // check if returnFocusToEditor when returning to this activity
    public boolean returnFocusToEditor;
    public TextView audioTimerText;
    /**
     * File paths taken from the "filesToBeShared" extra in onCreate; MessageListUpdater sends each
     * one through sendFileFromPath and then clears the list, so the files go out only after the
     * message list has been shown.
     */
    public ArrayList<String> pendingShareFiles;
    public TextView audioInstructionText;
    public Handler recordTimerHandler;
    public Runnable recordTimerRunnable;
    /**
     * Length of the current voice recording, which isRecordLongEnough compares with 500; onCreate
     * and the no-permission path of startVoiceRecording reset it to 0.
     */
    public long recordDuration;
    public ImageView attachmentIcon;
    /**
     * Start coordinates of the record gesture, kept together with recordStartY; both are zeroed
     * whenever the recording state is reset.
     */
    public int recordStartX;
    public ImageView emoticonIcon;
    public int recordStartY;
    public ImageView sendIcon;
    public long recordStartTime;
    public ImageView recordIcon;
    /**
     * Single player for voice clips; playAudio replaces it and releaseMediaPlayer resets, releases
     * and nulls it, so a null value means no clip is loaded.
     */
    public MediaPlayer audioPlayer;
    public Toast toast;
    public EditText messageEditText;
    public TextView messageTimeText;
    public TextView subtitleText;
    public TextView lastActivityText;
    public AVLoadingIndicatorView actionCallLoader;
    public RecyclerView messageList;
    public ImageButton actionCallButton;
    public LinearLayoutManager messageLayoutManager;
    /**
     * Message being answered; null when the reply bar is hidden. The send paths take its id as the
     * reply reference, and hideReplyBar clears it after each send.
     */
    public ChatMessage replyMessage;
    public XMPPConnection xmppConnection;
    public RelativeLayout replyLayout;
    public RelativeLayout editorLayout;
    public EmojiconTextView replyBodyText;
    /**
     * Output path of the recording in progress, built from the audio directory and the current
     * time in milliseconds; set to "" when the record permission is missing.
     */
    public String recordingPath;
    public TextView replySenderText;
    public ImageView replyFileIcon;
    public FrameLayout replyAttachmentLayout;
    /**
     * Player used to show a screen share; playStream assigns it and releaseVlcPlayer tears it down
     * and nulls it, so later stop calls have to check for null.
     */
    public LibVLC vlcPlayer;
    /**
     * The one pending last-activity lookup; queryLastActivity cancels the old one before posting a
     * new one, and onPause removes it from the handler.
     */
    public FrsipChatWindowActivity.LastActivityQuery lastActivityTask;
    public FrameLayout replyFileLayout;
    /**
     * Video size last passed to layoutVideoSurface (together with videoHeight);
     * onConfigurationChanged reuses it, and releaseVlcPlayer resets both to 0, which makes the
     * next layout call return early.
     */
    public int videoWidth;
    /**
     * The list behind the adapter and the index space for positions in openMessage,
     * onMessageLongClick and playingIndex; loadMessages replaces it as a whole with the store's
     * result.
     */
    public ArrayList<ChatMessage> messages;
    public ImageView replyThumbnail;
    public RelativeLayout headerLayout;
    /**
     * Messages that carry an attachment, rebuilt from scratch on every loadMessages call.
     */
    public ArrayList<ChatMessage> attachmentMessages;
    public ImageView replyFileThumbnail;
    public int videoHeight;
    public String caseId;
    public ImageView replyAvatar;
    public LinearLayout progressLayout;
    /**
     * Value of the "hotlineFlag" extra, or -1 when the extra is absent.
     */
    public int hotlineFlag;
    public ImageView removeReplyIcon;
    /**
     * Id of the screen share to view; it comes from the intent and is overwritten by
     * AcceptScreenShareListener before the viewer starts.
     */
    public String screenSharingId;
    public FrameLayout infoLayout;
    /**
     * True while a share is being viewed; startScreenSharingViewer sets it after starting playback
     * and stopScreenSharingView clears it.
     */
    public boolean screenSharing;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Fragment found or added by ensureChatFragment; startVoiceRecording asks it for permission 3.
     */
    public PermissionFragment chatFragment;
    /**
     * Id of the other party. Some paths append a domain to it, some pass it through XmppAddresses,
     * and others use it directly as a JID.
     */
    public String otherId;
    public FloatingActionButton scrollToBottomButton;
    /**
     * Server of the conversation; onCreate sets it to "" when the extra is missing, so later
     * isEmpty and equality checks do not meet null.
     */
    public String serverName;
    // message id which require to scroll
    public String msgId;
    public InputMethodManager inputMethodManager;
    /**
     * Main-thread handler created in onCreate; every MessageListUpdater and
     * ScreenShareRequestRunnable is posted to it, so they can be requested from background
     * callbacks.
     */
    public Handler uiHandler;
    public TextView headingText;
    public boolean isMuc;
    /**
     * Current screen-share prompt; ScreenShareRequestRunnable dismisses it before building a new
     * one, so only one prompt shows at a time.
     */
    public AlertDialog screenShareDialog;
    public boolean isHotlineStudent;
    public View emoticonLayout;
    public boolean isHotlineAgent;
    public MessageStore messageStore;
    public SurfaceHolder surfaceHolder;
    public boolean isBroadcasting;
    public View sendLayout;
    /**
     * Group ids to broadcast to, copied from the "broadcastGroups" extra; it stays null when the
     * extra is absent, and onResume uses element 0 as the active chat when broadcasting.
     */
    public ArrayList<String> broadcastGroups;
    /**
     * Set in onCreate and set to null when LibVLC init throws; startScreenSharingViewer refuses to
     * play while it is null.
     */
    public LibVLC libVlc;
    public String hotlineId;
    // default request orientation
    public int requestedOrientation;
    public GroupChat groupInfo;
    public Hotline hotlineContact;
    public View rootView;
    /**
     * The handler used to process events from VLC
     */
    public final Handler vlcEventHandler = new VlcEventHandler(this);
    /**
     * Main-thread handler that runs LastActivityQuery, including its one-second retries.
     */
    public Handler handler = new Handler();
    /**
     * Id of a message to forward, read from the FORWARD_MSG_ID extra; MessageListUpdater forwards
     * it once and then sets it to null.
     */
    public String jid = null;
    public boolean isHotlineAgentSelected = false;
    public boolean isHotlineStudentSelected = false;
    public String receiverName = "";
    /**
     * False when DeviceFeatures reports replies disabled; showMessageMenu then leaves out the
     * Reply item.
     */
    public boolean replyAvailable = true;
    public int attachmentMode = 0;
    public View.OnTouchListener editorTouchListener = new EditorTouchListener(this);
    public View.OnClickListener broadcastInfoClickListener = new BroadcastInfoClickListener(this);
    public View.OnClickListener groupInfoClickListener = new GroupInfoClickListener(this);
    public View.OnClickListener contactInfoClickListener = new ContactInfoClickListener(this);
    public DialogInterface.OnClickListener attachmentDialogListener = new AttachmentDialogListener(this);
    /**
     * on full screen button click listener.
     */
    public View.OnClickListener fullScreenClickListener = new FullScreenClickListener(this);
    public int attachmentModeIndex = 0;
    public Runnable retryRunnable = new RefreshRunnable(this);
    public View.OnClickListener emoticonClickListener = new EmoticonClickListener(this);
    /**
     * editor text changed listener
     */
    public TextWatcher editorTextWatcher = new EditorTextWatcher(this);
    /**
     * onCreate attaches exactly one of these four send listeners to flSendLayout, chosen by the
     * mode flags.
     */
    public View.OnClickListener hotlineSendListener = new HotlineAgentSendListener(this);
    public View.OnClickListener defaultSendListener = new SendListener(this);
    public View.OnClickListener hotlineStudentSendListener = new HotlineStudentSendListener(this);
    public View.OnClickListener broadcastSendListener = new BroadcastSendListener(this);
    /**
     * Active recorder, or null when not recording; stopVoiceRecording and a failed prepare both
     * release it and set it to null.
     */
    public MediaRecorder audioRecorder = null;
    public View.OnTouchListener recordTouchListener = new RecordAudioTouchListener(this);
    // index of recording message being played
    public int playingIndex = -1;
    /**
     * All of these receivers except newMessageReceiver are registered in onCreate and unregistered
     * in onDestroy; newMessageReceiver follows onResume and onPause.
     */
    public BroadcastReceiver xmppConnectedReceiver = new XmppConnectedReceiver(this);
    public BroadcastReceiver loginFinishedReceiver = new LoginFinishedReceiver(this);
    public BroadcastReceiver attachmentUpdateReceiver = new AttachmentUpdateReceiver(this);
    public BroadcastReceiver attachmentDownloadReceiver = new AttachmentDownloadReceiver(this);
    public BroadcastReceiver groupNameChangedReceiver = new GroupNameChangedReceiver(this);
    public BroadcastReceiver messageDeliveredReceiver = new MessageDeliveredReceiver(this);
    public BroadcastReceiver messageReceivedReceiver = new MessageReceivedReceiver(this);
    public BroadcastReceiver messageReadReceiver = new MessageReadReceiver(this);
    public BroadcastReceiver leaveRoomReceiver = new LeaveRoomReceiver(this);
    public BroadcastReceiver presenceReceiver = new PresenceReceiver(this);
    public BroadcastReceiver newMessageReceiver = new NewMessageReceiver(this);
    /**
     * loadMoreMessages removes this listener while a history fetch runs, so further scrolling does
     * not start a second fetch.
     */
    public RecyclerView.OnScrollListener loadMoreScrollListener = new LoadMoreScrollListener(this);
    public RecyclerView.OnScrollListener fabScrollListener = new FabScrollListener(this);
    // state of the message popup menu
    public boolean menuShowing = false;
    /**
     * on message menu closed.
     */
    public PopupMenu.OnDismissListener menuDismissListener = new MenuDismissListener(this);
    /**
     * view on recycled listener.
     */
    public RecyclerView.RecyclerListener recyclerListener = new MessageRecyclerListener(this);

    /**
     * Open the ImageChooserActivity
     */
    public final void openImageChooser() {
        Intent i = new Intent(this, ImageChooserActivity.class);
        String receiver = "";
        if (isBroadcasting) {
            receiver = getResources().getString(R.string.broadcast_message);
        } else if (isMuc) {
            GroupChat groupInfo = this.groupInfo;
            if (groupInfo != null) {
                receiver = groupInfo.name;
            } else {
                receiver = isHotlineStudent ? hotlineContact.name : this.receiverName;
            }
        } else {
            receiver = isHotlineStudent ? hotlineContact.name : this.receiverName;
        }
        // Subclasses return 0 to mean no colour, in which case the default action-bar colour
        // resource is passed instead.
        int themeColor = getThemeColorRes() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColorRes();
        int statusBarColor = getStatusBarColorRes() == 0 ? R.color.action_bar_holo_dark_theme : getStatusBarColorRes();
        i.putExtra("receiver", receiver);
        i.putExtra("theme.color", themeColor);
        i.putExtra("status.bar.color", statusBarColor);
        i.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderPackage());
        // Request code 4 is matched in onActivityResult, which copies the returned images and
        // sends them with their captions.
        startIntentForResult(i, 4);
    }

    /**
     * Open the Camera
     */
    public void openCamera() {
        Intent i = new Intent(this, CameraActivity.class);
        String receiver = "";
        if (isBroadcasting) {
            receiver = getResources().getString(R.string.broadcast_message);
        } else if (isMuc) {
            GroupChat groupInfo = this.groupInfo;
            if (groupInfo != null) {
                receiver = groupInfo.name;
            } else {
                receiver = isHotlineStudent ? hotlineContact.name : this.receiverName;
            }
        } else {
            receiver = isHotlineStudent ? hotlineContact.name : this.receiverName;
        }
        int themeColor = getThemeColorRes() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColorRes();
        int statusBarColor = getStatusBarColorRes() == 0 ? R.color.action_bar_holo_dark_theme : getStatusBarColorRes();
        i.putExtra("receiver", receiver);
        i.putExtra("theme.color", themeColor);
        i.putExtra("status.bar.color", statusBarColor);
        i.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderPackage());
        startIntentForResult(i, 5);

    }

    /**
     * Asks the system for a video capture; request code 2 sends the returned file through
     * sendFileFromPath with a copy made.
     */
    public final void openVideoRecorder() {
        Intent intentCamera = new Intent("android.media.action.VIDEO_CAPTURE");
        intentCamera.putExtra("android.intent.extra.videoQuality", 0);
        // When no activity on the device can handle the capture intent, nothing is started and
        // nothing is shown.
        if (intentCamera.resolveActivity(getPackageManager()) != null) {
            startIntentForResult(intentCamera, 2);
        }
    }

    /**
     * Plays the share named by screenSharingId from the host returned by ProfileSync on a fixed
     * port; a null libVlc means init failed in onCreate, so only a toast is shown.
     */
    public void startScreenSharingViewer() {
        if (libVlc == null) {
            Toast.makeText(this, R.string.does_not_support_viewing_of_screen_sharing, Toast.LENGTH_LONG).show();
            return;
        }
        playStream("https://" + ProfileSync.getScreenSharingHost(this) + ":8001/" + screenSharingId + "/");
        screenSharing = true;
    }

    public final void stopVoiceRecording() {
        if (audioRecorder != null) {
            // MediaRecorder.stop throws when no valid audio was captured, as after a very short
            // press; the exception is dropped so that release and the null reset still run.
            try {
                audioRecorder.stop();
            } catch (Throwable th) {
            }
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    /**
     * Hides the video surface and its buttons and stops playback but keeps the player;
     * releaseVlcPlayer is the full teardown.
     */
    public void stopScreenSharingView() {
        screenSharing = false;
        vlcSurfaceView.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        if (vlcPlayer != null) {
            vlcPlayer.stop();
        }
    }

    public void stopScreenSharing() {
        stopScreenSharingView();
    }

    /**
     * refresh the visible messages in the recycler view
     */
    public void refreshVisibleMessages() {
        if (messageAdapter != null && messageLayoutManager != null && messageList != null) {
            int firstItem = messageLayoutManager.findFirstVisibleItemPosition();
            int lastItem = messageLayoutManager.findLastVisibleItemPosition();
            messageAdapter.notifyRangeChanged(firstItem, (lastItem - firstItem) + 1);
        }
    }

    /**
     * Looks up the fragment by tag first, so that after the activity is recreated the fragment
     * restored by the FragmentManager is reused and a second copy is not added.
     */
    public final void ensureChatFragment() {
        chatFragment = (PermissionFragment) getSupportFragmentManager().findFragmentByTag(PermissionFragment.getFragmentTag());
        if (chatFragment == null) {
            chatFragment = PermissionFragment.newInstance();
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            transaction.add(chatFragment, PermissionFragment.getFragmentTag());
            transaction.commit();
        }
    }

    /**
     * Runs only for group chats that are not broadcasts. It re-reads the group and shows the send
     * layout only if some member is the current user and the group is not read-only; a missing
     * group or empty member list hides it.
     */
    public final void refreshGroupState() {
        if (!isBroadcasting) {
            if (isMuc) {
                groupInfo = MessagingManager.getInstance().getGroup(this, otherId,
                        serverName);
                // the send layout is shown only if the current user is a member allowed to write
                boolean isActiveMember = false;
                if (groupInfo != null) {
                    for (GroupMember groupMember :
                            groupInfo.members) {
                        if (groupMember.isCurrentUser(this)
                                && !MessagingManager.getInstance().isGroupReadOnly(this, groupInfo)) {
                            isActiveMember = true;
                            break;
                        }
                    }
                }
                if (!isActiveMember) {
                    hideSendLayout();
                } else {
                    showSendLayout();
                }
            }
        }
    }


    /**
     * hides all sending button
     */
    public void hideSendLayout() {
        sendLayout.setVisibility(View.GONE);
    }

    /**
     * Sends a subscribe presence to the other user, then schedules a LastActivityQuery one second
     * later. Without a connected XMPPConnection it only logs.
     */
    public final void queryLastActivity() {
        // check if xmpp connection is available
        if (xmppConnection != null && xmppConnection.isConnected()) {
            try {
                String username =
                        XmppAddresses.getPresenceJid(this, otherId, serverName);

                // create the presence packet to send.
                Stanza presence = new Presence(Presence.Type.subscribe);
                presence.setTo(username);
                xmppConnection.sendStanza(presence);
                // Cancelling the earlier query keeps repeated onResume calls from stacking several
                // lookups on the handler.
                if (lastActivityTask != null) {
                    handler.removeCallbacks(lastActivityTask);
                }
                lastActivityTask = new LastActivityQuery(this, lastActivityText, username);
                handler.postDelayed(lastActivityTask, 1000L);
            } catch (SmackException.NotConnectedException e1) {
                e1.printStackTrace();
            }
            return;
        }
        Timber.d("Connection is null or not connected. Won't query last activity",
                new Object[0]);
    }

    //shows all sending button
    public void showSendLayout() {
        sendLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the adapter already set on the list when the field is still null, for callers that run
     * before MessageListUpdater stored it.
     */
    public MessageAdapter ensureMessageAdapter() {
        if (this.messageAdapter == null) {
            this.messageAdapter = (MessageAdapter) messageList.getAdapter();
        }
        return this.messageAdapter;
    }

    /**
     * Returns whether multi-server mode is enabled; onCreate uses it only to decide whether the
     * server subtitle may show.
     */
    public final boolean canSendMessages() {
        return XmppAddresses.Companion.isMultiServerEnabled(this);
    }

    /**
     * Clearing replyMessage here is what stops the next send from carrying a reply reference.
     */
    public final void hideReplyBar() {
        replyMessage = null;
        replyLayout.setVisibility(View.GONE);
    }

    public final void hideScrollToBottom() {
        scrollToBottomButton.setVisibility(View.GONE);
    }

    /**
     * The token comes from messageEditText, so the call closes the keyboard only when it belongs
     * to this window.
     */
    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * hides {@link FrsipChatWindowActivity#attachmentLayout} if company chat policy is disabled in attachment section
     * hides {@link FrsipChatWindowActivity#sendLayout} if company chat policy is disabled for sending
     */
    public final void refreshAttachmentState() {
        chatPermissions = ChatPolicy.getPermissions(this);
        if (!chatPermissions.canAttach()) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            attachmentLayout.setVisibility(View.VISIBLE);
        }
        if (chatPermissions != null
                && !chatPermissions.canSend()) {
            sendLayout.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The limit is strict: a duration of exactly 500 counts as too short, 501 passes.
     */
    public final boolean isRecordLongEnough() {
        return recordDuration > 500L;
    }

    /**
     * Dispatches on the request code: 2 and 1234 send one picked file, 4 and 5 copy and send
     * images, 2018 sends a picked location, and 101 can finish the activity. Every branch ends by
     * clearing pendingUri.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 2 comes from openVideoRecorder and 1234 from openFilePicker; the Uri in the
        // result wins over pendingUri when there is one.
        if (requestCode == 2 || requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                Uri uri = pendingUri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                }

                // createCopy true copies the file into the app's media folders before upload, and
                // the empty caption means no text goes with it.
                sendFileFromPath(FileUtils.getPath(this, uri), true, "");
            }
            pendingUri = null;
        } else if (requestCode == 101) {
            // Only a result code of 133123 closes this window; any other result from request 101
            // is ignored.
            if (resultCode == 133123) {
                finish();
            }
            pendingUri = null;
        } else if (requestCode == 4 || requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                // "images" and "captions" are parallel lists, and sendFiles pairs them by index.
                ArrayList<String> result = data.getStringArrayListExtra("images");
                ArrayList<String> captions = data.getStringArrayListExtra("captions");
                File appPath = FileUtils.getImageDirectory();
                // copy images to external storage,
                ArrayList<File> selectedFiles = new ArrayList<>();
                for (String file :
                        result) {
                    File srcFile = new File(file);
                    // create the file and avoid file duplicates
                    File destFile = new File(appPath, srcFile.getName());
                    int copyCount = 0;
                    // Picks a free name by adding a counter before the extension. If "photo.jpg"
                    // exists, it tries "photo_01.jpg", then "photo_02.jpg", and so on. "a.b.jpg"
                    // becomes "a_01.jpg", and a name with no dot such as "photo" becomes
                    // "photo_01.photo".
                    while (destFile.exists()) {
                        String nameAndExtension[] = srcFile.getName().split("\\.");
                        destFile = new File(appPath, nameAndExtension[0]
                                + "_" + formatTwoDigits(++copyCount) + "." + nameAndExtension[nameAndExtension.length - 1]);
                    }
                    FileUtils.copy(srcFile, destFile);
                    // add media file into gallery
                    FileUtils.scanFile(this, destFile);
                    selectedFiles.add(destFile);
                }
                sendFiles(selectedFiles, true, false, captions);
            }

            // The shared selection is cleared even when the chooser was cancelled, so a later open
            // starts empty.
            ImageSelection.getInstance().clear();
            pendingUri = null;
        } else if (requestCode == 2018) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker's list holds latitude at index 0 and longitude at index 1, the order
                // sendLocationResult expects.
                sendLocationResult(data.getStringArrayListExtra("share_location_result"));
            }
            pendingUri = null;
        } else {
            pendingUri = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // configure for full screen or exit of full screen
        layoutVideoSurface(videoWidth, videoHeight);
        // The full-screen button shows as selected exactly when the new orientation is landscape.
        fullScreenView.setSelected(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isTabletLayout()) {
            boolean sharing = screenSharing;
        }
    }

    // launch camera
    public void launchCamera() {
        openCamera();
    }

    /**
     * launch a activity to let the user pick a file
     */
    public void openFilePicker() {
        // Request code 1234 brings the picked file back to onActivityResult, which sends it with a
        // copy made.
        startIntentForResult(Intent.createChooser(FilePickerIntents.create(), "Select a file"), 1234);
    }


    /**
     * The order of steps matters: the fragment is ensured before any permission request,
     * setContentView comes before every findViewById, and mode flags are read from the intent
     * before listeners and the XMPP connection are set up, since both depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureChatFragment();
        replyAvailable = !DeviceFeatures.isReplyDisabled();
        // A LibVlcException leaves libVlc null, which later turns screen-share viewing into a
        // toast instead of a crash.
        try {
            libVlc = LibVLC.getInstance();
            libVlc.init(this);
        } catch (LibVlcException e) {
            libVlc = null;
            e.printStackTrace();
        }
        uiHandler = new Handler();

        // Every view lookup below depends on this layout being set first.
        setContentView(R.layout.chat_window);
        progressLayout = findViewById(R.id.progressLayout);
        refreshLayout = findViewById(R.id.srlMessages);
        // The same colour is passed three times so that the swipe-refresh spinner uses a single
        // colour; black is used when the subclass returns 0.
        int swipeIndicatorColor = getThemeColorRes() == 0 ? android.R.color.black : getThemeColorRes();
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, swipeIndicatorColor),
                ContextCompat.getColor(this, swipeIndicatorColor),
                ContextCompat.getColor(this, swipeIndicatorColor));
        headingText = findViewById(R.id.windowHeading);
        View groupBackButton = findViewById(R.id.ibBack);
        stopView = findViewById(R.id.stop);
        fullScreenView = findViewById(R.id.full_screen);
        fullScreenView.setOnClickListener(fullScreenClickListener);
        flRecordAudio = findViewById(R.id.flRecordAudio);
        audioTimerText = findViewById(R.id.tvAudioTimer);
        audioInstructionText = findViewById(R.id.tvAudioRecordingInstruction);
        // The recording state starts at zero so that the first touch on the record button measures
        // from a clean state.
        recordStartX = 0;
        recordStartY = 0;
        recordDuration = 0;
        recordStartTime = 0;
        recordTimerHandler = new Handler();
        recordTimerRunnable = new RecordTimerRunnable(this);
        headerLayout = findViewById(R.id.headerLayout);
        int headerThemeColor = getHeaderThemeRes() == 0 ? R.color.action_bar_holo_dark_theme : getHeaderThemeRes();
        headerLayout.setBackgroundResource(headerThemeColor);
        stopView.setOnClickListener(new StopClickListener(this));
        groupBackButton.setOnClickListener(new BackClickListener(this));

        // messages starts empty here because loadMessages reads its size before replacing it.
        Intent intent = getIntent();
        messages = new ArrayList<>();
        otherId = intent.getStringExtra("other_id");
        serverName = intent.getStringExtra("serverName");
        // Later code calls isEmpty and compares serverName, so a missing extra becomes "" instead
        // of null.
        if (serverName == null) {
            serverName = "";
        }
        msgId = intent.getStringExtra("msg_id");
        if (msgId == null) {
            msgId = "";
        }
        isMuc = intent.getBooleanExtra("isMUC", false);
        isHotlineAgent = intent.getBooleanExtra("isHotlineAgent", false);
        isHotlineStudent = intent.getBooleanExtra("isHotlineStudent", false);
        isBroadcasting = intent.getBooleanExtra("isBroadcasting", false);
        screenSharingId = intent.getStringExtra("screenSharingId");
        String[] broadcastGroupsTemp = intent.getStringArrayExtra("broadcastGroups");
        boolean startScreenSharing = intent.getBooleanExtra("doStartScreensharing", false);

        // The array extra is copied into a list; when the extra is absent broadcastGroups stays
        // null.
        if (broadcastGroupsTemp != null) {
            broadcastGroups = new ArrayList<>();
            for (int i = 0; i < broadcastGroupsTemp.length; i++) {
                broadcastGroups.add(broadcastGroupsTemp[i]);
            }
        }

        hotlineId = intent.getStringExtra("hotlineID");
        caseId = intent.getStringExtra("caseId");
        hotlineFlag = intent.getIntExtra("hotlineFlag", -1);

        // Both hotline roles load the same Hotline record, looked up by hotlineId.
        if (isHotlineStudent) {
            hotlineContact = MessagingManager.getInstance().getHotline(hotlineId);
        } else if (isHotlineAgent) {
            hotlineContact = MessagingManager.getInstance().getHotline(hotlineId);
        }

        // get Action call buttons
        actionCallLoader = findViewById(R.id.aviActionCall);
        actionCallButton = findViewById(R.id.ibActionCall);
        actionCallButton.setOnClickListener(new CallClickListener(this));

        // initialize action button
        infoLayout = findViewById(R.id.flInfo);
        // Hotline conversations get no info-click handler; the others open broadcast, group or
        // contact info depending on the mode.
        if (!isHotlineAgent && !isHotlineStudent) {
            if (isBroadcasting) {
                infoLayout.setOnClickListener(broadcastInfoClickListener);
            } else if (isMuc) {
                infoLayout.setOnClickListener(groupInfoClickListener);
            } else {
                infoLayout.setOnClickListener(contactInfoClickListener);
            }
        }

        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The connection is set after isBroadcasting, isHotlineAgent, isHotlineStudent and isMuc
        // are known, because setXmppConnection branches on them.
        setXmppConnection(MessagingManager.getConnection(this));
        emoticonLayout = findViewById(R.id.flEmoticon);

        // Two editors exist in the layout; the emoji-capable one is shown and used, and the plain
        // one is hidden.
        EditText text = findViewById(R.id.sendText);
        EditText textPlain = findViewById(R.id.sendTextPlain);
        emoticonLayout.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        textPlain.setVisibility(View.GONE);
        messageEditText = text;
        messageEditText.addTextChangedListener(editorTextWatcher);
        messageEditText.setOnTouchListener(editorTouchListener);

        // The group is looked up before infoLayout's visibility is set, because that visibility
        // depends on groupInfo.
        messageStore = MessageStore.getInstance(this);
        if (isMuc) {
            groupInfo = MessagingManager.getInstance().getGroup(this, otherId,
                    serverName);
        }
        // Info is shown for conversations on the default server or for a known group, and hidden
        // otherwise.
        infoLayout.setVisibility(XmppAddresses.Companion.isDefaultServer(this, serverName) || groupInfo != null
                ? View.VISIBLE : View.GONE);
        messageList = findViewById(R.id.listMessages);
        messageLayoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(messageLayoutManager);
        containerView = findViewById(R.id.containerLayout);
        emoticonLayout.setOnClickListener(emoticonClickListener);
        flSendLayout = findViewById(R.id.flSend);

        // Only one send listener applies, in this order of priority: broadcast, then hotline
        // agent, then hotline student, then the default. An intent that sets both hotline flags
        // behaves as an agent.
        if (isBroadcasting) {
            flSendLayout.setOnClickListener(broadcastSendListener);
        } else {
            if (isHotlineAgent) {
                flSendLayout.setOnClickListener(hotlineSendListener);

            } else if (!isHotlineAgent && isHotlineStudent) {
                flSendLayout.setOnClickListener(hotlineStudentSendListener);
            } else {
                flSendLayout.setOnClickListener(defaultSendListener);
            }
        }
        // The compose bar starts with the record button visible and the send button hidden.
        flSendLayout.setVisibility(View.GONE);
        flRecordAudio.setVisibility(View.VISIBLE);
        flRecordAudio.setOnTouchListener(recordTouchListener);
        attachmentLayout = findViewById(R.id.flAttachment);
        attachmentLayout.setOnClickListener(new AttachmentClickListener(this));
        sendLayout = findViewById(R.id.sendLayout);
        messageTimeText = findViewById(R.id.tvMessageTime);
        messageTimeText.setText(AppUtils.formatDateLong(System.currentTimeMillis()));

        subtitleText = findViewById(R.id.tvSubtitle);
        lastActivityText = findViewById(R.id.tvLastActivity);

        // show the server name only for a non-default, non-empty server
        if (!canSendMessages() || serverName == null ||
                XmppAddresses.Companion.isDefaultServer(this, serverName)
                || serverName.isEmpty()) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(getString(R.string.on_server, serverName));
        }
        // With large text on, the time label grows by TextSizes' extra amount, in pixels, on top
        // of its current size.
        if (isLargeTextEnabled()) {
            messageTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTimeText.getTextSize() + TextSizes.getExtraSize(this));
        }

        // This must run after attachmentLayout and sendLayout have been looked up, because it
        // changes their visibility.
        refreshAttachmentState();

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        vlcSurfaceView = findViewById(R.id.vlcRenderingView);
        attachmentIcon = findViewById(R.id.ivAttachment);
        emoticonIcon = findViewById(R.id.ivEmoticon);
        sendIcon = findViewById(R.id.ivSend);
        recordIcon = findViewById(R.id.ivRecordAudio);
        // A subclass return of 0 selects the default white press-effect background for the message
        // list.
        int messageListBgTheme = getChatBackgroundTheme() == 0 ? R.drawable.dark_press_effect_with_white_bg
                : getChatBackgroundTheme();
        messageList.setBackground(ContextCompat.getDrawable(this, messageListBgTheme));
        // reply related details initialization
        replyLayout = findViewById(R.id.rlReplyParent);
        editorLayout = findViewById(R.id.rlEditor);
        replyBodyText = findViewById(R.id.tvReplyBody);
        replySenderText = findViewById(R.id.tvReplySender);
        replyFileIcon = findViewById(R.id.ivReplyFileIcon);
        replyAttachmentLayout = findViewById(R.id.flReplyAttachment);
        replyFileLayout = findViewById(R.id.flReplyFile);
        replyThumbnail = findViewById(R.id.ivReplyThumbnail);
        replyFileThumbnail = findViewById(R.id.ivReplyFileThumbnail);
        replyAvatar = findViewById(R.id.ivAvatarReply);
        removeReplyIcon = findViewById(R.id.ivRemoveReply);
        scrollToBottomButton = findViewById(R.id.fabScrollToBottom);
        // All compose icons and the scroll button are tinted with the theme colour, or the default
        // action-bar colour when the subclass returns 0.
        int tintColorRes = getThemeColorRes() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColorRes();
        AppUtils.tintDrawable(attachmentIcon.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        AppUtils.tintDrawable(emoticonIcon.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        AppUtils.tintDrawable(sendIcon.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        AppUtils.tintDrawable(recordIcon.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        AppUtils.tintDrawable(removeReplyIcon.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        AppUtils.tintDrawable(scrollToBottomButton.getDrawable(), ContextCompat.getColor(this, tintColorRes));
        // hide scroll to bottom button.
        scrollToBottomButton.setVisibility(View.GONE);

        // LayoutChangeListener gets every global layout pass of the content root.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this));

        // set correct selected state of full screen button
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullScreenView.setSelected(false);
        } else {
            fullScreenView.setSelected(true);
        }

        // The video surface and its buttons start hidden unless screenSharing is already true; it
        // is false on a new instance.
        buttonLayout = findViewById(R.id.buttonLayout);
        // setup VLC

        if (!screenSharing) {
            vlcSurfaceView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            vlcSurfaceView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        }

        // Registering this callback is what makes surfaceChanged attach the player to the surface.
        surfaceHolder = vlcSurfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Before the first layout the decor view usually measures 0 by 0, so this call normally
        // just stores the zeros and returns early; onConfigurationChanged and VlcEventHandler lay
        // the surface out later.
        layoutVideoSurface(getWindow().getDecorView().getWidth(),
                getWindow().getDecorView().getHeight());

        // An intent can ask to start a share at once; the user is still shown the accept or
        // decline prompt before anything plays.
        if (startScreenSharing && !screenSharing) {
            ScreenShareExtension request = new ScreenShareExtension(
                    screenSharingId, ScreenShare.State.Streaming);

            showScreenShareRequest(otherId, request);
        }
        // Phones not in full-screen may rotate freely; tablets, or a start in landscape, are
        // locked to sensor landscape, and the chosen value is also kept in requestedOrientation.
        if (!isTabletLayout() && !fullScreenView.isSelected()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        emoticonsView = findViewById(R.id.emojicons);
        // hide the compose bar of a public group if the user may not write there
        if (intent.getBooleanExtra("isPublicGroup", false)
                || (groupInfo != null
                && groupInfo.type == MessageStore.GroupType.Public.getValue())) {

            // The compose bar is removed for public groups unless isGroupMessagingAllowed finds
            // otherId in the policy's allowed groups.
            if (!isGroupMessagingAllowed((Context) this)) {
                // hide compose bar
                ((LinearLayout) findViewById(R.id.messagingLayout)).setVisibility(View.GONE);
            }
        }

        // The shared files and the forward id are removed from the intent after reading, so a
        // later read of getIntent does not see them and send them again.
        pendingShareFiles = getIntent().getStringArrayListExtra("filesToBeShared");
        getIntent().removeExtra("filesToBeShared");
        // The forward id uses the same extra key that openForwardPicker puts on its intent.
        jid = getIntent().getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        getIntent().removeExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        // These receivers live from here until onDestroy; newMessageReceiver is registered
        // separately in onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver, new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));
        IntentFilter presenceIntentFilter = new IntentFilter();
        presenceIntentFilter.addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE");
        presenceIntentFilter.addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, new IntentFilter(presenceIntentFilter));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageDeliveredReceiver, new IntentFilter("com.welsanor.hkbu.broadcast.message.is.delivered"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceivedReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.message.is.received.by.remote"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReadReceiver,
                new IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loginFinishedReceiver, new IntentFilter("com.welsanor.messages.msg.im.login.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(xmppConnectedReceiver,
                new IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(attachmentUpdateReceiver, new IntentFilter("attachmentUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(attachmentDownloadReceiver, new IntentFilter("attachmentDownloadFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(groupNameChangedReceiver, new IntentFilter("com.welsanor.messaging.extra.group.name.changed"));
        // add scroll listener to load older messages
        messageList.addOnScrollListener(loadMoreScrollListener);
        // add scroll listener to show FAB while scrolling
        messageList.addOnScrollListener(fabScrollListener);

        // HotlineCallRunnable is posted so that it runs after onCreate returns.
        new Handler().post(new HotlineCallRunnable(this));
        updateGroupTitle();
        // The subclass handles the call button once at startup with the call button view.
        handleCallClick(actionCallButton);
    }

    /**
     * Releases both players and unregisters each receiver added in onCreate; newMessageReceiver is
     * not listed because onPause already removed it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseVlcPlayer();
        releaseMediaPlayer();
        hideKeyboard();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(xmppConnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentDownloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageDeliveredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceivedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupNameChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageEditText);
    }

    /**
     * Back closes containerView first; only when it is already hidden does back close the keyboard
     * and finish. Back is always consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (containerView.getVisibility() == View.VISIBLE) {
                containerView.setVisibility(View.GONE);
                returnFocusToEditor = false;
            } else {
                hideKeyboard();
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen stops audio and screen-share playback, clears the active chat and stops
     * both new-message listening and any queued last-activity lookup.
     */
    @Override
    public void onPause() {
        releaseMediaPlayer();
        releaseVlcPlayer();
        ((MessagingApplication) getApplication()).setActiveChat("");
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);

        // remove queued last activity query
        handler.removeCallbacks(lastActivityTask);
    }

    /**
     * Reply is clicked. Scroll to the message that is replied to.
     */
    public void onReplyMessageClicked(View v) {
        if (replyMessage == null) {
            return;
        }
        String messageId = replyMessage.id;
        // Finds the replied message by building a ChatMessage from its id alone; when it is not in
        // the loaded list (-1) the list stays where it is.
        int position = messages.indexOf(new ChatMessage(messageId));
        if (position != -1) {
            messageList.scrollToPosition(position);
        }
    }

    /**
     * Reply removed
     */
    public void onReplyRemoveClicked(View v) {
        hideReplyBar();
    }

    /**
     * On each return to the screen it resets the unread count, reloads the group and the messages,
     * sets the heading, registers newMessageReceiver and queries the other user's last activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MessagingApplication) getApplication()).onChatWindowResumed();
        // Resetting the unread count here means opening the chat counts as reading it.
        UnreadCounter.reset(this, otherId, serverName);
        if (isMuc) {
            groupInfo = MessagingManager.getInstance().getGroup(this, otherId,
                    serverName);
        }
        // set receiver
        if (isBroadcasting) {
            ((MessagingApplication) getApplication()).setActiveChat(
                    broadcastGroups.get(0));
        } else {
            ((MessagingApplication) getApplication()).setActiveChat(
                    otherId);
        }

        // This runs before loadMessages so that the send layout matches the group membership that
        // was just reloaded.
        refreshGroupState();
        loadMessages(true);

        if (isBroadcasting) {
            headingText.setText(R.string.broadcast_message);
        } else if (!isMuc || groupInfo == null) {
            if (isHotlineStudent) {
                headingText.setText(hotlineContact.name);
            } else {
                receiverName = ((MessagingApplication) getApplication()).formatDisplayName(
                        otherId);
                headingText.setText(receiverName);

                // A status fetch runs only for users on a non-default server with multi-server
                // enabled; the result goes to StatusCallback.
                if (!XmppAddresses.Companion.isDefaultServer(this, serverName) &&
                        XmppAddresses.Companion.isMultiServerEnabled(this)) {
                    // fetch other status
                    PresenceFetcher.Companion.fetchStatus(this, otherId,
                            XmppAddresses.Companion.getUserDomain(this, serverName), new StatusCallback(this));
                }
            }
        }

        // set focus to editor text
        if (returnFocusToEditor) {
            messageEditText.clearFocus();
            editorLayout.requestFocus();
        }

        // register new message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
                new IntentFilter("com.welsanor.messaging.broadcast.message.did.receive"));
        // register message fetch receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
                new IntentFilter("com.welsanor.messaging.chat.log.did.fetch"));
        // query other's last activity
        queryLastActivity();
    }

    /**
     * Scroll to the bottom. And hide the floating button.
     */
    public void onScrollToBottomClicked(View v) {
        hideScrollToBottom();
        // Scrolls to the last index; with no messages this is -1.
        messageList.scrollToPosition(messages.size() - 1);

    }

    /**
     * The answer comes from a boolean resource, so it changes with the device's resource
     * qualifiers.
     */
    public boolean isTabletLayout() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Disables the record button before starting RecordCooldownTimer with 1000 and 500, so a new
     * recording cannot begin right away.
     */
    public final void startRecordCountdown() {
        flRecordAudio.setEnabled(false);
        new RecordCooldownTimer(this, 1000L, 500L).start();
    }

    /**
     * The player is reset before it is released, and the field is set to null so that later checks
     * see that no player exists.
     */
    public final void releaseMediaPlayer() {
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Tears the player down in order: remove the event handler first so no events reach a dying
     * player, then stop, detach the surface, close audio output and destroy. The size fields are
     * zeroed afterwards.
     */
    public final void releaseVlcPlayer() {
        if (vlcPlayer == null) {
            return;
        }
        // Removing the handler before stop keeps the stop event from calling back into
        // stopScreenSharingView during teardown.
        EventHandler.getInstance()
                .removeHandler(vlcEventHandler);
        vlcPlayer.stop();
        vlcPlayer.detachSurface();
        surfaceHolder = null;
        vlcPlayer.closeAout();
        vlcPlayer.destroy();
        vlcPlayer = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Each surface change re-attaches the player, if there is one, to the surface of the stored
     * holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (vlcPlayer != null) {
            vlcPlayer.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    /**
     * Sets the heading to the group's title only for a known group; every caller gets null back.
     */
    public final String updateGroupTitle() {
        if (isMuc && groupInfo != null) {
            String groupName = GroupNames.getTitle(this, groupInfo);
            Timber.d(
                    "Setting group title: %s, at: %d, from: setInitialGroupName",
                    groupName, Long.valueOf(System.currentTimeMillis()));
            headingText.setText(groupName);
        }
        return null;
    }

    /**
     * Posts an updater that carries no message and scrolls to the bottom: the adapter is
     * refreshed, or created if it is missing.
     */
    public void scheduleMessageRefresh() {
        uiHandler.post(new MessageListUpdater());
    }

    /**
     * Show dialog to let the user choose the kind of attachment
     */
    public void showAttachmentDialog() {
        // The order of the attachment_options array must match the cases 0 to 4 in
        // AttachmentOptionListener.
        new AlertDialog.Builder(this)
                .setItems(getResources().getStringArray(R.array.attachment_options), new AttachmentOptionListener())
                .create().show();
    }

    /**
     * Shows the floating scroll-to-bottom button, the opposite of hideScrollToBottom.
     */
    public final void showSendButton() {
        scrollToBottomButton.setVisibility(View.VISIBLE);
    }

    /**
     * With permission 3 granted it records AAC audio in an MPEG-4 file at a new timestamped .m4a
     * path. Without it, it resets the recording UI and state, starts the cooldown and asks
     * chatFragment for the permission.
     */
    public final void startVoiceRecording() {
        if (Permissions.isGranted(this, 3)) {
            // A name made from the current time in milliseconds gives each recording its own file
            // in the audio directory.
            recordingPath = FileUtils.getAudioDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + ".m4a";
            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder requires the output format to be set before the encoder and the output
            // file; calling them in another order throws IllegalStateException.
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setOutputFile(recordingPath);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // When prepare or start fails with IOException, the recorder is released and cleared,
            // and a toast asks the user to try again.
            try {
                audioRecorder.prepare();
                audioRecorder.start();
            } catch (IOException e1) {
                audioRecorder.release();
                audioRecorder = null;
                Toast.makeText(this, "An error has occured while recording. Please try again.", Toast.LENGTH_LONG).show();
            }
        } else {
            // This restores the compose bar as it was before recording: attachments and the editor
            // become visible again and the timer text is cleared.
            flRecordAudio.setKeepScreenOn(false);
            audioTimerText.setVisibility(View.GONE);
            audioInstructionText.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.VISIBLE);
            recordingPath = "";
            recordTimerHandler.removeCallbacks(recordTimerRunnable);
            recordStartX = 0;
            recordStartY = 0;
            recordDuration = 0;
            recordStartTime = 0L;
            audioTimerText.setText("");
            startRecordCountdown();
            messageEditText.requestFocus();
            // The result of the permission request is handled by the fragment, not by this method.
            chatFragment.requestPermission(3, null);
        }
    }

    // format double digit if smaller than 10
    public static String formatTwoDigits(int integer) {
        // Pads with one zero below 10: 7 gives "07" while 10 and 123 stay "10" and "123".
        if (integer >= 10) {
            return String.valueOf(integer);
        }
        return "0" + String.valueOf(integer);
    }

    /**
     * Like scheduleMessageRefresh, but the caller chooses whether the list jumps to the bottom.
     */
    public void refreshMessages(boolean scrollToBottom) {
        uiHandler.post(new MessageListUpdater(scrollToBottom));
    }

    /**
     * The change is posted to refreshLayout's queue, so it runs on the UI thread even when called
     * from a history callback.
     */
    public final void setRefreshing(boolean isEnable) {
        refreshLayout.post(new RefreshStateRunnable(this, isEnable));
    }

    /**
     * Does nothing until the adapter exists; an id missing from the position map falls back to
     * position 0.
     */
    public void scrollToMessageId(String messageId) {
        if (messageAdapter != null) {
            int scrollPosition = 0;
            if (ensureMessageAdapter().getPositionMap().containsKey(messageId)) {
                scrollPosition = (Integer) ensureMessageAdapter().getPositionMap().get(messageId);
            }
            ensureMessageAdapter().notifyMessageChanged(scrollPosition);
            messageList.scrollToPosition(scrollPosition);
        }
    }

    //open forward activity
    public final void openForwardPicker(String jid) {
        // The id is sent under the same extra key that onCreate later reads into jid.
        Intent intent = new Intent(this, getShareToActivityClass());
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", true);
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", jid);
        startActivity(intent);
    }

    /**
     * Shows the URL in a toast, sets up the shared LibVLC instance, restarts it and registers
     * vlcEventHandler. It then prepares the surface, loads the URL as the only media entry and
     * plays it. Any exception ends in an error toast.
     */
    public final void playStream(String URL) {
        try {
            // An empty URL skips the toast but still goes through player setup.
            if (URL.length() > 0) {
                Toast toast = Toast.makeText(this, URL, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }

            // Create a new media player
            vlcPlayer = LibVLC.getInstance();
            vlcPlayer.setHardwareAcceleration(0);
            vlcPlayer.setSubtitlesEncoding("");
            vlcPlayer.setAout(2);
            vlcPlayer.setTimeStretching(true);
            vlcPlayer.setChroma("RV32");
            vlcPlayer.setVerboseMode(true);
            // The settings set above are applied by restarting the library, before the event
            // handler is added and media are queued.
            LibVLC.restart(this);
            // After this, player events reach VlcEventHandler; releaseVlcPlayer removes it again.
            EventHandler.getInstance()
                    .addHandler(vlcEventHandler);
            surfaceHolder = vlcSurfaceView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            surfaceHolder.setKeepScreenOn(true);
            // Clearing the list first means index 0 is always the stream that was just added.
            MediaList list = vlcPlayer.getMediaList();
            list.clear();
            list.add(new Media(vlcPlayer, LibVLC.PathToURI(URL)), false);
            vlcPlayer.playIndex(0);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_creating_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the forwarded ChatMessage, then sends it. A one-to-one chat sends an own-account copy
     * and the receiver's message with a delivery-receipt request; a loaded group sends one message
     * through its room. The message is stored and shown in both cases, and its delivery state and
     * read marker are sent.
     */
    public final void sendForwardedMessage(String id) {
        String receiver = otherId;
        ChatMessage msg = ChatMessage.createForward(this, id, receiver,
                serverName, isMuc && groupInfo != null && groupInfo.multiUserChat != null);

        Timber.d("Fowarding message id [" + id + "] to ["
                + otherId + "]", new Object[0]);

        String receiverJid;
        Message.Type messageType;
        // The receiver JID and message type depend on the mode; a group without a loaded room gets
        // an empty JID and no type, and the send branch below sends nothing for it.
        if (!isMuc) {
            receiverJid = XmppAddresses.Companion.getUserJid(this, otherId, serverName);
            messageType = Message.Type.chat;
        } else if (groupInfo != null && groupInfo.multiUserChat != null) {
            receiverJid = XmppAddresses.Companion.getRoomJid(this, otherId, serverName);
            messageType = Message.Type.groupchat;
        } else {
            receiverJid = "";
            messageType = null;
        }

        // copy for the own account and the message for the receiver
        Message xmppMessage = new Message(
                JidCreate.fromOrThrowUnchecked(MessagingManager.getInstance().getOwnJid(this)),
                Message.Type.chat);
        Message localMessage = new Message(JidCreate.fromOrNull(receiverJid), messageType);

        localMessage.setBody(msg.body);
        xmppMessage.setBody(msg.body);
        localMessage.setPacketID(msg.id);
        xmppMessage.setPacketID(msg.id);

        // set GEO location
        if (msg.getLocation() != null) {
            localMessage.addExtension(msg.getLocation());
            xmppMessage.addExtension(msg.getLocation());
        }

        // add file transfer extension
        if (msg.attachment != null) {
            localMessage.addExtension(msg.attachment);
            xmppMessage.addExtension(msg.attachment);
        }
        xmppMessage.addExtension(new RecipientExtension(receiverJid));
        // In one-to-one chats the own copy goes out before the receiver's message, both with the
        // same packet id.
        if (!isMuc) {
            DeliveryReceiptRequest.addTo(localMessage);
            xmppMessage.addExtension(new RecipientExtension(receiverJid));
            StanzaSender.getInstance(this).send(xmppMessage, null);
            StanzaSender.getInstance(this).send(localMessage, null);
        } else if (groupInfo != null && groupInfo.multiUserChat != null) {
            localMessage.setFrom(MessagingManager.getInstance().getNickname(this));
            StanzaSender.getInstance(this).send(localMessage, groupInfo.multiUserChat);
        }
        // The message is stored and handed to the adapter whether or not a stanza was sent.
        messageStore.saveMessage(msg);
        if (messageAdapter != null) {
            messageAdapter.addMessage(msg);
        }
        scheduleMessageRefresh();
        sendDeliveryState(msg);
        sendReadConversation(msg);
    }

    /**
     * Shows the spinner and asks for history older than the oldest loaded message;
     * LoadMoreCallback gets isGetAll.
     */
    public final void loadMoreMessages(boolean isGetAll) {
        setRefreshing(true);
        // unregister recycler view from getting additional messages
        messageList.removeOnScrollListener(loadMoreScrollListener);
        // With no messages the anchor stays "", asking the fetcher for the newest page.
        String lastPacketId = "";
        if (messages != null && messages.size() != 0) {
            lastPacketId = messages.get(0).id;
        }
        sendMessagesFetchHistory(lastPacketId, new LoadMoreCallback(this,
                isGetAll));
    }

    /**
     * Share message content. Or share file.
     */
    public final void shareMessage(ChatMessage msg) {
        // Builds a chooser for one of three cases: the attachment file, a location as a maps
        // directions URL in plain text, or the body text.
        Intent shareIntent;
        if (msg.attachment != null) {
            // The downloaded file is preferred over the sourceFile kept from sending; with
            // neither, the user is asked to download first and nothing is shared.
            if (msg.attachment.file != null || msg.attachment.sourceFile != null) {
                FileTransfer fileInfo = msg.attachment;
                File fileToShare = fileInfo.file;
                if (fileToShare == null) {
                    fileToShare = fileInfo.sourceFile;
                }
                // The content Uri uses the authority from getFileProviderPackage, so the file has
                // to lie in a path that this provider exposes.
                Uri fileUri = FileProvider.getUriForFile(this,
                        getFileProviderPackage(), fileToShare);
                // set share action
                ShareCompat.IntentBuilder builder =
                        ShareCompat.IntentBuilder.from(this);
                builder.setType(MimeTypes.fromFile(fileToShare));
                builder.setStream(fileUri);
                builder.setChooserTitle((CharSequence) getString(R.string.share_file));
                // show share dialog
                shareIntent = builder.createChooserIntent();
            } else {
                Toast.makeText(this, R.string.please_dowload_file_first, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (msg.getLocation() != null) {
            // Both coordinates are parsed as doubles, so a non-numeric value throws
            // NumberFormatException before any intent is built.
            double longitude = Double.parseDouble(msg.getLocation().getLongitude());
            String uri = "http://maps.google.com/maps?daddr=" + Double.parseDouble(msg.getLocation().getLatitude())
                    + "," + longitude;
            // set share action
            ShareCompat.IntentBuilder builder =
                    ShareCompat.IntentBuilder.from(this);
            builder.setType("text/plain");
            builder.setText(uri);
            builder.setChooserTitle((CharSequence) getString(R.string.share_location));
            shareIntent = builder.createChooserIntent();
        } else {
            ShareCompat.IntentBuilder builder =
                    ShareCompat.IntentBuilder.from(this);
            builder.setType("text/plain");
            builder.setText(msg.body);
            builder.setChooserTitle((CharSequence) getString(R.string.share_message));
            shareIntent = builder.createChooserIntent();
        }
        startActivity(shareIntent);
    }

    /**
     * Writes to the store only when the read flag changes. It then posts an updater carrying the
     * message, which hands it to the adapter's addMessage, or appends it to messages when no
     * adapter exists yet.
     */
    public void markMessageRead(ChatMessage message) {
        if (!message.isRead) {
            message.isRead = true;
            messageStore.updateMessage(message);
        }
        uiHandler.post(new MessageListUpdater(message));
    }

    /**
     * Sent only in one-to-one chats and only when the subclass enables read receipts. The stanza
     * goes to otherId at the user domain, typed normal, with a new stanza id.
     */
    public final void sendReadConversation(ChatMessage message) {
        if (!isMuc && isReadReceiptEnabled()) {
            Timber.d("read feature is available. sending ReadConversationPacketExtension..", new Object[0]);
            String receiverJid = otherId + "@" + XmppAddresses.Companion.getUserDomain(this, serverName);
            ReadConversationExtension extension = new ReadConversationExtension(receiverJid, message.id, false);
            Stanza stanza = new Message(JidCreate.fromOrThrowUnchecked(receiverJid), Message.Type.normal);
            stanza.addExtension(extension);
            stanza.setStanzaId(MessagingManager.getInstance().newStanzaId(this));
            StanzaSender.getInstance(this).send(stanza, null);
        }
    }

    /**
     * Because && binds tighter than ||, a file counts as an image when its MIME type starts with
     * "image/", or when its path contains ".png" or ".jpg" anywhere: "a.jpg.txt" passes, while
     * "a.jpeg" passes only through its MIME type.
     */
    public final boolean isImageFile(File file) {
        return FileUtils.getMimeType(file) != null
                && FileUtils.getMimeType(file).startsWith("image/")
                || file.toString().contains(".png") || file.toString().contains(".jpg");
    }

    /**
     * The list needs at least two entries, latitude then longitude; the location always goes out
     * with id "0".
     */
    public final void sendLocationResult(ArrayList<String> result) {
        String latitude = result.get(0);
        String longitude = result.get(1);
        sendLocation(new LocationExtension("0", latitude, longitude));
    }

    /**
     * Opens a message by kind. A location with id and coordinates opens the map view. An audio
     * file that is present toggles playback, and other present files open in a viewer. A
     * sourceFile opens directly, an in-progress transfer shows a toast, and anything else is
     * downloaded once storage permission is granted.
     */
    public void openMessage(int position) {
        ChatMessage message = messages.get(position);
        if (message != null) {
            // Without an id, latitude and longitude the location branch is skipped and the message
            // is treated by its attachment.
            if (message.getLocation() != null && message.getLocation().getId() != null
                    && message.getLocation().getLatitude() != null && message.getLocation().getLongitude() != null) {
                openLocationView(message.getLocation().getLatitude(), message.getLocation().getLongitude(), true);
                return;
            }
            FileTransfer attachment = message.attachment;
            if (attachment != null) {
                File file = attachment.file;
                if (file != null && file.exists()) {
                    if (message.isAudio()) {
                        // A second tap on the clip that is playing stops it and clears its
                        // animation; a tap on any other clip starts that one.
                        if (audioPlayer != null && audioPlayer.isPlaying() && message.isPlaying) {
                            audioPlayer.stop();
                            releaseMediaPlayer();
                            message.isPlaying = false;
                            updateAudioWave(message.id, false);
                            playingIndex = -1;
                        } else {
                            playAudio(message, position);
                        }
                    } else {
                        // The first attempt uses the stored MIME type; if starting the viewer
                        // throws, the type guessed from the file is tried before the no-viewer
                        // toast.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(this, getFileProviderPackage(),
                                    message.attachment.file), message.attachment.mimeType);
                            intent.addFlags(3);
                            startActivity(intent);
                        } catch (Throwable e2) {
                            // retry with the mime type guessed from the file
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(FileProvider.getUriForFile(this, getFileProviderPackage(),
                                        message.attachment.file), MimeTypes.fromFile(message.attachment.file));
                                intent.addFlags(3);
                                startActivity(intent);
                            } catch (Throwable e3) {
                                Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // When the downloaded copy is missing, the sender's own source file is opened
                    // with the stored MIME type, without a retry using a guessed type.
                    File sourceFile = message.attachment.sourceFile;
                    if (sourceFile != null && sourceFile.exists()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(this, getFileProviderPackage(),
                                    message.attachment.sourceFile), message.attachment.mimeType);
                            intent.addFlags(3);
                            startActivity(intent);
                        } catch (Throwable e2) {
                            Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
                        }
                    } else if (message.attachment.inProgress) {
                        Toast.makeText(this, "The file is not finished uploading/downloading yet", Toast.LENGTH_LONG).show();
                    } else {
                        // The download starts only after storage permission is granted; false is
                        // passed to the request as-is.
                        DownloadRequest request = new DownloadRequest(message, false);
                        StoragePermission.runWithPermission(this, new DownloadAction(this, request));
                    }
                }
            }
        }
    }

    /**
     * Sends a DeliveryStateExtension about the given message to the user's own account, naming the
     * receiver at the user domain, or at the conference domain for groups. isGroup is true only
     * when the group's room is loaded.
     */
    public void sendDeliveryState(ChatMessage message) {
        String receiverJid = otherId + "@" + XmppAddresses.Companion.getUserDomain(this, serverName);
        if (isMuc) {
            receiverJid = otherId + "@" + XmppAddresses.Companion.getConferenceDomain(this, serverName);
        }
        String messageId = message.id;
        boolean isGroup = isMuc && groupInfo != null && groupInfo.multiUserChat != null;
        DeliveryStateExtension extension = new DeliveryStateExtension(receiverJid, messageId, isGroup);
        // The stanza is addressed to the own JID; only the extension carries the receiver.
        Stanza stanza = new Message(JidCreate.fromOrThrowUnchecked(MessagingManager.getInstance().getOwnJid(this)), Message.Type.normal);
        stanza.addExtension(extension);
        stanza.setStanzaId(MessagingManager.getInstance().newStanzaId(this));
        StanzaSender.getInstance(this).send(stanza, null);
    }

    /**
     * Fits the video surface into the window keeping the video's aspect ratio.
     */
    public final void layoutVideoSurface(int width, int height) {
        // The size is stored before the early return, so onConfigurationChanged can lay the
        // surface out again once a real size is known.
        this.videoWidth = width;
        this.videoHeight = height;
        // A width-by-height product of 1 or less, such as 0 by 0 before any video is known, skips
        // the layout.
        if (this.videoWidth * this.videoHeight <= 1) {
            return;
        }
        int windowWidth = getWindow().getDecorView().getWidth();
        int windowHeight = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps the window sides so that width is the shorter side in portrait and the longer side
        // in landscape. A 1920 by 1080 window reported while in portrait becomes 1080 by 1920.
        if (windowWidth > windowHeight && isPortrait || windowWidth < windowHeight && !isPortrait) {
            int temp = windowHeight;
            windowHeight = windowWidth;
            windowWidth = temp;
        }
        float videoRatio = (float) this.videoWidth / this.videoHeight;
        float screenWidth = windowWidth;
        float screenHeight = windowHeight;
        // Fits the video by aspect ratio. In a 1080 by 1920 window, a 1280 by 720 video has a
        // ratio of about 1.78, which is larger than 1080 / 1920 = 0.5625, so the width stays 1080
        // and the height becomes 1080 / 1.78, about 607.
        if (screenWidth / screenHeight < videoRatio) {
            windowHeight = (int) (screenWidth / videoRatio);
        } else {
            windowWidth = (int) (screenHeight * videoRatio);
        }
        // The buffer keeps the video's own size while the view is sized to the fitted box, so the
        // surface scales the picture.
        surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vlcSurfaceView.getLayoutParams();
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight;
        // In portrait the video sits below the header; in landscape the rule is set to 0, which
        // clears it so the video can fill the screen.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        if (isPortrait) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.headerLayout);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, 0);
        }
        vlcSurfaceView.setLayoutParams(layoutParams);
        vlcSurfaceView.invalidate();
    }

    /**
     * Closes the keyboard of whichever view has focus in the given activity; with no focused view
     * it does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Sends a screen-share state for a request id, as chat or groupchat. One-to-one sends an own
     * copy with a RecipientExtension and the receiver's message with a receipt request; a loaded
     * group sends through its room. Both record a local ChatMessage holding ScreenShareInfo.
     */
    public final void sendExtensionMessage(String requestId, ScreenShare.State state) {
        String receiver = otherId;
        String receiverServer = XmppAddresses.Companion.getServerName(this, XmppStringUtils.parseDomain(receiver));
        String ownJid = MessagingManager.getInstance().getOwnJid(this);
        String stanzaId = MessagingManager.getInstance().newStanzaId(this);
        Message message;
        if (isMuc) {
            message = new Message(JidCreate.fromOrThrowUnchecked(receiver), Message.Type.groupchat);
        } else {
            message = new Message(JidCreate.fromOrThrowUnchecked(receiver), Message.Type.chat);
        }
        ScreenShareExtension extension = new ScreenShareExtension(requestId, state);
        message.addExtension(extension);
        Date date = new Date(System.currentTimeMillis());
        message.setPacketID(stanzaId);
        // A group without a loaded room falls through both branches, so nothing is sent or saved.
        if (!isMuc) {
            Stanza ownCopy = new Message(JidCreate.fromOrThrowUnchecked(ownJid), Message.Type.chat);
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
            ownCopy.setPacketID(stanzaId);
            ownCopy.addExtension(extension);
            ownCopy.addExtension(new RecipientExtension(receiver));
            StanzaSender.getInstance(this).send(ownCopy, null);
            StanzaSender.getInstance(this).send(message, null);
            ChatMessage sent = new ChatMessage(stanzaId, false, receiver, receiverServer, date, "", true, "");
            sent.screenShare = new ScreenShareInfo(requestId, state);
            messages.add(sent);
            messageStore.saveMessage(sent);
            scheduleMessageRefresh();
        } else if (groupInfo != null && groupInfo.multiUserChat != null) {
            // In groups the nickname is set as sender, and the message goes through the room
            // rather than directly to a JID.
            message.setFrom(MessagingManager.getInstance().getNickname(this));
            message.setPacketID(stanzaId);
            StanzaSender.getInstance(this).send(message, groupInfo.multiUserChat);
            ChatMessage sent = new ChatMessage(stanzaId, false, receiver, receiverServer, date, "", true, "");
            sent.screenShare = new ScreenShareInfo(requestId, state);
            messages.add(sent);
            messageStore.saveMessage(sent);
            scheduleMessageRefresh();
        }
    }

    /**
     * Fills the reply bar for the given message: the sender name, a preview or icon chosen from
     * the attachment kind, the text, and the avatar. The bar is shown at the end.
     */
    public final void setReplyMessage(ChatMessage message) {
        replyMessage = message;
        FileTransfer attachment = replyMessage.attachment;
        File file;
        if (attachment != null) {
            file = attachment.file;
            if (file == null) {
                file = attachment.sourceFile;
            }
        } else {
            file = null;
        }
        // Audio and image or video previews need a local file; with no file such an attachment
        // falls through to the generic file-icon branch.
        boolean isAudio = replyMessage.isAudio() && file != null;
        boolean hasAttachment = replyMessage.attachment != null;
        boolean isPreviewable = (replyMessage.isImage() || replyMessage.isVideo()) && file != null;
        messageAdapter.bindSenderName(replySenderText, replyMessage);
        String replyText;
        if (hasAttachment) {
            int replyIcon;
            if (isPreviewable) {
                replyText = getString(R.string.photo);
                replyIcon = R.drawable.ic_photo_reply;
                FileTransfer previewAttachment = replyMessage.attachment;
                File previewFile = previewAttachment.file;
                if (previewFile == null) {
                    previewFile = previewAttachment.sourceFile;
                }
                if (previewFile == null) {
                    replyThumbnail.setImageResource(R.drawable.made_no_image);
                } else {
                    String path = previewFile.getPath();
                    ((MessagingApplication) getApplication()).getImageLoader().load(path, replyThumbnail);
                }
                replyAttachmentLayout.setVisibility(View.VISIBLE);
                replyThumbnail.setVisibility(View.VISIBLE);
                replyFileThumbnail.setVisibility(View.GONE);
                replyFileLayout.setVisibility(View.GONE);
            } else if (isAudio) {
                // An empty audio title is replaced by the clip's duration, read from the file.
                replyText = replyMessage.audioTitle;
                if (replyText.isEmpty()) {
                    replyText = FileUtils.getAudioDuration(this, file);
                }
                replyIcon = R.drawable.ic_audio_reply;
                replyAttachmentLayout.setVisibility(View.GONE);
                replyThumbnail.setVisibility(View.GONE);
                replyFileThumbnail.setVisibility(View.GONE);
                replyFileLayout.setVisibility(View.GONE);
            } else {
                replyText = replyMessage.attachment.getName();
                replyIcon = R.drawable.ic_file_reply;
                // File type codes map to icons: 0 audio, 1 video, 2 text, 3 PDF, and any other
                // value binary.
                int fileType = FileUtils.getFileType(replyMessage.attachment.getName());
                int fileIcon;
                int fileBackground;
                if (fileType != 0) {
                    if (fileType != 1) {
                        if (fileType != 2) {
                            if (fileType != 3) {
                                fileIcon = R.drawable.ic_attachment_binary;
                                fileBackground = R.drawable.circle_attachment_binary_bg;
                            } else {
                                fileIcon = R.drawable.ic_attachment_pdf;
                                fileBackground = R.drawable.circle_attachment_pdf_bg;
                            }
                        } else {
                            fileIcon = R.drawable.ic_attachment_text;
                            fileBackground = R.drawable.circle_attachment_text_bg;
                        }
                    } else {
                        fileIcon = R.drawable.ic_attachment_video;
                        fileBackground = R.drawable.circle_attachment_video_bg;
                    }
                } else {
                    fileIcon = R.drawable.ic_attachment_audio;
                    fileBackground = R.drawable.circle_attachment_audio_bg;
                }
                replyFileThumbnail.setImageResource(fileIcon);
                replyFileLayout.setBackground(ContextCompat.getDrawable(this, fileBackground));
                replyAttachmentLayout.setVisibility(View.VISIBLE);
                replyThumbnail.setVisibility(View.GONE);
                replyFileThumbnail.setVisibility(View.VISIBLE);
                replyFileLayout.setVisibility(View.VISIBLE);
            }
            replyFileIcon.setImageResource(replyIcon);
            replyFileIcon.setVisibility(View.VISIBLE);
            AppUtils.tintDrawable(replyFileIcon.getDrawable(), ContextCompat.getColor(this, R.color.more_transparent_black));
        } else {
            replyText = replyMessage.body;
            replyFileIcon.setVisibility(View.GONE);
            replyAttachmentLayout.setVisibility(View.GONE);
            replyFileThumbnail.setVisibility(View.GONE);
            replyFileLayout.setVisibility(View.GONE);
        }
        // Outgoing messages show the user's own avatar. Incoming group messages use the resource
        // part of groupSender, falling back to sender, and incoming one-to-one messages use
        // sender.
        String avatarUser = ProfileSync.getUsername(this);
        if (replyMessage.isIncoming) {
            if (isMuc) {
                String groupSender = replyMessage.groupSender;
                if (groupSender != null) {
                    avatarUser = XmppStringUtils.parseResource(groupSender);
                } else {
                    avatarUser = replyMessage.sender;
                }
            } else {
                avatarUser = replyMessage.sender;
            }
        }
        AvatarLoader.load(this, replyAvatar, avatarUser, false);
        replyBodyText.setText(replyText);
        replyLayout.setVisibility(View.VISIBLE);
        replySenderText.setVisibility(View.VISIBLE);
        replySenderText.setSelected(true);
    }

    /**
     * Resolves names through the application, the same formatter onResume uses for the heading.
     */
    @Override
    public String getDisplayName(String id) {
        return ((MessagingApplication) getApplication()).formatDisplayName(id);
    }

    /**
     * Reloads the conversation from the store and marks every loaded message read, saving each
     * change. It broadcasts that messages were read, updates or creates the adapter through the UI
     * handler, and sends the delivery state and read marker for the newest message. With no local
     * messages it fetches history from the server instead.
     */
    public final void loadMessages(boolean scrollToBottom) {
        int previousSize = messages.size();
        // Agents load by caseId with 3, students by hotlineId with 1, and all other chats by
        // otherId.
        if (isHotlineAgent) {
            messages = messageStore.getHotlineMessages(3, caseId, serverName);
        } else if (isHotlineStudent) {
            messages = messageStore.getHotlineMessages(1, hotlineId, serverName);
        } else {
            messages = messageStore.getMessages(otherId, serverName);
        }
        attachmentMessages = new ArrayList<>();
        // The guard calls EmptyUtils.isNotEmpty on each pass before indexing.
        for (int i = 0; EmptyUtils.isNotEmpty(messages) && i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            if (!message.isRead) {
                message.isRead = true;
                messageStore.setRead(message.id, message.isRead);
            }
            if (message != null && message.attachment != null) {
                attachmentMessages.add(message);
            }
        }
        // Other screens learn through this local broadcast that messages were marked read.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MessagingBaseActivity.ACTION_MESSAGES_READ));
        if (messageAdapter != null) {
            messageAdapter.setMessages(messages);
        }
        uiHandler.post(new MessageListUpdater(scrollToBottom));
        setRefreshing(false);
        // An empty local history triggers a server fetch of all messages, which fills the list
        // through LoadMoreCallback.
        if (messages == null || messages.size() == 0) {
            loadMoreMessages(true);
        }
        // Only the newest message gets the delivery state and read marker.
        if (messages != null && messages.size() > 0) {
            sendDeliveryState(messages.get(messages.size() - 1));
            sendReadConversation(messages.get(messages.size() - 1));
        }
        if (!scrollToBottom && previousSize < messages.size()) {
            messages.size();
        }
    }

    /**
     * Sends the body as a groupchat message to each broadcast group. Joined groups send through
     * their room; unknown groups are joined just for the send and left right after. Returns the
     * ChatMessage built for the last group, or null when there are no groups.
     */
    public ChatMessage sendBroadcastMessage(String body, FileTransfer attachment) {
        ChatMessage sent;
        if (EmptyUtils.isNotEmpty(broadcastGroups)) {
            Date date = new Date(System.currentTimeMillis());
            sent = null;
            for (int i = 0; i < broadcastGroups.size(); i++) {
                Message message = new Message();
                message.setStanzaId(MessagingManager.getInstance().newStanzaId(this));
                message.setBody(body);
                message.setFrom(MessagingManager.getInstance().getNickname(this));
                message.setType(Message.Type.groupchat);
                String groupId = broadcastGroups.get(i);
                String roomJid = MessagingManager.getRoomAddress(this, groupId);
                GroupChat group = MessagingManager.getInstance().getGroup(this, groupId, serverName);
                // No GroupChat means the room is not joined, so a temporary join is made for this
                // one message.
                if (group == null) {
                    // join the room only for sending, without history
                    MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(JidCreate.entityBareFromOrThrowUnchecked(roomJid));
                    // A history limit of 0 characters asks the room to replay no old messages on
                    // join.
                    DiscussionHistory history = new DiscussionHistory();
                    history.setMaxChars(0);
                    try {
                        // Waits up to 120000 ms for the join; on failure it logs and still tries
                        // to send and leave.
                        multiUserChat.join(MessagingManager.getInstance().getNickname(this), null, history, 120000L);
                    } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException
                            | SmackException.NotConnectedException e2) {
                        e2.printStackTrace();
                    }
                    message.setTo(roomJid);
                    StanzaSender.getInstance(this).send(message, multiUserChat);
                    try {
                        multiUserChat.leave();
                    } catch (SmackException.NotConnectedException e2) {
                        e2.printStackTrace();
                    }
                    // The reply reference is the reply target's id only when a reply is set and
                    // its id is not empty; otherwise it is "".
                    String replyReference = replyMessage != null && !replyMessage.id.isEmpty()
                            ? replyMessage.getReplyToId() : "";
                    sent = new ChatMessage(message.getStanzaId(), false, groupId, serverName, date,
                            message.getBody(), true, replyReference);
                    sent.isRead = true;
                    sent.attachment = attachment;
                } else {
                    message.setTo(roomJid);
                    StanzaSender.getInstance(this).send(message, group.multiUserChat);
                    String replyReference = replyMessage != null && !replyMessage.id.isEmpty()
                            ? replyMessage.getReplyToId() : "";
                    sent = new ChatMessage(message.getStanzaId(), false, groupId, serverName, date,
                            message.getBody(), true, replyReference);
                    sent.isRead = true;
                    sent.attachment = attachment;
                    sent.groupSender = MessagingManager.getInstance().getOwnGroupJid(this);
                    messageStore.saveMessage(sent);
                }
            }
        } else {
            sent = null;
        }
        return sent;
    }

    /**
     * Shows the message's date in the long format used for the time label in onCreate.
     */
    public final void updateMessageTime(ChatMessage message) {
        messageTimeText.setText(AppUtils.formatDateLong(message.getDate().getTime()));
    }

    /**
     * With a non-zero state and a receiver JID, sends the hotline extension directly with a
     * receipt request plus an own copy naming the receiver. Otherwise HotlineSendTask runs in the
     * background with the hotline contact's JID.
     */
    public void sendHotlineMessage(String stanzaId, HotlineExtension extension, String receiverJid) {
        if (extension.state != 0 && !EmptyUtils.isEmpty(receiverJid)) {
            Message message = new Message(JidCreate.fromOrThrowUnchecked(receiverJid), Message.Type.chat);
            message.setPacketID(stanzaId);
            message.addExtension(extension);
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
            StanzaSender.getInstance(this).send(message, null);
            Stanza ownCopy = new Message(JidCreate.fromOrThrowUnchecked(MessagingManager.getInstance().getOwnJid(this)), Message.Type.chat);
            ownCopy.addExtension(extension);
            ownCopy.addExtension(new RecipientExtension(receiverJid));
            StanzaSender.getInstance(this).send(ownCopy, null);
        } else {
            new HotlineSendTask(this, hotlineContact.jid, MessagingManager.getInstance().getOwnJid(this),
                    xmppConnection, hotlineId, extension).execute(new Void[0]);
        }
    }

    /**
     * Changes the caller's extension in place, setting state 2 and the own JID as sender. It then
     * sends it to otherId used as a JID, plus an own copy naming otherId.
     */
    public void sendHotlineUpdate(HotlineExtension extension) {
        extension.state = 2;
        extension.sender = MessagingManager.getInstance().getOwnJid(this);
        Stanza stanza = new Message(JidCreate.fromOrThrowUnchecked(otherId), Message.Type.chat);
        stanza.addExtension(extension);
        StanzaSender.getInstance(this).send(stanza, null);
        Stanza ownCopy = new Message(JidCreate.fromOrThrowUnchecked(MessagingManager.getInstance().getOwnJid(this)), Message.Type.chat);
        ownCopy.addExtension(extension);
        ownCopy.addExtension(new RecipientExtension(otherId));
        StanzaSender.getInstance(this).send(ownCopy, null);
    }

    /**
     * Fetches 20 messages older than lastPacketId, from the chat for one-to-one or from groupInfo
     * for groups; the matching callback passes the result on to listener.
     */
    public final void sendMessagesFetchHistory(String lastPacketId, OnMessagesLoadedListener listener) {
        HistoryFetcher fetcher = HistoryFetcher.getInstance(this);
        if (!isMuc) {
            fetcher.fetchChat(otherId, lastPacketId, 20, serverName, false, new ChatHistoryCallback(this, listener));
        } else {
            fetcher.fetchGroup(groupInfo, lastPacketId, 20, false, new GroupHistoryCallback(this, listener));
        }
    }

    /**
     * Allowed when the chat is not public, checked through both the intent extra and the group
     * type, or when otherId is among the policy's allowed groups. A public group listed in the
     * policy therefore returns true.
     */
    public final boolean isGroupMessagingAllowed(Context context) {
        Intent intent = getIntent();
        boolean allowed = false;
        if (!intent.getBooleanExtra("isPublicGroup", false)) {
            if (groupInfo == null || groupInfo.type != MessageStore.GroupType.Public.getValue()) {
                allowed = true;
            }
        }
        // The allowed-group list can only turn a refusal into permission; it never revokes it.
        if (ChatPolicy.getAllowedGroups(context).size() > 0) {
            for (GroupChat group : ChatPolicy.getAllowedGroups(context)) {
                if (group.id.equals(otherId)) {
                    allowed = true;
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * With coordinates it opens the map to view them; without, it opens a picker whose result
     * arrives as request 2018.
     */
    public final void openLocationView(String latitude, String longitude, boolean isLatLng) {
        Intent intent = new Intent(this, ShareLocationActivity.class);
        if (isLatLng) {
            intent.putExtra("is_lat_lng", true);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        } else {
            intent.putExtra("is_lat_lng", false);
            // This request starts directly, not through startIntentForResult, so no storage
            // permission is asked first.
            startActivityForResult(intent, 2018);
        }
    }

    /**
     * Every result request made through here waits for storage permission before the intent
     * starts.
     */
    public final void startIntentForResult(Intent intent, int requestCode) {
        StoragePermission.runWithPermission(this, new StartForResultAction(this, requestCode, intent));
    }

    /**
     * Sends a location with the fixed body "Location", adding a reply extension when a reply is
     * set. One-to-one sends an own copy and a receipted message; groups send through the loaded
     * room. The message is then stored and shown, its delivery state and read marker are sent, and
     * the reply bar is closed.
     */
    public final void sendLocation(LocationExtension location) {
        String receiver = otherId;
        if (EmptyUtils.isEmpty("Location")) {
            return;
        }
        // The editor is cleared when the send starts, before any stanza goes out.
        messageEditText.setText(null);
        StringBuilder builder = new StringBuilder().append("Sending text [").append("Location").append("] to [")
                .append(receiver).append("] isMuc is").append(isMuc).append(" muc is ").append(groupInfo)
                .append(" muc.muc is ");
        Timber.d(builder.append(groupInfo == null ? null : groupInfo.multiUserChat).toString(), new Object[0]);
        String ownJid = MessagingManager.getInstance().getOwnJid(this);
        String stanzaId = MessagingManager.getInstance().newStanzaId(this);
        String replyId = "";
        String receiverJid;
        Message.Type messageType;
        if (!isMuc) {
            receiverJid = XmppAddresses.Companion.getUserJid(this, receiver, serverName);
            messageType = Message.Type.chat;
        } else if (groupInfo != null && groupInfo.multiUserChat != null) {
            receiverJid = XmppAddresses.Companion.getRoomJid(this, receiver, serverName);
            messageType = Message.Type.groupchat;
        } else {
            messageType = null;
            receiverJid = "";
        }
        // Built even for a group without a loaded room, where the JID is empty and the type null;
        // such a message is never sent.
        Message message = new Message(JidCreate.fromOrNull(receiverJid), messageType);
        message.setBody("Location");
        message.setPacketID(stanzaId);
        ReplyExtension replyExtension;
        // The same reply extension goes on the receiver's message and on the own copy.
        if (replyMessage != null) {
            replyId = replyMessage.id;
            replyExtension = new ReplyExtension(replyId);
            message.addExtension(replyExtension);
        } else {
            replyExtension = null;
        }
        message.addExtension(location);
        if (!isMuc) {
            Message ownCopy = new Message(JidCreate.fromOrThrowUnchecked(ownJid), Message.Type.chat);
            DeliveryReceiptRequest.addTo(message);
            ownCopy.setPacketID(stanzaId);
            ownCopy.setBody("Location");
            if (replyMessage != null) {
                ownCopy.addExtension(replyExtension);
            }
            ownCopy.addExtension(location);
            ownCopy.addExtension(new RecipientExtension(receiverJid));
            StanzaSender.getInstance(this).send(ownCopy, null);
            StanzaSender.getInstance(this).send(message, null);
        } else if (groupInfo != null && groupInfo.multiUserChat != null) {
            message.setFrom(MessagingManager.getInstance().getNickname(this));
            StanzaSender.getInstance(this).send(message, groupInfo.multiUserChat);
        }
        // The local record is stored and shown in every branch, including the one where nothing
        // was sent.
        ChatMessage sent = new ChatMessage(stanzaId, false, receiver, serverName, new Date(System.currentTimeMillis()),
                "Location", true, replyId);
        sent.setLocation(location);
        if (groupInfo != null && groupInfo.multiUserChat != null) {
            sent.groupSender = MessagingManager.getInstance().getOwnGroupJid(this);
        }
        messages.add(sent);
        messageStore.saveMessage(sent);
        scheduleMessageRefresh();
        sendDeliveryState(sent);
        sendReadConversation(sent);
        hideReplyBar();
    }

    /**
     * Sends one picked file after checking its size and extension. If createCopy is set it copies
     * the file into a type folder, detects voice clips by path, and hands it to sendFile with the
     * current reply id and caption.
     */
    public final void sendFileFromPath(String path, boolean createCopy, String caption) {
        // Nothing happens for a null path or one that is not a local file.
        if (path != null && FilePickerIntents.isLocal(path)) {
            File file = new File(path);
            // 20 MB is the limit unless a server config exists and sets a file-size limit.
            int maxSizeMb = 20;
            if (MessagingManager.getInstance().getServerConfig() != null
                    && MessagingManager.getInstance().hasFileSizeLimit(this)) {
                maxSizeMb = FileLimits.getMaxUploadSizeMb(this);
            }
            // The size is divided down to whole megabytes before comparing, so a 20.9 MB file
            // counts as 20 and passes a 20 MB limit, while 21 MB is rejected.
            if (file.length() / 1024L / 1024L > maxSizeMb) {
                Toast.makeText(this, String.format(getString(R.string.file_too_large), Integer.valueOf(maxSizeMb)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Names ending in .com, .exe, .bat or .cmd get an "Unsupported file type" toast
            // instead of being sent.
            if (!file.getName().endsWith(".com") && !file.getName().endsWith(".exe") && !file.getName().endsWith(".bat")
                    && !file.getName().endsWith(".cmd")) {
                if (createCopy) {
                    File targetDir;
                    // The target folder follows the MIME type: video, image and audio folders, and
                    // the outgoing folder for the rest or when the type is unknown.
                    if (FileUtils.getMimeType(file) != null && FileUtils.getMimeType(file).contains("video/")) {
                        targetDir = FileUtils.getVideoDirectory();
                    } else if (FileUtils.getMimeType(file) != null && FileUtils.getMimeType(file).contains("image/")) {
                        targetDir = FileUtils.getImageDirectory();
                    } else if (FileUtils.getMimeType(file) != null && FileUtils.getMimeType(file).contains("audio/")) {
                        targetDir = FileUtils.getAudioDirectory();
                    } else {
                        targetDir = FileUtils.getOutgoingDirectory();
                    }
                    // create the file and avoid file duplicates
                    File destFile = new File(targetDir, file.getName());
                    int copyCount = 0;
                    // Duplicate names get the same _01, _02 counter scheme as the image copies in
                    // onActivityResult.
                    while (destFile.exists()) {
                        String nameAndExtension[] = file.getName().split("\\.");
                        destFile = new File(targetDir, nameAndExtension[0]
                                + "_" + formatTwoDigits(++copyCount) + "." + nameAndExtension[nameAndExtension.length - 1]);
                    }
                    FileUtils.copy(file, destFile);
                    file = destFile;
                }
                boolean isVoiceClip;
                // Files under Images or Videos are scanned into the gallery; any other path
                // containing "Voice Clip" marks the file as a voice clip.
                if (!file.getAbsolutePath().contains("Images") && !file.getAbsolutePath().contains("Videos")) {
                    if (file.getAbsolutePath().contains("Voice Clip")) {
                        isVoiceClip = true;
                    } else {
                        isVoiceClip = false;
                    }
                } else {
                    FileUtils.scanFile(this, file);
                    isVoiceClip = false;
                }
                // The image flag comes from isImageFile, the MIME type or the .png and .jpg test.
                boolean isImage = isImageFile(file);
                sendFile(file, isImage, isVoiceClip,
                        replyMessage != null && !replyMessage.id.isEmpty() ? replyMessage.id : "", caption);
            } else {
                Toast.makeText(this, "Unsupported file type", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The reply id is read once for the whole batch; captions must have at least as many entries
     * as files, because it is indexed in step with them.
     */
    public final void sendFiles(ArrayList<File> files, boolean isImage, boolean isVoiceClip, ArrayList<String> captions) {
        String replyId = replyMessage != null && !replyMessage.id.isEmpty() ? replyMessage.id : "";
        for (int i = 0; i < files.size(); i++) {
            sendFile(files.get(i), isImage, isVoiceClip, replyId, captions.get(i));
        }
    }

    /**
     * Each file gets its own SendFileTask on the shared thread pool, so several files can upload
     * at the same time; the voice clip flag is passed as 1 or 0.
     */
    public final void sendFile(File file, boolean isImage, boolean isVoiceClip, String replyId, String caption) {
        new SendFileTask(file, otherId, xmppConnection, this, isMuc, isHotlineStudent, isHotlineAgent, groupInfo,
                isVoiceClip ? 1 : 0, isImage, serverName, replyId, caption)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // The reply bar closes as soon as the task is queued, so the reply applies only to this
        // file or batch.
        hideReplyBar();
    }

    /**
     * Stores the connection that the send and query methods use.
     */
    public void setXmppConnection(XMPPConnection connection) {
        xmppConnection = connection;
        if (!isBroadcasting && connection != null) {
            if (isHotlineAgent) {
                new AndFilter(new HotlineFilter(hotlineId, otherId), MessageTypeFilter.NORMAL_OR_CHAT);
            }
            AndFilter filter = isHotlineStudent
                    ? new AndFilter(new HotlineFilter(hotlineId), MessageTypeFilter.NORMAL_OR_CHAT)
                    : new AndFilter(new FromMatchesFilter(JidCreate.fromOrThrowUnchecked(otherId), true),
                    isMuc ? MessageTypeFilter.GROUPCHAT : MessageTypeFilter.CHAT);
            if (!isHotlineStudent) {
                new OrFilter(filter, new AndFilter(new FromMatchesFilter(JidCreate.fromOrThrowUnchecked(otherId), true), MessageTypeFilter.NORMAL));
            }
        }
    }

    /**
     * Inserts the chosen emoji at the editor's cursor; backspace is handled by
     * onEmojiconBackspaceClicked.
     */
    @Override
    public void onEmojiconClicked(Emojicon emoji) {
        EmojiconsFragment.input(messageEditText, emoji);
    }

    /**
     * Starts or stops the wave animation of one message's row, only while that row is on screen.
     * An id missing from the position map is treated as position 0.
     */
    public final void updateAudioWave(String messageId, boolean isPlaying) {
        if (messageList != null && messageAdapter != null) {
            int position = 0;
            if (messageAdapter.getPositionMap().containsKey(messageId)) {
                position = (Integer) messageAdapter.getPositionMap().get(messageId);
            }
            // The child index is the adapter position minus the first visible position; with rows
            // 10 to 15 shown, position 12 is child 2.
            int firstItem = messageLayoutManager.findFirstVisibleItemPosition();
            int lastItem = messageLayoutManager.findLastVisibleItemPosition();
            if (position >= firstItem && position <= lastItem) {
                // The row must be an audio row, since its wave image is looked up and cast without
                // a check.
                View childAt = messageList.getChildAt(position - firstItem);
                ImageView waveView = (ImageView) childAt.findViewById(R.id.ivAudioWave);
                int waveAnimation;
                int waveStill;
                if (messageStore.findMessage(messageId).isIncoming) {
                    waveAnimation = R.drawable.audio_wave_src;
                    waveStill = R.drawable.ic_audio_wave_three;
                } else {
                    waveAnimation = R.drawable.audio_wave_src;
                    waveStill = R.drawable.ic_audio_wave_three;
                }
                ImageView filePicture = (ImageView) childAt.findViewById(R.id.ivFilePicture);
                // A fresh background is set each time, so an animation can be started, or stopped
                // and replaced by the still wave image.
                waveView.setBackgroundDrawable(getResources().getDrawable(waveAnimation));
                AnimationDrawable background = (AnimationDrawable) waveView.getBackground();
                if (isPlaying) {
                    background.start();
                } else {
                    background.stop();
                    waveView.setBackgroundDrawable(getResources().getDrawable(waveStill));
                }
            }
        }
    }

    /**
     * Stops the clip already playing, releases the old player, prepares a new one for the
     * message's local file, and starts it. The message is then marked playing and its position
     * remembered so the next call can stop it.
     */
    public final void playAudio(ChatMessage message, int position) {
        // stop the message that is playing now
        if (playingIndex != -1) {
            messages.get(playingIndex).isPlaying = false;
            updateAudioWave(messages.get(playingIndex).id, false);
            playingIndex = -1;
        }
        // Releasing here means only one clip ever plays; the earlier message's flag and animation
        // were already cleared above.
        releaseMediaPlayer();
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(message.attachment.file.getPath());
            audioPlayer.setAudioStreamType(3);
            // Preparation is synchronous; an IOException is only logged and the player is started
            // anyway.
            audioPlayer.prepare();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        audioPlayer.setOnCompletionListener(new AudioCompletionListener(this, message));
        audioPlayer.setOnErrorListener(new AudioErrorListener(this, message));
        audioPlayer.start();
        message.isPlaying = true;
        updateAudioWave(message.id, true);
        // playingIndex stores the adapter position, which indexes messages.
        playingIndex = position;
    }

    /**
     * Screen-share messages and attachments still transferring get no menu; returning false lets
     * the long press go on to other handlers.
     */
    public boolean onMessageLongClick(View view, int position) {
        ChatMessage message = messages.get(position);
        FileTransfer attachment = message.attachment;
        boolean inProgress = attachment != null && attachment.inProgress;
        if (message.screenShare == null && !inProgress) {
            showMessageMenu(view, message);
            return true;
        }
        return false;
    }

    /**
     * Builds the message menu: Share, Forward and Reply unless the message failed, Copy for plain
     * text only, Delete always, and Resend for own failed messages when group messaging is
     * allowed. The item ids 99 to 94 are what MessageMenuClickListener receives.
     */
    public void showMessageMenu(View view, ChatMessage message) {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        PopupMenu menu = new PopupMenu(this, view);
        menu.setOnDismissListener(menuDismissListener);
        // Failed messages offer only Copy, Delete and Resend; Reply also needs replyAvailable.
        if (message.getStatus() != ChatMessage.Status.Failed.getValue()) {
            menu.getMenu().add(0, 99, 0, getString(R.string.option_share));
            menu.getMenu().add(0, 98, 0, getString(R.string.option_forward));
            if (replyAvailable) {
                menu.getMenu().add(0, 97, 0, getString(R.string.reply));
            }
        }
        // Copy is offered only for messages with neither an attachment nor a location.
        if (message.attachment == null && message.getLocation() == null) {
            menu.getMenu().add(0, 96, 0, getString(R.string.option_copy));
        }
        menu.getMenu().add(0, 95, 0, getString(R.string.option_delete));
        // Resend requires an outgoing message in the failed state and permission to write in this
        // chat.
        if (!message.isIncoming && message.getStatus() == ChatMessage.Status.Failed.getValue()
                && isGroupMessagingAllowed((Context) this)) {
            menu.getMenu().add(0, 94, 0, getString(R.string.option_resend));
        }
        menu.setOnMenuItemClickListener(new MessageMenuClickListener(this, message));
        menu.show();
    }

    /**
     * Messages with attachments get a confirm dialog whose checkbox, checked by default, is handed
     * to DeleteConfirmListener. Other messages are removed from the list only when the store
     * reports that the delete succeeded.
     */
    public final void deleteMessage(ChatMessage message) {
        if (message.attachment != null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_delete_message, null);
            CheckBox box = (CheckBox) view.findViewById(R.id.cbDeleteFile);
            box.setChecked(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setTitle(R.string.deleting_message);
            builder.setPositiveButton(R.string.continue_text, new DeleteConfirmListener(this, box, message));
            builder.setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        } else if (MessageStore.getInstance(this).deleteMessage(message.id)) {
            // The object is removed directly, then a refresh redraws the list.
            messages.remove(message);
            scheduleMessageRefresh();
        }
    }

    /**
     * The prompt is built on the UI thread through uiHandler, so this can be called from a stanza
     * listener.
     */
    public void showScreenShareRequest(String requester, ScreenShareExtension request) {
        uiHandler.post(new ScreenShareRequestRunnable(requester, request.id));
    }

    /**
     * Background drawable for the message list; 0 selects the default background.
     */
    public abstract int getChatBackgroundTheme();

    /**
     * Called once, from MessageListUpdater, when no adapter exists yet; the activity passes itself
     * as the callback.
     */
    public abstract MessageAdapter createMessageAdapter(Context context,
                                                        List<ChatMessage> messages,
                                                        boolean isMUC,
                                                        MessageAdapter.Callback optionCallBack,
                                                        ImageLoader imageLoader,
                                                        MessageAdapter.Listener listener);

    public abstract void handleSendClick(View v);

    /**
     * Authority given to FileProvider for every shared or opened file, and passed to the image
     * chooser and the camera.
     */
    public abstract String getFileProviderPackage();

    public abstract void handleCallClick(View v);

    public abstract Class<? extends FrsipGroupDetailPageActivity> getGroupDetailPageActivityClass();

    public abstract int getHeaderThemeRes();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends FrsipShareToActivity> getShareToActivityClass();

    public abstract int getStatusBarColorRes();

    /**
     * Colour used for tints, the swipe spinner and the chooser screens; 0 means use the default
     * colour.
     */
    public abstract int getThemeColorRes();

    /**
     * Gates sendReadConversation; when it returns false no read markers are sent.
     */
    public abstract boolean isReadReceiptEnabled();

    /**
     * When true, onCreate enlarges the message time label.
     */
    public abstract boolean isLargeTextEnabled();

    /**
     * Attachment of the player happens in surfaceChanged, so creation and destruction need no work
     * here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Queries the last activity of the other user and shows it in the status view.
     */
    private class LastActivityQuery implements Runnable {
        /**
         * Bare JID whose last activity is queried, built by queryLastActivity.
         */
        public String jid = "";
        public TextView statusView;
        public Context context;

        public LastActivityQuery(Context context, TextView statusView, String jid) {
            this.jid = jid;
            this.statusView = statusView;
            this.context = context;
        }

        /**
         * Turns an idle time in milliseconds into a label: 0 gives "online", an idle time shorter
         * than the time since midnight gives a short clock time, and a longer one gives date and
         * time. At 15:00, since midnight is 54,000,000 ms, so an idle time of 2 hours shows about
         * 13:00.
         */
        public final String formatLastActivity(long l) {
            Timber.d("Last activity time = %s",
                    Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(l)));
            // The calendar is moved back to today's midnight, so currentTime is the milliseconds
            // elapsed today.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            long currentTime = System.currentTimeMillis() - c.getTimeInMillis();

            long timeMills = System.currentTimeMillis() - l;
            Calendar.getInstance().setTimeInMillis(timeMills);
            // An idle time of exactly 0 is reported as online before any comparison.
            if (l == 0L) {
                return context.getString(R.string.online);
            }
            // Idle times that started today get the short time format; older ones include the
            // date.
            if (l < currentTime) {
                return context.getString(R.string.last_seen_at, AppUtils.formatTimeShort(timeMills));
            }
            return context.getString(R.string.last_seen_at, AppUtils.formatDateTime(timeMills));
        }

        /**
         * Retries every second while the app has no connection, using the outer handler so that
         * onPause can cancel it. With a connection it asks the server on a new thread and posts
         * the label to the status view.
         */
        @Override
        public void run() {

            final XMPPConnection connection = MessagingManager.getConnection(context);
            if (connection == null) {
                Timber.d("XmppConnection is null. Cannot get LastActivity. Will try after 1 second.",
                        new Object[0]);
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000L);
            } else {
                // The query waits for the server reply, so it runs on its own thread and the
                // result is shown through the status view.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This call blocks until the server answers; a no-response,
                            // server-error or not-connected exception is only logged and the
                            // status view keeps its text.
                            final LastActivity lastActivity = LastActivityManager
                                    .getInstanceFor(connection)
                                    .getLastActivity(JidCreate.fromOrThrowUnchecked(jid));
                            // The view is updated through post because this code runs off the UI
                            // thread.
                            statusView.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setVisibility(View.VISIBLE);
                                    statusView.setText(
                                            formatLastActivity(
                                                    TimeUnit.SECONDS.toMillis(lastActivity.getIdleTime())));
                                }
                            });
                        } catch (SmackException.NoResponseException e1) {
                            e1.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e1) {
                            e1.printStackTrace();
                        } catch (SmackException.NotConnectedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Maps the attachment dialog items: 0 file picker, 1 image chooser, 2 camera, 3 video
     * recorder, 4 location picker; other indexes do nothing.
     */
    class AttachmentOptionListener implements DialogInterface.OnClickListener {
        @Override
        @SuppressLint("NewApi")
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openFilePicker();
                    break;
                case 1:
                    openImageChooser();
                    break;
                case 2:
                    launchCamera();
                    break;
                case 3:
                    openVideoRecorder();
                    break;
                case 4:
                    openLocationView(null, null, false);
                    break;
            }
        }
    }

    /**
     * Help issue notifyDataSetChange from any thread.
     */
    public class MessageListUpdater implements Runnable {
        /**
         * Message to add on this run, or null for a plain refresh.
         */
        public ChatMessage message;
        public boolean scrollToBottom;

        /**
         * The message constructor and the no-argument constructor always scroll to the bottom;
         * only the boolean constructor lets the caller turn scrolling off.
         */
        public MessageListUpdater(ChatMessage messageItem) {
            message = messageItem;
            scrollToBottom = true;
        }

        public MessageListUpdater() {
            message = null;
            scrollToBottom = true;
        }

        public MessageListUpdater(boolean scrollToBottom) {
            message = null;
            this.scrollToBottom = scrollToBottom;
        }

        /**
         * Runs on the UI thread. It adds the message or refreshes the adapter, creating the
         * adapter if needed, then scrolls to msgId once or to the bottom. Afterwards it rechecks
         * group rights, sends pending shared files and forwards a pending message.
         */
        @Override
        public void run() {
            // With an adapter the message goes to addMessage; without one it is appended to
            // messages before the adapter is built over that list.
            if (messageAdapter != null) {
                if (message != null) {
                    messageAdapter.addMessage(message);
                } else {
                    messageAdapter.notifyMessagesChanged();
                }
            } else {
                if (message != null) {
                    messages.add(message);
                }

                // The adapter is built over the same list object as messages, so later changes to
                // that list show after a notify.
                messageAdapter = createMessageAdapter(FrsipChatWindowActivity.this,
                        messages, isMuc, FrsipChatWindowActivity.this,
                        ((MessagingApplication) getApplication())
                                .getImageLoader(), new AdapterListener(this));
                messageList.setAdapter(messageAdapter);
                messageList.setRecyclerListener(recyclerListener);
                if (messages.size() != 0) {
                    updateMessageTime(messages.get(0));
                }
            }
            // A jump to msgId takes priority over scrolling to the bottom, and the id is cleared
            // so that the jump happens only once.
            if (!msgId.equals("")
                    && msgId.length() > 0) {
                int indexOfMessage = messages.indexOf(new ChatMessage(msgId));
                if (indexOfMessage != -1) {
                    messageList.scrollToPosition(indexOfMessage);
                }
                msgId = "";
            } else if (scrollToBottom) {
                // The adapter's count decides the last index; with no messages this scrolls to -1.
                messageList.scrollToPosition(
                        messageAdapter.getMessageCount() - 1);
            }

            // Group rights are checked after every refresh, so the send layout follows membership
            // changes in loaded data.
            refreshGroupState();

            // check pending share file list
            if (pendingShareFiles != null && pendingShareFiles.size() > 0) {
                // Each shared path goes through the normal size and type checks; the list is then
                // cleared so a later refresh does not send the files again.
                for (String file :
                        pendingShareFiles) {
                    sendFileFromPath(file,
                            true, "");
                }
                pendingShareFiles.clear();
            }

            // forward the message chosen in the share activity
            if (jid != null) {
                // jid is cleared after forwarding so the message goes out only once.
                sendForwardedMessage(jid);
                FrsipChatWindowActivity.this.jid = null;
            }
        }
    }

    /**
     * Both a dialog button and a plain view click send the Rejected state for the stored request
     * id.
     */
    class DeclineScreenShareListener implements DialogInterface.OnClickListener, View.OnClickListener {
        public String requestId;

        public DeclineScreenShareListener(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendExtensionMessage(requestId, ScreenShare.State.Rejected);
        }

        /**
         * A view click is passed on to the dialog handler with a null dialog.
         */
        @Override
        public void onClick(View v) {
            onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Accepting shows the spinner, stores the id, stops any share already playing, starts the
     * viewer and then sends the Accepted state; VlcEventHandler hides the spinner once the video
     * size is known.
     */
    class AcceptScreenShareListener implements DialogInterface.OnClickListener, View.OnClickListener {
        public String requestId;

        public AcceptScreenShareListener(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The spinner stays on until the player reports a video size.
            setRefreshing(true);
            screenSharingId = requestId;
            // Stopping first means a new share replaces the current one instead of playing over
            // it.
            stopScreenSharing();
            startScreenSharingViewer();
            sendExtensionMessage(requestId, ScreenShare.State.Accepted);
        }

        @Override
        public void onClick(View v) {
            onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Shows the accept or decline prompt for one request, named by the requester's display name.
     */
    class ScreenShareRequestRunnable implements Runnable {
        public String requesterJid;
        public String requestId;

        public ScreenShareRequestRunnable(String requesterJid, String requestId) {
            this.requesterJid = requesterJid;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            String displayName = String.format(getString(R.string.has_requested_screen_share),
                    ((MessagingApplication) getApplication()).formatDisplayName(requesterJid));

            // Any earlier prompt is dismissed, so only the latest request can be answered.
            if (screenShareDialog != null) {
                screenShareDialog.dismiss();
            }
            screenShareDialog = new AlertDialog.Builder(FrsipChatWindowActivity.this)
                    .setMessage(displayName)
                    .setPositiveButton(getString(R.string.accept),
                            new AcceptScreenShareListener(requestId))
                    .setNegativeButton(getString(R.string.decline),
                            new DeclineScreenShareListener(requestId))
                    .create();

            screenShareDialog.show();
        }
    }

    /**
     * Holds the activity through a weak reference so that queued player events do not keep a
     * destroyed activity alive.
     */
    private static class VlcEventHandler extends Handler {
        public WeakReference<FrsipChatWindowActivity> activityRef;

        public VlcEventHandler(FrsipChatWindowActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // The activity is read once per message and used directly in every branch.
            FrsipChatWindowActivity activity = activityRef.get();
            // video size is known
            if (msg.what == -1) {
                // what -1 carries the video size in arg1 and arg2: the spinner stops, the surface
                // and buttons show, and the surface is laid out to that size.
                activity.setRefreshing(false);
                activity.vlcSurfaceView.setVisibility(View.VISIBLE);
                activity.layoutVideoSurface(msg.arg1, msg.arg2);
                activity.buttonLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Other messages carry an event code in the "event" extra of their data bundle.
            int event = msg.getData().getInt("event");
            // Event 260 shows the surface; 261, 262 and 265 stop the share view; any other code is
            // ignored.
            if (event != 265) {
                switch (event) {
                    case 260:
                        activity.vlcSurfaceView.setVisibility(View.VISIBLE);
                        return;
                    case 261:
                        activity.stopScreenSharingView();
                        break;
                    case 262:
                        break;
                    default:
                        return;
                }
                activity.stopScreenSharingView();
            } else {
                activity.stopScreenSharingView();
            }
        }
    }

    /**
     * Receives the loaded history; sendMessagesFetchHistory passes it to the chat or group history
     * callback.
     */
    public interface OnMessagesLoadedListener {
        void onMessagesLoaded(List<ChatMessage> messageList,
                              boolean isMoreMessages);
    }
}
