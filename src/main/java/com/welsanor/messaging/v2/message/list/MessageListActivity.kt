/*
 * Drives the chat screen for one conversation, one-to-one or group, SMS or IM. It binds views,
 * hands user actions to MessageListViewModel, and renders that model's LiveData streams into a
 * RecyclerView through MessageListAdapter. onCreate must run its init steps in order:
 * initViewModel's observers use mAdapter, textInput and the other lateinit views, so those must be
 * bound first. Local broadcasts and the EventBus registration set up in onCreate, and released in
 * onDestroy, feed attachment progress, room leaves, reconnection and presence into the list and
 * header. Shared fields such as replyMessageId, isScrolling and isFirstLoad link the send bar,
 * reply preview, saved drafts and the auto-scroll rules.
 */
package com.welsanor.messaging.v2.message.list

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity
import com.welsanor.imagechooser.camera.CameraActivity
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.GroupStatusActivity
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.group.info.GroupInfoActivity
import com.welsanor.messaging.v2.models.DraftLiveData
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoActivity
import com.welsanor.messaging.v2.view.GroupImagePresenceView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconGridFragment
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.AudioRecorder
import unnamed.ChatSettings
import unnamed.KeyboardHelper
import unnamed.EventObserver
import unnamed.FilePickerIntents
import unnamed.FileUtils
import unnamed.LocationExtension
import unnamed.MessageListAdapter
import unnamed.MessageEvent
import unnamed.MessageHistory
import unnamed.MessageActionListener
import com.welsanor.messaging.databinding.MessageListBinding
import unnamed.MessageOptionsListener
import unnamed.MessageOptionsPopup
import unnamed.NotifyItemObject
import unnamed.MessageTypeLabel
import unnamed.PermissionRequester
import unnamed.PermissionsFragment
import unnamed.PresenceStatus
import unnamed.ReplyChipListener
import unnamed.ReplyChipsView
import unnamed.ReplyPreview
import unnamed.ReplyPreviewListener
import unnamed.SafeRunner
import unnamed.UpdateEvent
import unnamed.Utils
import unnamed.AppUtils
import unnamed.ViewModelFactoryHelper
import unnamed.adjustForTablet
import unnamed.applyTextColor
import unnamed.formatPhoneNumber
import unnamed.hide
import unnamed.show

/**
 * Implements the callback interfaces of the emoji panel, audio recorder, send bar, message rows,
 * options popup and reply preview. Each of those helpers is handed this activity as its listener,
 * so their events arrive in the override methods below.
 */
class MessageListActivity : IMBaseActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener, AudioRecorder.Listener, View.OnClickListener,
    MessageActionListener, MessageOptionsListener, ReplyPreviewListener {

    /**
     * Created lazily on first access through a factory given the application and the launching
     * intent's extras. The first real use is in initViewModel during onCreate, when the intent is
     * available.
     */
    val mViewModel: MessageListViewModel by viewModels {
        ViewModelFactoryHelper.create(
            this.application,
            intent.extras
        )
    }

    private lateinit var binding: MessageListBinding

    /**
     * Kept from onCreateOptionsMenu so setMenuCallVisible can toggle the call item later. It stays
     * null until the menu exists, and toggling before then does nothing.
     */
    private var menu: Menu? = null
    /**
     * Refreshed only in onScrolled. When scrolling stops and this is 0, the oldest loaded message
     * is fully on screen and the idle handler may request older history.
     */
    private var firstCompletelyVisibleItem = 0
    /**
     * Compared in onScrolled with the view model's bottom position to decide whether the
     * scroll-to-bottom button shows.
     */
    private var lastVisibleItem = 0
    private lateinit var emojiconsLayout: View
    private lateinit var sendLayout: View
    private lateinit var textInput: EditText
    private lateinit var flSend: FrameLayout
    private lateinit var mTvCharCount: TextView
    private lateinit var mFabScrollToBottom: FloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: MessageListAdapter
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var rlReplyRoot: RelativeLayout
    private lateinit var mTopMessageTime: TextView
    private lateinit var mCautionLayout: LinearLayout
    private lateinit var rlGroupPresence: RelativeLayout
    private lateinit var mTvNumberType: TextView
    private lateinit var groupImagePresenceView: GroupImagePresenceView
    private lateinit var groupState: ImageView
    private lateinit var groupCount: TextView
    /**
     * Paths taken from the "filesToBeShared" extra. They are held only while handleForwardOrShare
     * sends them, then reset to null.
     */
    private var attachmentPath: ArrayList<String>? = null
    /**
     * Message id from the forward extra. handleForwardOrShare consumes it and sets it back to
     * null, so a later onResume does not forward the message again.
     */
    private var forwardMsgId: String? = null
    /**
     * True while the last visible row is not the bottom position. While it is set, new inserts and
     * a shrinking layout do not jump to the newest message, so a user reading older messages keeps
     * their place.
     */
    private var isScrolling = false
    private var showChipsEnabled = true
    /**
     * Set as soon as any group participant has a non-empty server name. From then on canMakeCall
     * returns false and the call item is hidden.
     */
    private var hasFiles = false
    /**
     * Taken from the "launched_from_search" extra. onMessagesLoaded clears it the first time it
     * runs, so the search jump starts only once per launch.
     */
    private var hasMessage = false
    /**
     * Id of the message being replied to, or an empty string for no reply. It is passed with every
     * send and also persisted as the room's reply draft.
     */
    private var replyMessageId = ""
    /**
     * Id still waiting to be scrolled to after loadFromDate reloads the list around it. An empty
     * string means no scroll is pending.
     */
    private var searchedMessageId = ""
    /**
     * Ensures the layout-change listener is attached only once, even though onMessagesLoaded runs
     * after every messages emission.
     */
    private var layoutListenerAdded = false
    private var lastTypedText: String? = null

    // Typing "@" in a group opens the member list for mentions
    private val isMentionEnabled = true
    private lateinit var mSwipeRefreshLayoutMessages: SwipeRefreshLayout
    /**
     * Made visible when a mention starts or the filtered member search returns results, and hidden
     * when the text stops starting with "@" or the search comes back empty.
     */
    lateinit var groupMemberListFragmentContainer: FragmentContainerView
    private lateinit var mChipParentView: HorizontalScrollView
    private lateinit var mReplyChipGroupView: ReplyChipsView
    /**
     * Headless fragment that runs permission requests. initPermissionsValidator looks it up by
     * tag, so a recreated activity reuses the fragment already added instead of adding a second
     * one.
     */
    private lateinit var mPermissionsValidator: PermissionsFragment
    /**
     * Last presence shown for a one-to-one chat. updatePresence returns early when a new value
     * equals this one, which avoids redrawing the presence view.
     */
    private var presenceState: PresenceStatus? = null
    lateinit var toolbar: Toolbar

    /**
     * Lets the first insert at position 0 scroll to the bottom once. parseIntentExtras sets it
     * back to true at each launch.
     */
    private var isFirstLoad = true
    /**
     * Holds the ReplyPreview most recently created by onReplyMessage.
     */
    private var messageActionMenu: ReplyPreview? = null
    private lateinit var keyBoardView: KeyboardHelper
    private lateinit var audioRecordHelper: AudioRecorder

    // Set when a saved draft is restored into the input
    var isKeyboardShown = false
    /**
     * Handler() without a Looper argument binds to the looper of the thread that creates it. For a
     * field initializer on an activity, that is the main thread.
     */
    val handler = Handler()

    /**
     * Handles "attachmentUpdate" broadcasts by redrawing the row of the message id carried in the
     * extra. A missing id is turned into an empty string before the lookup.
     */
    private val attachmentUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")
            Logger2.error("Progress = %s", Messaging.getInstance().attachmentMsgIdsInProgress[messageId])
            updateProgress(messageId ?: "")
        }
    }

    /**
     * Closes the screen only when a leave-room broadcast names this room and reports success. A
     * leave of another room, or a failed leave, is ignored.
     */
    private val leaveRoomReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id") == mViewModel.getRoomId()
                && intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false)
            ) {
                finish()
            }
        }
    }

    /**
     * When an attachment download finishes, records the file against its message if both ids are
     * present. The whole list is then rebound in either case.
     */
    private val updateShownItemsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger2.debug("updateShownItemsReceiver")
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")
            val fileId = intent.getStringExtra("com.welsanor.hkbu.file.id")
            if (messageId != null && fileId != null) {
                mViewModel.updateAttachment(messageId, fileId)
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * On reconnection, syncs messages again and reloads the peer's last activity. The
     * last-activity reload applies to one-to-one chats only; see displayLastActivity.
     */
    private val xmppConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mViewModel.syncMessages()
            displayLastActivity()
        }
    }

    /**
     * Filters presence broadcasts to this conversation by matching both the peer id and the server
     * name. Updates for other users or servers are dropped.
     */
    private val presenceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("other_id") == mViewModel.getRoomId()
                && intent.getStringExtra("serverName") == mViewModel.getServerName()
            ) {
                displayLastActivity()
            }
        }
    }

    /**
     * Passed to playAudio as the callback for play-state changes. It sends a partial-update
     * payload to that single row instead of rebinding it, so the rest of the list is not redrawn.
     */
    private val showAudioWave: (Int, Boolean) -> Unit = { position, isPlaying ->
        mAdapter.notifyItemChanged(position, NotifyItemObject(2, if (!isPlaying) 1 else 0))
    }

    /**
     * Drives history paging, the floating date header and the scroll-to-bottom button.
     * loadMoreMessages detaches this listener while a page is loading, so an idle state at the top
     * cannot request a second page in the meantime.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            Logger2.debug("onScrollStateChanged: $newState")
            Logger2.debug("onScrollStateChanged: mFirstCompletelyVisibleItem $firstCompletelyVisibleItem")
            super.onScrollStateChanged(recyclerView, newState)
            // Once scrolling stops with item 0 fully
            // visible, older history is requested if MessageHistory allows it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && firstCompletelyVisibleItem == 0) {
                if (MessageHistory.canLoadMore(
                        this@MessageListActivity,
                        Profile.getUserAddress(this@MessageListActivity),
                        mViewModel.getRoomId()
                    )
                ) {
                    loadMoreMessages()
                }
            }
            // The date and SMS/IM labels show only while the list moves, and hide as soon as it
            // settles.
            setTimeVisible(newState != RecyclerView.SCROLL_STATE_IDLE)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            Logger2.debug("onScrolled: dx: $dx, dy: $dy")
            super.onScrolled(recyclerView, dx, dy)
            // A zero delta, as layout passes can report, leaves the stored positions and the
            // button unchanged.
            if (dx != 0 || dy != 0) {
                // Any exception from the position lookups or the header update is logged and
                // dropped. The previous positions then stay in place and scrolling continues.
                try {
                    firstCompletelyVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition()
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition()
                    updateDateHeader()
                    // Any last visible row other than the bottom position counts as scrolled away.
                    // For example, with a bottom position of 49 and row 47 last on screen, the
                    // button shows and auto-scroll pauses.
                    if (lastVisibleItem != mViewModel.getBottomPosition()) {
                        Logger2.debug("Show Scroll to Bottom FAB")
                        mFabScrollToBottom.visibility = View.VISIBLE
                        isScrolling = true
                    } else {
                        Logger2.debug("Hide Scroll to Bottom FAB")
                        mFabScrollToBottom.visibility = View.INVISIBLE
                        isScrolling = false
                    }
                } catch (e: Exception) {
                    Logger2.error("Experienced crash in onScrolled. Ignoring " + e.message)
                }
            }
        }
    }

    /**
     * Returns the FileProvider authority that the image, attachment, camera and share helpers use
     * to build content URIs.
     */
    fun getFileProviderPackage(): String {
        return DeviceFeatures.getFileProviderAuthority()
    }

    fun getGroupInfoClass(): Class<out GroupInfoActivity> {
        return GroupInfoActivity::class.java
    }

    fun getOneToOneClass(): Class<out OneToOneInfoActivity> {
        return OneToOneInfoActivity::class.java
    }

    /**
     * Looks up the row by message id and redraws it with a progress payload, but only when the
     * shared progress map holds an entry for that id. Ids with no progress entry are skipped.
     */
    fun updateProgress(id: String) {
        val position = mViewModel.getPositionOf(id)
        Logger2.error("position: $position")
        val progress = Messaging.getInstance().attachmentMsgIdsInProgress[id] as Int?
        if (progress != null) {
            mAdapter.notifyItemChanged(position, NotifyItemObject(1, progress))
        }
    }

    /**
     * The SMS caution banner needs both SMS support on the device and an SMS conversation. If
     * either one is false, the banner is hidden.
     */
    fun updateCaution() {
        if (DeviceFeatures.isSmsEnabled(baseContext)) {
            if (mViewModel.isSms()) {
                mCautionLayout.visibility = View.VISIBLE
            } else {
                mCautionLayout.visibility = View.GONE
            }
        } else {
            mCautionLayout.visibility = View.GONE
        }
    }

    fun getShareClass(): Class<out FrsipShareToActivity> {
        return FrsipShareToActivity::class.java
    }

    /**
     * Hides the attachment button and the text box while recording. onRecordingStopped shows them
     * again and returns focus to the input.
     */
    override fun onRecordingStarted() {
        binding.sendBar.ivAttachment.hide()
        textInput.hide()
    }

    override fun onReplyPreviewClicked(replyId: String) {
        scrollToMessage(replyId)
    }

    override fun onRecordingStopped() {
        binding.sendBar.ivAttachment.show()
        textInput.show()
        textInput.requestFocus()
    }

    override fun getThemeColor(): Int = R.color.colorPrimary

    fun getToolbarColor(): Int = R.color.colorPrimary

    override fun onVideoClicked(position: Int) {
        mViewModel.playVideo(this, position)
    }

    override fun onDocumentClicked(position: Int) {
        onAttachmentClicked(position)
    }

    /**
     * Below Android 10 the save first waits on a permission request, and a denial drops it without
     * any message. From Android 10 on, the save runs directly.
     */
    override fun onSaveAttachment(details: MessageDetails) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mPermissionsValidator.requestPermission(
                7,
                object : PermissionRequester.Callback {
                    override fun onPermissionDenied() {
                    }

                    override fun onPermissionGranted() {
                        saveAttachment(details)
                    }
                })
        } else {
            saveAttachment(details)
        }
    }

    /**
     * Messages without an attachment are ignored, and getFile is told whether the message is
     * incoming. The media scan and the toast follow only when saveToGallery reports success. An
     * IOException is only printed, so the user gets no feedback.
     */
    private fun saveAttachment(details: MessageDetails) {
        val attachment = details.attachment ?: return
        val file = attachment.getFile(details.message.isIncoming)
        try {
            if (FileUtils.saveToGallery(
                    this,
                    file,
                    attachment.fileType,
                    file.name,
                    attachment.isImage,
                    attachment.isVideo
                )
            ) {
                FileUtils.scanFile(this, file)
                Toast.makeText(this, "File saved.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun onImageClicked(position: Int) {
        mViewModel.openImage(
            this,
            position,
            getFileProviderPackage(),
            getThemeColor(),
            getStatusBarColorRes()
        )
    }

    override fun onLocationClicked(position: Int) {
        mViewModel.openLocation(position, this)
    }

    override fun onRemoveMessage(id: String) {
        mViewModel.removeMessage(id)
    }

    override fun onForward(msgId: String) {
        mViewModel.forwardMessage(this, msgId, getShareClass())
    }

    /**
     * When selection is enabled in chat settings, the item is marked and each row the view model
     * reports through the callback is redrawn. The options popup opens in both cases. A stale
     * position that throws IndexOutOfBoundsException is logged and ignored.
     */
    override fun onItemLongClick(
        view: View,
        position: Int
    ) {
        try {
            if (ChatSettings.isSelectionEnabled(this)) {
                mViewModel.selectMessage(position) {
                    mAdapter.notifyItemChanged(it, NotifyItemObject(3, null))
                }
            }
            this@MessageListActivity.showMessageOptions(view, mViewModel.getMessageAt(position))
        } catch (ex: IndexOutOfBoundsException) {
            Logger2.error("position: $position")
            ex.printStackTrace()
        }
    }

    override fun onPermissionRequired(requestCode: Int) {
        mPermissionsValidator.requestPermission(requestCode, null)
    }

    /**
     * Opens the delivery status screen only for groups that have a non-empty room id. Any other
     * case does nothing.
     */
    override fun onShowGroupStatus(bean: MessageDetails) {
        if (mViewModel.isGroup()) {
            if (!mViewModel.getRoomId().isNullOrEmpty()) {
                GroupStatusActivity.companion.launch(
                    this, GroupStatusActivity::class.java, mViewModel.getServerName(),
                    mViewModel.getRoomId(), bean.message.messageId
                )
            }
        }

    }

    /**
     * A null argument, as restoreDraft passes when no reply is saved, leaves the current reply
     * state untouched. Otherwise the id is stored, a new preview is shown with this activity as
     * its listener, and the id is saved as the reply draft so it is restored on the next resume.
     */
    override fun onReplyMessage(details: MessageDetails?) {
        details?.let {
            replyMessageId = details.message.messageId
            rlReplyRoot.visibility = View.VISIBLE

            val preview =
                    ReplyPreview(
                        this,
                        it,
                        mViewModel.isGroup(),
                        mViewModel.getRoomId()
                    )

            preview.show()
            preview.setListener(this)
            messageActionMenu = preview
            saveReplyDraft(replyMessageId)
        }

    }

    /**
     * Sends the recorded file, as a reply when one is pending, then clears the reply state.
     */
    override fun onAudioRecorded(path: String?) {
        mViewModel.sendFile(path, false, replyMessageId)
        clearReply()
    }

    override fun onReplyPreviewClosed() {
        clearReply()
    }

    /**
     * Dispatches the two send-bar buttons registered in initViews. Clicks from any other view fall
     * through without effect.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flSend -> {
                sendMessageFromInput()
            }
            R.id.flAttachment -> {
                getAttachmentOptions()
            }
        }
    }

    /**
     * Returns null here, so the edit-replies chip only clears its check.
     */
    fun getEditReplyClass(): Class<out FrsipEditReplyMessageActivity>? = null

    /**
     * A colour of 0 stands for no resource, so both colours fall back to a dark action bar colour
     * before they go to the camera screen. The launch uses request code 5, whose result
     * onActivityResult passes to sendMediaResult.
     */
    fun openCamera() {
        val themeColor = if (getThemeColor() == 0) {
            R.color.action_bar_holo_dark_theme
        } else {
            getThemeColor()
        }
        val statusBarColor = if (getStatusBarColorRes() == 0) {
            R.color.action_bar_holo_dark_theme
        } else {
            getStatusBarColorRes()
        }

        val intent = Intent(this@MessageListActivity, CameraActivity::class.java)
        intent.putExtra("receiver", mViewModel.getRoomName())
        intent.putExtra("theme.color", themeColor)
        intent.putExtra("status.bar.color", statusBarColor)
        intent.putExtra(
            "com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
            getFileProviderPackage()
        )
        startPermissionedActivity(intent, 5)
    }

    /**
     * Launched with request code 1234. onActivityResult resolves the picked URI to a path and
     * sends it as a file.
     */
    private fun openFilePicker() {
        val intentToSelectFile = FilePickerIntents.create()
        val chooserIntent = Intent.createChooser(intentToSelectFile, "Select a file")
        this.startPermissionedActivity(chooserIntent, 1234)
    }

    /**
     * Unlike openCamera, the colours are passed without the zero fallback. Request code 4 routes
     * the result to sendMediaResult.
     */
    private fun openPhotoPicker() {
        val receiver = mViewModel.getRoomName()
        val themeColor = getThemeColor()
        val statusBarColor = getStatusBarColorRes()
        val intent = Intent(this@MessageListActivity, NativePhotoPickerActivity::class.java)
        intent.putExtra("receiver", receiver)
        intent.putExtra("theme.color", themeColor)
        intent.putExtra("status.bar.color", statusBarColor)
        intent.putExtra(
            "com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
            getFileProviderPackage()
        )
        startPermissionedActivity(intent, 4)
        Logger2.error("PhotoPicker clicked")

    }

    /**
     * Asks for low-quality capture (EXTRA_VIDEO_QUALITY 0) and starts only when some app can
     * handle the intent; otherwise it just logs. The result comes back under request code 2 and is
     * sent as a file.
     */
    fun openVideoCapture() {
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        if (videoIntent.resolveActivity(packageManager) != null) {
            this@MessageListActivity.startPermissionedActivity(
                videoIntent,
                2
            )
        } else {
            Logger2.debug("Not resolved MediaStore.ACTION_VIDEO_CAPTURE")
        }
    }

    private fun setTimeVisible(visible: Boolean) {
        if (visible) {
            mTopMessageTime.show()
            mTvNumberType.show()
        } else {
            mTopMessageTime.hide()
            mTvNumberType.hide()
        }
    }

    override fun onAttachmentClicked(position: Int) {
        mViewModel.openAttachment(this, position, getFileProviderPackage())
    }

    override fun onResend(bean: MessageDetails) {
        mViewModel.retryMessage(bean)
    }

    /**
     * Retries through onResend when findMessageDetails returns details for the id. A null result
     * skips the retry.
     */
    override fun onRetryMessage(id: String) {
        mViewModel.findMessageDetails(id)?.let { onResend(it) }
    }

    fun setSendLayoutVisible(visible: Boolean) {
        sendLayout.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    private fun getTextInputValue(): String {
        return textInput.text.toString()
    }

    /**
     * In groups, only active members may send. One-to-one chats always allow sending.
     */
    fun isSendEnabled(): Boolean {
        return if (mViewModel.isGroup()) {
            mViewModel.isActiveMember()
        } else {
            true
        }
    }

    /**
     * Copies the text to the system clipboard as plain text with a null label.
     */
    override fun onCopy(content: String) {
        val systemClipBoard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        systemClipBoard.setPrimaryClip(ClipData.newPlainText(null, content))
    }

    /**
     * Resets the per-launch scroll flags and keeps any forward id for onResume. When a serialized
     * conversation is present, it sets the heading early so the title shows before the view model
     * loads: the group name for groups, the formatted user name otherwise.
     */
    private fun parseIntentExtras() {
        isFirstLoad = true
        isScrolling = false
        forwardMsgId =
                intent.getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID")
        val extras = intent.extras
        if (intent.hasExtra("conversation_detail")) {
            val conversationDetail =
                extras?.getSerializable("conversation_detail") as ConversationDetails

            val heading = findViewById<TextView>(R.id.windowHeading)
            heading.text = if (conversationDetail.conversation?.isGroup == true) {
                conversationDetail.group?.name
            } else {
                Utils.formatName(conversationDetail.user?.getName(this@MessageListActivity))
            }

        }

        // A launch from search makes onMessagesLoaded jump to the searched message once.
        hasMessage = intent.getBooleanExtra("launched_from_search", false)

    }

    /**
     * For SMS chats, copyOfRange(1, size - 2) drops index 0 and the last two entries. With five
     * options, only indices 1 and 2 remain. AttachmentOptionsListener adds 1 back to the tapped
     * index so each entry still maps to its action in the full list.
     */
    private fun getAttachmentOptions() {
        val cases = resources.getStringArray(R.array.attachment_options)
        // SMS conversations drop the first and the last two options
        val options = if (mViewModel.isSms()) {
            cases.copyOfRange(1, cases.size - 2)
        } else {
            cases
        }
        AppUtils.createAlertDialogBuilder(this)
            .setItems(options, AttachmentOptionsListener())
            .create().show()
    }

    /**
     * Requires loaded conversation details; without them it logs and returns. Groups open the
     * group info screen with id, name (empty when missing), server and details. Other chats open
     * the one-to-one info screen. Both use request 101, and a result code of 1234 from there
     * finishes this screen.
     */
    fun openGroupInfo() {
        if (mViewModel.getCurrentConversationDetails() == null) {
            Logger2.error("ConversationDetails is null")
            return
        }
        if (mViewModel.isGroup()) {
            val intent: Intent
            intent = Intent(this, getGroupInfoClass())
            intent.putExtra("group_id", mViewModel.getRoomId())
            intent.putExtra(
                "group_name",
                if (mViewModel.getRoomName()
                        .isNullOrEmpty()
                ) "" else mViewModel.getRoomName()
            )
            intent.putExtra("server_name", mViewModel.getServerName())
            intent.putExtra("conversation_detail", mViewModel.getCurrentConversationDetails())
            startActivityForResult(intent, 101)
        } else {
            val intent = Intent(this, getOneToOneClass())
            intent.putExtra("conversation_detail", mViewModel.getCurrentConversationDetails())
            startActivityForResult(intent, 101)
        }
    }

    /**
     * Clears the reply in memory, on screen and in the saved draft, so the next resume does not
     * restore it.
     */
    private fun clearReply() {
        replyMessageId = ""
        rlReplyRoot.visibility = View.GONE
        saveReplyDraft("")
    }

    override fun onShare(bean: MessageDetails) {
        mViewModel.shareMessage(this, bean, getFileProviderPackage())
    }

    fun isTablet(): Boolean {
        return DeviceFeatures.isTablet()
    }

    override fun onAudioClicked(position: Int) {
        mViewModel.playAudio(position, showAudioWave)
    }

    /**
     * Does nothing when reply chips are disabled. mChipParentView is only assigned in initChips
     * under that same check, so touching it otherwise would fail.
     */
    private fun setChipsVisible(visible: Boolean) {
        if (DeviceFeatures.isReplyChipsEnabled(this))
            mChipParentView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Saves the text as the room's draft on every change. It then posts the room id to
     * DraftLiveData, so anything observing drafts learns which room changed.
     */
    private fun updateTyping(currentText: String) {
        lastTypedText = currentText
        val roomId = mViewModel.getRoomId()
        Messaging.saveDraft(
            this@MessageListActivity,
            roomId,
            mViewModel.getServerName(), currentText
        )
        val draftLiveData = DraftLiveData.getInstance()
        draftLiveData.postValue(roomId)
    }

    private fun saveReplyDraft(replyId: String) {
        Messaging.saveReplyDraft(this, mViewModel.getRoomId(), mViewModel.getServerName(), replyId)
    }

    /**
     * Shows the refresh spinner, detaches the scroll listener and asks for an older page. The
     * listener is reattached only if the callback reports more can be fetched. Once history is
     * exhausted, reaching the top no longer triggers loads. The spinner is cleared in both cases.
     */
    fun loadMoreMessages() {
        setLoadingIndicator(true)
        Logger2.debug("loadMoreMessages")
        recyclerView.removeOnScrollListener(scrollListener)
        mViewModel.loadMore(object : MessageListViewModel.FetchCallback {
            override fun onResult(isFetchable: Boolean) {
                Logger2.debug("isFetchable: $isFetchable")
                if (isFetchable)
                    recyclerView.addOnScrollListener(scrollListener)
                else
                    recyclerView.removeOnScrollListener(scrollListener)
                setLoadingIndicator(false)
            }
        })
    }

    /**
     * Uses the first fully visible row, clamped to 0 when none is fully visible (position -1), to
     * fill the floating time and the SMS/IM label. A missing message sets both texts to null.
     */
    fun updateDateHeader() {
        val position = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        Logger2.debug("position: $position")
        val getPosition = if (position <= -1) 0 else position
        val messageDetails = mViewModel.getMessageAt(getPosition)
        mTopMessageTime.text = messageDetails?.message?.dateTime?.let { AppUtils.formatTimeShort(it.time) }
        mTvNumberType.text = messageDetails?.message?.let { MessageTypeLabel.of(it.isSms) }
    }

    /**
     * Blank input, including text that is only spaces, is not sent. Other text goes through the
     * same path as a tapped reply chip.
     */
    private fun sendMessageFromInput() {
        val text = getTextInputValue()
        if (text.isBlank())
            return
        sendReplyChip(text)
    }

    private fun setupTextWatcher() {
        textInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(theText: Editable?) {
            }

            override fun beforeTextChanged(theText: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every edit. It switches between the send and record buttons, updates the SMS
            // counter and the draft, and drives the mention list.
            override fun onTextChanged(
                theText: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (theText != null && theText.isNotEmpty()) {
                    flSend.show()
                    binding.sendBar.flRecordAudio.hide()
                    if (mViewModel.isSms()) {
                        updateCharCount(theText.length)
                    }
                    updateTyping(theText.toString())
                    if (mViewModel.isGroup() && isMentionEnabled) {
                        // A single "@" added as the newest character opens the member list with an
                        // empty filter, unless a restored draft is being applied. If the text no
                        // longer starts with "@", an open list closes. While it does start with
                        // "@", everything after it is the filter; for example, "@an" filters by
                        // "an".
                        if (before == 0 && count == 1 && theText[theText.lastIndex] == '@' && !isKeyboardShown) {
                            groupMemberListFragmentContainer.visibility = View.VISIBLE
                            mViewModel.filterMentions("")
                        } else if (theText[0] != '@' && groupMemberListFragmentContainer.visibility == View.VISIBLE) {
                            groupMemberListFragmentContainer.visibility = View.GONE
                        } else if (theText[0] == '@') {
                            mViewModel.filterMentions(if (theText.length > 1) theText.subSequence(1, theText.lastIndex + 1).toString() else "")
                        }
                    }
                    // The restored-draft flag covers only one text change and is cleared here.
                    if (isKeyboardShown) {
                        isKeyboardShown = !isKeyboardShown
                    }
                } else {
                    // Empty text hides the send button and counter, shows the record button (never
                    // for SMS), saves an empty draft and closes the mention list.
                    flSend.hide()
                    mTvCharCount.hide()
                    if (!mViewModel.isSms())
                        binding.sendBar.flRecordAudio.show()
                    updateTyping("")
                    groupMemberListFragmentContainer.visibility = View.GONE
                }
            }
        })
    }

    /**
     * True only when group calls are enabled or the chat is one-to-one, the server name is empty,
     * no participant has a server name, and sending is allowed.
     */
    fun canMakeCall(): Boolean {
        return (Utils.isGroupCallEnabled(this)
                || !mViewModel.isGroup()) && !mViewModel.getServerName()
            .isNotEmpty() && !hasFiles && isSendEnabled()
    }

    /**
     * The call item shows only when both the argument and the group-call setting allow it. Before
     * the menu exists, this does nothing.
     */
    fun setMenuCallVisible(visible: Boolean) {
        menu?.findItem(R.id.actionCall)?.isVisible = visible && Utils.isGroupCallEnabled(this)
    }

    /**
     * A null group id changes nothing. An empty map, or zero online members, hides the presence
     * area. Otherwise the images of online members are shown with a group state icon. Images
     * beyond the view's circle count appear as "+N"; for example, 7 images with 4 circles shows
     * "+3".
     */
    fun updatePresenceGroup(
        grpId: Long?,
        presenceMap: HashMap<String, JSONObject>?
    ) {
        if (grpId == null) return

        rlGroupPresence.visibility = View.VISIBLE
        groupImagePresenceView.visibility = View.VISIBLE
        Logger2.error("presence Map updated : ")

        if (presenceMap.isNullOrEmpty()) {
            groupImagePresenceView.visibility = View.GONE
            rlGroupPresence.visibility = View.GONE
            return
        }

        val grpImagescount = mViewModel.getOnlinePresenceCount(grpId, presenceMap)

        if (grpImagescount == 0) {
            rlGroupPresence.visibility = View.GONE
            groupImagePresenceView.visibility = View.GONE
            groupState.visibility = View.GONE
            groupCount.visibility = View.GONE
            return
        }

        val grpImages = mViewModel.getPresenceImages(
            grpId,
            presenceMap, grpImagescount
        )
        Logger2.error("grp images : $grpImages")
        groupImagePresenceView.setImages(grpImages)
        groupImagePresenceView.setSize(200F)
        groupImagePresenceView.visibility = View.VISIBLE
        groupState.visibility = View.VISIBLE
        groupState.setImageResource(mViewModel.getGroupStateIcon(grpId, presenceMap))

        val rem = grpImages.size - groupImagePresenceView.getCircleCount()

        if (rem > 0) {
            groupCount.visibility = View.VISIBLE
            groupCount.text = "+$rem"
        } else
            groupCount.visibility = View.GONE

    }

    /**
     * Empty ids and ids not in the list (position -1) are ignored. The scroll is immediate rather
     * than posted.
     */
    override fun scrollToMessage(replyId: String) {
        if (replyId.isEmpty())
            return
        val itemPosition = mViewModel.getPositionOf(replyId)
        if (itemPosition != -1) {
            Logger2.debug("scrollToPosition: $itemPosition")
            recyclerView.scrollToPosition(itemPosition)
        }
    }

    /**
     * Needs the user id to be in the map. Missing fields default to state 1 and an empty status. A
     * value equal to the one already shown returns early, so repeated identical presence updates
     * do not redraw.
     */
    fun updatePresence(userId: String?, presenceMap: HashMap<String, JSONObject>?) {
        if (userId == null || presenceMap == null || !presenceMap.containsKey(userId)) return
        val state = presenceMap[userId]?.optInt("state", 1)!!
        val status = presenceMap[userId]?.optString("status", "")!!

        val newPresence = PresenceStatus(state, status)

        presenceState?.let {
            if (newPresence == it) {
                return
            }
            Logger2.debug("updating Presence : %s", newPresence)
        }

        presenceState = newPresence
        val presenceView: PresenceView = findViewById(R.id.user_presence)
        presenceView.visibility = View.VISIBLE
        presenceState?.let {
            presenceView.setStatus(it.state, it.status, true, false)
        }
    }

    /**
     * Sticky subscription: EventBus hands over the last posted MessageEvent when this activity
     * registers, on the main thread. Here it is only logged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        Logger2.debug("onMessageEvent: $event")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
    }

    /**
     * Launched on the Main dispatcher through lifecycleScope, so the spinner can be set from the
     * fetch callback whatever thread that runs on. The launch is cancelled when the lifecycle is
     * destroyed.
     */
    private fun setLoadingIndicator(isActive: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            mSwipeRefreshLayoutMessages.isRefreshing = isActive
            Logger2.error("isRefreshing: " + mSwipeRefreshLayoutMessages.isRefreshing)
        }
    }

    /**
     * Last activity applies to one-to-one chats only. The load runs on the IO dispatcher, and its
     * text reaches the header through the getLastActivity observer.
     */
    private fun displayLastActivity() {
        if (!mViewModel.isGroup()) {
            lifecycleScope.launch(Dispatchers.IO) {
                mViewModel.loadLastActivity()
            }
        }
    }

    inner class AttachmentOptionsListener : DialogInterface.OnClickListener {

        /**
         * Adds 1 for SMS because getAttachmentOptions removed the first entry. This maps "which"
         * back to the full order: 0 file, 1 photo, 2 camera, 3 video, 4 location.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val toAdd = if (mViewModel.isSms()) 1 else 0
            when (which + toAdd) {
                0 -> {
                    openFilePicker()
                }
                1 -> {
                    openPhotoPicker()
                }
                2 -> {
                    openCamera()
                }
                3 -> {
                    openVideoCapture()
                }
                4 -> {
                    mViewModel.openLocationPicker(this@MessageListActivity, null, null, false)
                }
            }
        }
    }

    /**
     * Below 1500 characters the counter is hidden. From 1500 to 1599 it reads, for example,
     * "1520/1600", with the count grey and "/1600" black. At exactly 1600, the LengthFilter limit
     * set for SMS, the text colour turns red.
     */
    private fun updateCharCount(length: Int) {
        if (length < 1500)
            mTvCharCount.hide()
        else {
            val counter = length.toString() + "/" + "1600"
            if (length < 1600) {
                val wordToSpan: Spannable = SpannableString(counter)
                val foregroundColorSpan1: Any =
                    ForegroundColorSpan(Color.GRAY)
                wordToSpan.setSpan(
                    foregroundColorSpan1,
                    0,
                    length.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val foregroundColorSpan2: Any =
                    ForegroundColorSpan(Color.BLACK)
                wordToSpan.setSpan(
                    foregroundColorSpan2,
                    length.toString().length,
                    counter.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                mTvCharCount.text = wordToSpan
            } else if (length == 1600) {
                mTvCharCount.applyTextColor(ContextCompat.getColor(application, R.color.red))
                mTvCharCount.text = counter
            }
            mTvCharCount.show()
        }
    }

    /**
     * Skips null details and finishing activities, since a popup cannot be attached to a window
     * that is going away.
     */
    private fun showMessageOptions(view: View, messageDetails: MessageDetails?) {
        if (messageDetails == null)
            return
        if (isFinishing)
            return
        val messageMenu = MessageOptionsPopup(
            this@MessageListActivity, view, messageDetails, mViewModel.isGroup(),
            mViewModel.isActiveMember(), this@MessageListActivity
        )
        messageMenu.show()
    }

    /**
     * Returns early when reply chips are disabled, leaving mChipParentView and mReplyChipGroupView
     * unassigned. setChipsVisible and hideReplyChips repeat the same check before using them. A
     * chosen chip is sent like typed text, and the check is cleared so the same chip can be picked
     * again.
     */
    private fun initChips() {
        if (!DeviceFeatures.isReplyChipsEnabled(this@MessageListActivity))
            return

        val chipGroup = findViewById<ChipGroup>(R.id.chip_group)
        mChipParentView = findViewById(R.id.hs_default_reply_layout)
        this@MessageListActivity.setChipsVisible(true)
        mReplyChipGroupView = ReplyChipsView(
            this@MessageListActivity,
            chipGroup, object : ReplyChipListener {
                override fun onReplySelected(value: String) {
                    this@MessageListActivity.sendReplyChip(value)
                    chipGroup.clearCheck()
                }

                override fun onEditReplies() {
                    if (this@MessageListActivity.getEditReplyClass() != null) {
                        this@MessageListActivity.startActivity(
                            Intent(
                                this@MessageListActivity,
                                this@MessageListActivity.getEditReplyClass()
                            )
                        )
                    }
                    chipGroup.clearCheck()
                }
            })
    }

    private fun hideReplyChips() {
        if (DeviceFeatures.isReplyChipsEnabled(this)) {
            mReplyChipGroupView.reset()
        }
    }

    /**
     * Sends with the pending reply id and the current user's uid. It then empties the input, which
     * through the text watcher saves an empty draft, and clears the reply.
     */
    private fun sendReplyChip(msg: String) {
        mViewModel.sendTextMessage(
            msg, replyMessageId,
            Messaging.getCurrentUser(this@MessageListActivity).uid
        )
        textInput.setText(null)
        clearReply()
    }

    /**
     * Builds the adapter with this activity as its row listener. The data observer keeps the
     * newest message in view: an insert at position 0 scrolls to the bottom only on the first
     * load, and inserts elsewhere scroll only when the user is not scrolled away.
     */
    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.listMessages)
        val dt = MessageListAdapter(
            this@MessageListActivity,
            mViewModel.isGroup(),
            mViewModel
        )
        dt.setListener(this@MessageListActivity)
        dt.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Logger2.info("onItemRangeInserted")
                Logger2.debug("positionStart: $positionStart, itemCount: $itemCount")
                Logger2.debug("data size: ${mViewModel.getMessageCount()}")
                Logger2.debug("getBottomPosition: ${mViewModel.getBottomPosition()}")
                when (positionStart) {
                    0 -> {
                        if (this@MessageListActivity.isFirstLoad) {
                            scrollToBottom()
                            this@MessageListActivity.isFirstLoad = false
                        }
                    }
                    else -> {
                        if (!isScrolling)
                            scrollToBottom()
                    }
                }
            }
        })
        mAdapter = dt
        mLayoutManager = LinearLayoutManager(this@MessageListActivity, RecyclerView.VERTICAL, false)
        this@MessageListActivity.recyclerView.adapter = mAdapter
        this@MessageListActivity.recyclerView.layoutManager = mLayoutManager
        this@MessageListActivity.recyclerView.itemAnimator = null
        this@MessageListActivity.recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * The toolbar colour falls back to a dark action bar colour when the resource is 0. The
     * subtitle naming the server shows only for remote servers.
     */
    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.tb_chat_list)
        toolbar.background =
            ContextCompat.getDrawable(this, if (getToolbarColor() == 0) R.color.action_bar_holo_dark_theme else getToolbarColor())
        this@MessageListActivity.setupToolbar(toolbar)
        this.toolbar = toolbar
        val subTitle = findViewById<TextView>(R.id.tvSubtitle)
        subTitle.visibility = if (mViewModel.isRemoteServer()) View.VISIBLE else View.GONE
        subTitle.text = getString(R.string.on_server, mViewModel.getServerName())
    }

    /**
     * Binds the views and tints the send-bar icons. The keyboard/emoji helper and the audio
     * recorder are created only after textInput and the send-bar views are bound, because both are
     * built from those views.
     */
    private fun initViews() {
        emojiconsLayout = findViewById(R.id.emojicons_layout)
        flSend = findViewById(R.id.flSend)
        mTvCharCount = findViewById(R.id.tvCharCount)
        flSend.setOnClickListener(this@MessageListActivity)
        textInput = findViewById(R.id.sendText)
        binding.sendBar.flAttachment.setOnClickListener(this@MessageListActivity)
        sendLayout = findViewById(R.id.sendLayout)
        rlReplyRoot = findViewById(R.id.rlReplyParent)
        mFabScrollToBottom = findViewById(R.id.fabScrollToBottom)
        mTopMessageTime = findViewById(R.id.tvMessageTime)
        mTvNumberType = findViewById(R.id.tvNumberType)
        mSwipeRefreshLayoutMessages = findViewById(R.id.srlMessages)
        groupMemberListFragmentContainer = findViewById(R.id.group_member_list_fragment_container)
        mCautionLayout = findViewById(R.id.cautionTextLayout)
        rlGroupPresence = findViewById(R.id.rlGroupPresence)
        groupImagePresenceView = findViewById(R.id.group_presence)
        groupState = findViewById(R.id.group_state)
        groupCount = findViewById(R.id.group_count)

        // All three spinner colours use the theme colour, or black when the theme resource is 0.
        val theme = if (getThemeColor() == 0) {
            android.R.color.black
        } else {
            getThemeColor()
        }
        mSwipeRefreshLayoutMessages.setColorSchemeColors(
            ContextCompat.getColor(this, theme), ContextCompat.getColor(this, theme),
            ContextCompat.getColor(this, theme)
        )
        // Shows the current time in the floating label until updateDateHeader replaces it.
        mTopMessageTime.text = AppUtils.formatTimeShort(System.currentTimeMillis())
        if (isTablet()) {
            mTopMessageTime.adjustForTablet(this)
        }
        keyBoardView = KeyboardHelper(
            this@MessageListActivity, textInput, binding.emojiconsLayout,
            binding.rvEmojicons, binding.sendBar.ivEmoticon
        )


        audioRecordHelper =
                AudioRecorder(
                    this, binding.sendBar.flRecordAudio,
                    binding.sendBar.tvAudioTimer, binding.sendBar.tvAudioRecordingInstruction
                )
        audioRecordHelper.setListener(this)

        AppUtils.tintDrawable(
            binding.sendBar.ivAttachment.drawable, ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        AppUtils.tintDrawable(
            binding.sendBar.ivRecordAudio.drawable, ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        AppUtils.tintDrawable(
            binding.sendBar.ivEmoticon.drawable, ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        AppUtils.tintDrawable(
            binding.sendBar.ivSend.drawable, ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        AppUtils.tintDrawable(
            binding.ivEmojiBackspace.drawable,
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
    }

    private fun initViewModel() {
        // Seeds the view model from a serialized conversation when one is present. Otherwise it
        // uses the user id, server and group flag, with empty strings when they are missing. The
        // observers are wired afterwards.
        if (intent.getSerializableExtra("conversation_detail") != null) {
            val details = intent.getSerializableExtra("conversation_detail") as ConversationDetails
            mViewModel.initWithConversation(details)
        } else {
            val userId = this@MessageListActivity.intent.getStringExtra("other_id") ?: ""
            val serverName = this@MessageListActivity.intent.getStringExtra("serverName") ?: ""
            mViewModel.initWithUser(
                userId, serverName,
                this@MessageListActivity.intent.getBooleanExtra("isMUC", false)
            )
        }

        val model = mViewModel
        // distinctUntilChanged skips re-rendering when an equal value is posted again.
        model.getConversationDetails().distinctUntilChanged().observe(this@MessageListActivity) {
            if (it != null) {
                Logger2.debug("Conversation loaded with detail $it")
                val name: String? = it.user?.getName(this@MessageListActivity)
                findViewById<TextView>(R.id.windowHeading).text =
                    if (it.conversation?.isGroup == true) {
                        it.group?.name
                    } else {
                        Utils.formatName(name)
                    }
                mViewModel.setUserId(it.user?.id)
                updateCaution()
                // For SMS chats: an SMS hint, no voice recording, a 1600-character limit, and the
                // formatted number under the title when it differs from the shown name.
                mTvNumberType.text = if (mViewModel.isSms()) {
                    textInput.hint = getString(R.string.new_sms_message)
                    val flRecordAudio: FrameLayout = binding.sendBar.flRecordAudio
                    flRecordAudio.hide()
                    textInput.filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(1600))
                    val address = it.user?.id?.let { id -> id.formatPhoneNumber() }
                    if (name != address) {
                        if (it.user?.id != null) {
                            val tvLastActivity = findViewById<TextView>(R.id.tvLastActivity)
                            tvLastActivity.visibility = View.VISIBLE
                            tvLastActivity.text = address
                        }
                    }
                    "SMS"
                } else {
                    "IM"
                }
                // Applies presence once from the current cached value. The presenceData observer
                // further down keeps it up to date afterwards.
                if (Utils.isPresenceEnabled(this)) {
                    val pMap = (PresenceHelper.getInstance(this)
                        .presenceData.value) as HashMap<String, JSONObject>?
                    when {
                        it.conversation?.isGroup == true -> {
                            updatePresenceGroup(it.group?.uid, pMap)
                        }
                        else -> {
                            updatePresence(it.user?.id, pMap)
                        }
                    }
                }
            }
        }

        model.getConversationId().distinctUntilChanged().observe(this) {
            if (it == null || it != -1L) {
                mViewModel.loadMessages()
            }
        }
        // Null or empty lists are not submitted, but onMessagesUpdated and onMessagesLoaded still
        // run. When the device has SMS disabled, SMS messages are filtered out before the list is
        // submitted.
        model.getMessages().observe(this) {

            if (!it.isNullOrEmpty()) {
                Logger2.debug("messages data change; size: ${it.size}")

                val messages = if (!DeviceFeatures.isSmsEnabled(baseContext)) {
                    it.filterTo(ArrayList()) { details ->
                        !details.message.isSms
                    }
                } else {
                    it
                }

                mAdapter.submitList(messages)
            }
            model.onMessagesUpdated()
            onMessagesLoaded()
        }
        // Only the first updated item is sent, as a payload to the row at getUpdatedPosition, and
        // the list scrolls if the view model asks for it. An empty list does nothing.
        model.getUpdatedMessages().observe(this) { messageDetails ->
            Logger2.debug(messageDetails.toString())
            Logger2.debug("position = " + mViewModel.getUpdatedPosition())
            if (messageDetails!!.isNotEmpty()) {
                mAdapter.notifyItemChanged(mViewModel.getUpdatedPosition(), NotifyItemObject(3, messageDetails[0]))
                if (mViewModel.shouldScrollToBottom()) {
                    scrollToBottom()
                }
            }
        }
        if (Utils.isPresenceEnabled(this)) {
            PresenceHelper.getInstance(this).presenceData.observe(this) { presenceMap: HashMap<String, JSONObject>? ->
                val roomId = mViewModel.getRoomId()
                if (mViewModel.isGroup()) {
                    updatePresenceGroup(mViewModel.getCurrentConversationDetails()?.group?.uid, presenceMap)
                } else {
                    updatePresence(roomId, presenceMap)
                }
            }
        }
        model.getLastActivity().observe(this) {
            Logger2.debug("LastActivity: $it")
            if (!it.isNullOrEmpty())
                findViewById<TextView>(R.id.tvLastActivity).text = it
        }

        model.getLastActivityVisible().observe(this) {
            findViewById<TextView>(R.id.tvLastActivity).visibility =
                    if (it) View.VISIBLE else View.GONE
        }

        model.getToastMessage().observe(this@MessageListActivity, EventObserver<String> { message ->
            val toast = Toast.makeText(this@MessageListActivity, message, Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
        })

        // Group-only observers. Send rights toggle the send bar and the call item. Any participant
        // on another server turns calling off for the rest of the session. Mention search results
        // show or hide the member list.
        if (mViewModel.isGroup()) {
            model.getSendEnabled().observe(this@MessageListActivity) {
                this@MessageListActivity.setSendLayoutVisible(it)
                this@MessageListActivity.setMenuCallVisible(it)
            }
            model.getGroup().observe(this@MessageListActivity) {
                if (it != null) {
                    findViewById<TextView>(R.id.windowHeading).text = it.name
                }
            }
            model.getParticipants().observe(this@MessageListActivity) {
                for (participant in it) {
                    if (participant.user.serverName.length > 0) {
                        hasFiles = true
                        this@MessageListActivity.setMenuCallVisible(false)
                    }
                }
            }

            model.searchedParticipantsLive.observe(this@MessageListActivity) {
                if (it.isEmpty())
                    groupMemberListFragmentContainer.visibility = View.GONE
                else
                    groupMemberListFragmentContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called on every resume. A non-empty draft sets isKeyboardShown, so a restored draft such as
     * "@" is not taken for a freshly typed "@" that opens the member list. Then the saved reply,
     * if any, is restored.
     */
    fun restoreDraft() {
        val draft = mViewModel.getDraft()
        if (draft != "")
            isKeyboardShown = true
        textInput.setText(draft)
        onReplyMessage(mViewModel.getReplyMessage())
    }

    /**
     * Hides the button right away instead of waiting for the next scroll callback, then scrolls to
     * the newest message.
     */
    fun onScrollToBottomClicked(view: View?) {
        mFabScrollToBottom.visibility = View.INVISIBLE
        scrollToBottom()
    }

    /**
     * Runs inside SafeRunner. Codes 4, 5 and 1234 go through permission request 0; any other code
     * goes through request 2. The activity starts only once permission is granted, and a denial
     * does nothing.
     */
    private fun startPermissionedActivity(
        intent: Intent, requestCode:
        Int
    ) {
        SafeRunner.run(this) {
            if (requestCode != 4 && requestCode != 5 && requestCode != 1234) {
                mPermissionsValidator.requestPermission(
                    2,
                    object : PermissionRequester.Callback {
                        override fun onPermissionDenied() {
                        }

                        override fun onPermissionGranted() {
                            startActivityForResult(intent, requestCode)
                        }
                    })
            } else {
                mPermissionsValidator.requestPermission(
                    0,
                    object : PermissionRequester.Callback {
                        override fun onPermissionDenied() {
                        }

                        override fun onPermissionGranted() {
                            startActivityForResult(intent, requestCode)
                        }
                    })
            }
        }
    }

    private fun initPermissionsValidator() {
        // Reuses a fragment already added under the tag, as after recreation, instead of adding a
        // second one. commit() is asynchronous, so a new fragment is attached shortly after this
        // returns.
        val fragment = supportFragmentManager.findFragmentByTag(PermissionsFragment.fragmentTag)
        if (fragment == null) {
            mPermissionsValidator = PermissionsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(mPermissionsValidator, PermissionsFragment.fragmentTag).commit()
        } else {
            mPermissionsValidator = fragment as PermissionsFragment
        }
    }

    /**
     * Runs after every messages emission. A search launch triggers loadFromDate once. When the
     * reload brings the searched id into the list, the scroll is posted so it runs after the
     * adapter lays out the new data. More history is then fetched if the view model wants it.
     */
    fun onMessagesLoaded() {
        if (hasMessage) {
            hasMessage = false
            scrollToSearchedMessage()
        }
        // The searched message is scrolled to once it is in the list: at once when it already
        // was, else after the reload from its date.
        if (searchedMessageId.isNotEmpty() && mViewModel.getPositionOf(searchedMessageId) != -1) {
            val targetId = searchedMessageId
            searchedMessageId = ""
            recyclerView.post { scrollToMessage(targetId) }
        }
        if (mViewModel.needsMoreMessages()) {
            loadMoreMessages()
        }
        mViewModel.onMessagesShown()
        if (layoutListenerAdded) return
        layoutListenerAdded = true
        // Attached once. A bottom edge smaller than before means the list got shorter.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            // Keep the latest message visible when the list shrinks, e.g. when the keyboard opens
            if (bottom < oldBottom && !isScrolling) {
                scrollToBottom()
            }
        }
    }

    /**
     * Stores the id for onMessagesLoaded and reloads the list around the message's date. When
     * there is no searched message, nothing happens.
     */
    fun scrollToSearchedMessage() {
        Logger2.debug("Search message position: " + mViewModel.getSearchedMessage())
        val details = mViewModel.getSearchedMessage()
        if (details != null) {
            searchedMessageId = details.message.messageId
            mViewModel.loadFromDate(details.message.dateTime)
        }
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(textInput, emojicon)
    }

    /**
     * In groups with group calling enabled, starts a conference named from the room id. Otherwise
     * the peer name is formatted: a video request opens a chat and a voice request starts a call.
     */
    fun makeCall(isVideo: Boolean) {
        if (mViewModel.isGroup() && Utils.isGroupCallEnabled(this)) {
            (application as FrsipApplication).startCall(
                this,
                "IMConference-" + mViewModel.getRoomId(),
                mViewModel.getRoomName()
            )
        } else {
            val name = (application as MessagingApplication).formatDisplayName(mViewModel.getRoomId())
            if (isVideo) {
                (application as FrsipApplication).openChat(this, mViewModel.getRoomId(), name)
            } else {
                (application as FrsipApplication).startCall(this, mViewModel.getRoomId(), name)
            }
        }
    }

    /**
     * Posted so the scroll runs after pending layout. The bottom position is read at that moment,
     * not when this is called.
     */
    fun scrollToBottom() {
        val view = recyclerView
        view.post {
            Logger2.debug("scrollToPosition: bottomPosition: " + mViewModel.getBottomPosition())
            view.scrollToPosition(mViewModel.getBottomPosition())
        }
    }

    /**
     * Replaces the whole input with the mention followed by a space.
     */
    fun insertMention(name: String) {
        textInput.setText("@$name ")
    }

    /**
     * Codes 2 and 1234 send the picked or recorded file, and 4 and 5 go to sendMediaResult, each
     * with the pending reply. Code 101 finishes the screen when the info screen returns 1234. Code
     * 2018 sends a location built from the first two entries of the result list. Any RESULT_OK,
     * including codes passed to super, clears the reply afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2, 1234 -> {
                if (resultCode == RESULT_OK) {
                    val path = FileUtils.getPath(this, data?.data)
                    mViewModel.sendFile(path, requestCode == 1234 || requestCode == 2, replyMessageId)
                }
            }
            101 -> {
                if (resultCode == 1234) {
                    finish()
                }
            }
            2018 -> {
                if (resultCode == RESULT_OK) {
                    // Reads the first two entries, so the result list must hold at least two.
                    val result = data!!.getStringArrayListExtra("share_location_result")
                    if (result != null) {
                        mViewModel.sendLocation(this, LocationExtension("0", result[0], result[1]), "", replyMessageId)
                    }
                }
            }
            4, 5 -> {
                if (resultCode == RESULT_OK) {
                    mViewModel.sendMediaResult(replyMessageId, data)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        if (resultCode == RESULT_OK) {
            clearReply()
        }
    }

    /**
     * The first back press closes the emoji panel when it is open. Only when no panel was open
     * does the screen go back.
     */
    override fun onBackPressed() {
        if (!keyBoardView.hideEmojiPanelIfShown()) {
            super.onBackPressed()
        }
    }

    /**
     * Order matters. The permissions fragment comes first because later steps may request
     * permissions. Views and the adapter come before initViewModel because its observers use them.
     * The receivers and EventBus registered at the end are all released in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MessageListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPermissionsValidator()
        parseIntentExtras()
        initViews()
        initRecyclerView()
        setupTextWatcher()
        initToolbar()
        initViewModel()
        initChips()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(attachmentUpdateReceiver, IntentFilter("attachmentUpdate"))
        broadcastManager.registerReceiver(leaveRoomReceiver, IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"))
        broadcastManager.registerReceiver(updateShownItemsReceiver, IntentFilter("attachmentDownloadFinished"))
        broadcastManager.registerReceiver(
            xmppConnectedReceiver,
            IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED")
        )
        val filter = IntentFilter()
        filter.addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE")
        filter.addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE")
        broadcastManager.registerReceiver(presenceReceiver, IntentFilter(filter))
        EventBus.getDefault().register(this)
    }

    /**
     * Video calling shows only on phones, in one-to-one, non-SMS chats with an empty server name.
     * The info item shows for groups and for chats on the local server.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            this.menu = menu
        }
        menuInflater.inflate(R.menu.menu_toolbar_chat, menu)
        menu?.findItem(R.id.actionVideoCall)?.isVisible =
            !DeviceFeatures.isTablet() && !mViewModel.isGroup() && mViewModel.getServerName().length <= 0 && !mViewModel.isSms()
        menu?.findItem(R.id.actionCall)?.isVisible = canMakeCall()
        menu?.findItem(R.id.info)?.isVisible =
            DomainManager.isLocalServer(this, mViewModel.getServerName()) || mViewModel.isGroup()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Releases the view model's resources and undoes every receiver and the EventBus registration
     * made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        mViewModel.onScreenDestroyed()
        releaseViewModel()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(leaveRoomReceiver)
        broadcastManager.unregisterReceiver(attachmentUpdateReceiver)
        broadcastManager.unregisterReceiver(updateShownItemsReceiver)
        broadcastManager.unregisterReceiver(xmppConnectedReceiver)
        broadcastManager.unregisterReceiver(presenceReceiver)
        EventBus.getDefault().unregister(this)
    }

    private fun releaseViewModel() {
        mViewModel.release()
    }

    override fun onEmojiconBackspaceClicked(view: View?) {
        EmojiconsFragment.backspace(textInput)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actionCall -> {
                makeCall(false)
                true
            }
            R.id.actionVideoCall -> {
                makeCall(true)
                true
            }
            R.id.info -> {
                openGroupInfo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * On each resume: resumes the conversation and notifications, syncs messages, reloads last
     * activity, sends any pending forward or shared files once, restores the draft, and resets the
     * reply chips.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.resumeConversation()
        mViewModel.resumeNotifications()
        mViewModel.syncMessages()
        displayLastActivity()
        handleForwardOrShare()
        restoreDraft()
        hideReplyChips()
    }

    override fun onStop() {
        super.onStop()
        // Launched in lifecycleScope, which is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            mViewModel.onScreenStopped()
        }
    }

    /**
     * A forward takes precedence over shared files. Both extras are removed from the intent once
     * read, so a later onResume does not send them again. Shared files go out one by one, each
     * without a reply id.
     */
    fun handleForwardOrShare() {
        if (!forwardMsgId.isNullOrEmpty()) {
            intent.removeExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID")
            forwardMsgId?.let {
                mViewModel.sendForwardedMessage(it)
                forwardMsgId = null
            }
        } else {
            attachmentPath = intent.getStringArrayListExtra("filesToBeShared")
            intent.removeExtra("filesToBeShared")
            if (!attachmentPath.isNullOrEmpty()) {
                attachmentPath?.let {
                    for (path in it) {
                        mViewModel.sendFile(path, true)
                    }
                }
                attachmentPath = null
            }
        }
    }

    fun getStatusBarColorRes(): Int {
        return R.color.colorPrimaryDark
    }

    companion object
}
