/*
 * Shows the message list of one broadcast room and lets the user reply to it, and it wires the
 * list, the send bar, the attachment pickers and the reply state to a shared view model that owns
 * the messages and does the sending. onCreate builds the views in a fixed order, starts observing
 * the message LiveData and registers five local broadcast receivers and an EventBus subscription,
 * and onDestroy releases all of them. Attachment screens go through startActivityWithPermission,
 * and their results come back through onActivityResult, which passes the picked file, images or
 * location to the view model. replyMessageId holds the message being replied to across these steps
 * and is reset by clearReplyState once a send or pick succeeds. Every text change saves a draft
 * and can open the group member list for mentions.
 */
package com.welsanor.messaging.v2.message.list

import android.app.Activity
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
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity
import com.welsanor.imagechooser.camera.CameraActivity
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.GroupStatusActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.models.DraftLiveData
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ChatSettings
import com.welsanor.messaging.databinding.ActivityMessageListBinding
import unnamed.DeviceFeatures
import unnamed.FileUtils
import unnamed.AudioRecorder
import androidx.core.content.ContextCompat
import unnamed.MessageTypeLabel
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.FilePickerIntents
import unnamed.MessageHistory
import unnamed.KeyboardHelper
import unnamed.SafeRunner
import unnamed.Logger2
import unnamed.MessageActionListener
import unnamed.ReplyPreview
import unnamed.MessageOptionsListener
import unnamed.MessageEvent
import unnamed.MessageListAdapter
import unnamed.MessageOptionsPopup
import unnamed.NotifyItemObject
import unnamed.PermissionRequester
import unnamed.PermissionsFragment
import unnamed.ReplyChipListener
import unnamed.ReplyChipsView
import unnamed.ReplyPreviewListener
import unnamed.LocationExtension
import unnamed.AppUtils
import unnamed.UpdateEvent
import unnamed.ViewModelFactoryHelper
import unnamed.applyTextColor
import unnamed.hide
import unnamed.show

class BroadcastMessageListAcitivity : IMBaseActivity(),
    EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener,
    AudioRecorder.Listener,
    View.OnClickListener,
    MessageActionListener,
    MessageOptionsListener,
    ReplyPreviewListener {

    /**
     * Built lazily on first access by a factory that receives the application and the launch
     * intent's extras, so the room and server the screen shows come from those extras.
     */
    val mViewModel: BroadcastMessageListViewModel by viewModels {
        ViewModelFactoryHelper.create(application, intent.extras)
    }

    private lateinit var keyBoardView: KeyboardHelper
    private lateinit var mChipParentView: HorizontalScrollView
    private lateinit var audioRecordHelper: AudioRecorder
    private lateinit var replyPreview: ReplyPreview
    private lateinit var rlReplyRoot: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var mTopMessageTime: TextView
    /**
     * Public flag that other code can set; the text watcher clears it after the next non-empty
     * edit, so while it is true the member list does not open for that one '@'.
     */
    var isMentioning = false
    /**
     * Holds the same text that saveDraft last persisted; it is updated on every keystroke, and the
     * empty string is written when the input is cleared.
     */
    private var draftText: String? = null
    private lateinit var mTvNumberType: TextView
    private lateinit var sendLayout: View
    private lateinit var flSend: FrameLayout
    lateinit var groupMemberListFragmentContainer: FragmentContainerView
    private lateinit var mPermissionsValidator: PermissionsFragment
    private lateinit var binding: ActivityMessageListBinding
    private var forwardMessageId: String? = null
    private lateinit var mAdapter: MessageListAdapter
    private lateinit var mTvCharCount: TextView
    private lateinit var mReplyChipGroupView: ReplyChipsView
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var mFabScrollToBottom: FloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var emojiconsLayout: View
    private lateinit var textInput: EditText
    private lateinit var mSwipeRefreshLayoutMessages: SwipeRefreshLayout
    private lateinit var cautionTextLayout: LinearLayout
    /**
     * Empty string means no reply is pending; it is passed as is to every send call, so a send
     * made with no reply selected carries "".
     */
    private var replyMessageId = ""
    private val handler = Handler()
    private val isSearchEnabled = true

    /**
     * Posted when attachment transfer progress changes; the intent carries a message id, and a
     * missing id becomes "", which updateMessageProgress then looks up like any other id.
     */
    private val attachmentUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")
            Logger2.info(
                "Progress = %s",
                Messaging.getInstance().attachmentMsgIdsInProgress[messageId]
            )
            updateMessageProgress(messageId ?: "")
        }
    }

    /**
     * Closes the screen only when the broadcast names this room and reports success; a failed
     * leave or another room's leave is ignored.
     */
    private val leaveRoomReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id") == mViewModel.getRoomId()
                && intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false)
            ) {
                finish()
            }
        }
    }

    /**
     * When both ids are present, the view model is told which file finished. The whole adapter is
     * redrawn even when an id is missing.
     */
    private val updateShownItemsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger2.debug("updateShownItemsReceiver")
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")
            val fileId = intent.getStringExtra("com.welsanor.hkbu.file.id")
            if (messageId != null && fileId != null) {
                mViewModel.onAttachmentDownloaded(messageId, fileId)
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * On reconnect the messages are reloaded, and for one-to-one chats the peer's last activity is
     * fetched again.
     */
    private val xmppConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mViewModel.refresh()
            displayLastActivity()
        }
    }

    /**
     * Presence broadcasts are global, so the peer id and the server name must both match before
     * the last-activity line is refreshed.
     */
    private val presenceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("other_id") == mViewModel.getRoomId()
                && intent.getStringExtra("serverName") == mViewModel.getServerName())
                displayLastActivity()
        }
    }

    /**
     * Callback handed to playAudio; it redraws only the item at position, using a partial-update
     * payload whose second value is 1 when playback stopped and 0 while playing.
     */
    private val showAudioWave: (Int, Boolean) -> Unit = { position, isPlaying ->
        mAdapter.notifyItemChanged(position, NotifyItemObject(2, if (!isPlaying) 1 else 0))
    }

    /**
     * Loads older history when the user comes to rest at the very top, and keeps the floating time
     * label and the scroll-to-bottom button in step with the visible range.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Updated only in onScrolled, so the idle check works with the first fully visible
        // position from the last scroll that happened while no page was loading.
        private var firstVisible = 0
        private var lastVisible = 0
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            Logger2.debug("onScrollStateChanged")
            super.onScrollStateChanged(recyclerView, newState)
            // Runs only when scrolling has stopped and item 0 was fully visible; MessageHistory
            // decides from the user address and room id whether another page exists.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisible == 0) {
                if (MessageHistory.canLoadMore(
                    this@BroadcastMessageListAcitivity,
                    Profile.getUserAddress(this@BroadcastMessageListAcitivity),
                    mViewModel.getRoomId()
                )) mViewModel.loadMore(object : MessageListViewModel.FetchCallback {
                    override fun onResult(isFetchable: Boolean) {}
                })
            }
            // The time and type labels are shown only while the list moves and are hidden again
            // once it is idle.
            applyTopInfoVisibility(newState != RecyclerView.SCROLL_STATE_IDLE)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            Logger2.debug("onScrolled: dx: $dx, dy: $dy")
            super.onScrolled(recyclerView, dx, dy)
            try {
                // Positions are skipped while a page of older messages is loading, because the
                // list is being reshaped and the numbers would be stale.
                if (!mViewModel.isLoadingMore()) {
                    firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition()
                    lastVisible = mLayoutManager.findLastVisibleItemPosition()
                    updateTopMessageInfo()
                    // The button shows whenever the last visible row is not the view model's
                    // bottom position, e.g. last visible 40 with bottom 45 shows it.
                    mFabScrollToBottom.isVisible = lastVisible != mViewModel.getBottomPosition()
                }
            } catch (e: Exception) {
                // Any exception while reading positions is logged and swallowed, so a bad scroll
                // frame does not end the activity.
                Logger2.info("Experienced crash in onScrolled. Ignoring " + e.message)
            }
        }
    }

    /**
     * Returns null, so onEditReplies in the reply chips starts no activity and only clears the
     * chip selection.
     */
    fun getEditReplyActivityClass(): Class<out FrsipEditReplyMessageActivity>? {
        return null
    }

    fun getShareToActivityClass(): Class<out FrsipShareToActivity> {
        return FrsipShareToActivity::class.java
    }

    fun getFileProviderPackage(): String = DeviceFeatures.getFileProviderPackage()

    fun getActionBarColor(): Int = R.color.colorPrimary

    override fun getThemeColor(): Int = R.color.colorPrimary

    fun getInputText(): String = textInput.text.toString()

    /**
     * A retained fragment with the same tag survives recreation, so it is reused when found;
     * adding a second one would give two permission handlers.
     */
    private fun initPermissionsFragment() {
        val supportFragmentManager = supportFragmentManager
        val result = supportFragmentManager.findFragmentByTag(PermissionsFragment.fragmentTag)
        if (result == null) {
            mPermissionsValidator = PermissionsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(mPermissionsValidator, PermissionsFragment.fragmentTag)
                .commit()
        } else {
            mPermissionsValidator = result as PermissionsFragment
        }
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.listMessages)
        // The adapter reads data through the view model and reports clicks back to this activity
        // through the listener set on the next line.
        val adapter = MessageListAdapter(this, mViewModel.isGroupChat(), mViewModel)
        adapter.setListener(this)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                Logger2.debug("onChanged")
                super.onChanged()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Logger2.debug("positionStart: $positionStart, itemCount: $itemCount")
                Logger2.debug("data size: ${mViewModel.getDataSize()}")
                Logger2.debug("getBottomPosition: ${mViewModel.getBottomPosition()}")

                // During a jump to a message, inserts that arrive before a target is known must
                // not move the list, or the jump would be undone.
                if (mViewModel.isJumpingToMessage() && mViewModel.getJumpTarget() == null) {
                    return
                }

                // An insert that ends at the data size or one before it counts as new messages at
                // the end, so the list follows to the bottom; e.g. size 50 with 1 item inserted at
                // 49 ends at 50.
                if (positionStart + itemCount == mViewModel.getDataSize()
                    || positionStart + itemCount == mViewModel.getDataSize() - 1
                ) {
                    Logger2.debug("scrollTo bottom")
                    Logger2.debug("${mViewModel.getBottomPosition()}")
                    recyclerView.scrollToPosition(mViewModel.getBottomPosition())
                } else if (positionStart == 0 && itemCount > 0) {
                    Logger2.debug("scrollTo position")
                    recyclerView.scrollToPosition(itemCount - 1)
                }

                updateTopMessageInfo()
            }
        })
        mAdapter = adapter

        mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = mLayoutManager
        // Without an item animator, changes redraw in place with no animation.
        recyclerView.itemAnimator = null
        // Registered after the adapter and layout manager are set, because the listener reads
        // mLayoutManager and mViewModel on its first callback.
        recyclerView.addOnScrollListener(scrollListener)
    }

    private fun initToolbar() {
        val outlet = findViewById<Toolbar>(R.id.tb_chat_list).also {
            it.background = ContextCompat.getDrawable(
                this,
                if (getActionBarColor() == 0) R.color.action_bar_holo_dark_theme else getActionBarColor()
            )
        }
        setupToolbar(outlet)
        toolbar = outlet

        findViewById<TextView>(R.id.tvSubtitle).apply {
            visibility = if (mViewModel.showServerName()) View.VISIBLE else View.GONE
            // The subtitle text is set even when hidden, so toggling visibility later shows the
            // right server name.
            text = getString(R.string.on_server, mViewModel.getServerName())
        }
    }

    /**
     * Must run before initRecyclerView, initTextWatcher and initReplyChips, which use the views
     * found here, and after setContentView, because every lookup is made on the inflated layout.
     */
    private fun initViews() {
        emojiconsLayout = findViewById(R.id.emojicons_layout)
        flSend = findViewById(R.id.flSend)
        mTvCharCount = findViewById(R.id.tvCharCount)
        flSend.setOnClickListener(this)
        textInput = findViewById(R.id.sendText)
        binding.sendBar.flAttachment.setOnClickListener(this)
        sendLayout = findViewById(R.id.sendLayout)
        rlReplyRoot = findViewById(R.id.rlReplyParent)
        mFabScrollToBottom = findViewById(R.id.fabScrollToBottom)
        mTopMessageTime = findViewById(R.id.tvMessageTime)
        mTvNumberType = findViewById(R.id.tvNumberType)
        mSwipeRefreshLayoutMessages = findViewById(R.id.srlMessages)
        groupMemberListFragmentContainer = findViewById(R.id.group_member_list_fragment_container)
        cautionTextLayout = findViewById(R.id.cautionTextLayout)
        findViewById<TextView>(R.id.windowHeading).visibility = View.GONE
        findViewById<TextView>(R.id.tvLastActivity).visibility = View.GONE
        if (getThemeColor() != 0) {
            getThemeColor()
        }
        // Ties the text field, the emoji panel and the emoji button together, so onBackPressed can
        // ask it to close the panel first.
        keyBoardView = KeyboardHelper(
            this,
            textInput,
            binding.emojiconsLayout,
            binding.rvEmojicons,
            binding.sendBar.ivEmoticon
        )
        // Records through the record button and reports back through this activity's Listener
        // methods: start, stop and the finished file path.
        audioRecordHelper = AudioRecorder(
            this,
            binding.sendBar.flRecordAudio,
            binding.sendBar.tvAudioTimer,
            binding.sendBar.tvAudioRecordingInstruction
        )
        audioRecordHelper.setListener(this)

        // Tints the send bar icons and the reply close icon with the primary colour.
        val colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary)
        AppUtils.tintDrawable(binding.sendBar.ivAttachment.drawable, colorPrimary)
        AppUtils.tintDrawable(binding.sendBar.ivSend.drawable, colorPrimary)
        AppUtils.tintDrawable(binding.sendBar.ivEmoticon.drawable, colorPrimary)
        AppUtils.tintDrawable(binding.sendBar.ivMicrophone.drawable, colorPrimary)
        AppUtils.tintDrawable(binding.ivCloseReply.drawable, colorPrimary)
    }

    private fun observeMessages() {
        // Tied to this activity's lifecycle, so updates stop after destruction; a null list is
        // ignored rather than clearing the adapter.
        mViewModel.getMessages().observe(this) { messages ->
            if (messages != null) {
                Logger2.debug("messages data change")
                // SMS messages are hidden when SMS is not enabled
                val list = if (!DeviceFeatures.isSmsEnabled(baseContext)) {
                    messages.filter { !it.message.isSms }
                } else {
                    messages
                }
                // submitList is followed by a full notify, so every row is redrawn even when the
                // list diff finds no change.
                mAdapter.submitList(list)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun resetViewModelState() {
        mViewModel.reset()
    }

    /**
     * No popup appears for a null message or once the activity is finishing, because a popup
     * anchored in a dying window could not be shown.
     */
    fun showMessageMenu(view: View?, details: MessageDetails?) {
        if (details != null && !isFinishing) {
            MessageOptionsPopup(
                this,
                view,
                details,
                mViewModel.isGroupChat(),
                mViewModel.isRoomOwner(),
                this
            ).show()
        }
    }

    /**
     * Redraws one row with a progress payload taken from the shared in-progress map; when the map
     * has no entry for the id, nothing is redrawn.
     */
    fun updateMessageProgress(id: String) {
        val position = mViewModel.getMessagePosition(id)
        Logger2.info("position: $position")
        val progress = Messaging.getInstance().attachmentMsgIdsInProgress[id]
        if (progress != null) {
            mAdapter.notifyItemChanged(position, NotifyItemObject(1, progress))
        }
    }

    override fun onReplyPreviewClicked(replyId: String) {
        scrollToMessage(replyId)
    }

    /**
     * Reply chips are optional; when the feature is off, initReplyChips never assigns
     * mChipParentView, so the feature check must come first to avoid touching it.
     */
    fun setChipParentVisibility(shouldShow: Boolean) {
        if (DeviceFeatures.isReplyChipsEnabled(this)) {
            if (mChipParentView != null) {
                mChipParentView.visibility = if (shouldShow) View.VISIBLE else View.GONE
            }
        }
    }

    private fun showFileChooser() {
        val intent = Intent.createChooser(FilePickerIntents.create(), "Select a file")
        // 1234 is the request code that onActivityResult treats as a picked file.
        startActivityWithPermission(intent, 1234)
    }

    /**
     * The picker gets the receiver, the two colours and the file provider package as extras; its
     * result returns with request code 4 and goes to sendImages.
     */
    private fun showImagePicker() {
        val receiver = mViewModel.getReceiver()
        val themeColor = getThemeColor()
        val statusBarColor = getStatusBarColor()
        val intent = Intent(this, NativePhotoPickerActivity::class.java)
            .putExtra("receiver", receiver)
            .putExtra("theme.color", themeColor)
            .putExtra("status.bar.color", statusBarColor)
            .putExtra(
                "com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
                getFileProviderPackage()
            )
        startActivityWithPermission(intent, 4)
    }

    fun openCamera() {
        // A colour of 0 falls back to the dark action bar colour for both the theme and the status
        // bar.
        val themeColor = getThemeColor().let { if (it == 0) R.color.action_bar_holo_dark_theme else it }
        val statusColor =
            getStatusBarColor().let { if (it == 0) R.color.action_bar_holo_dark_theme else it }
        val intent = Intent(this, CameraActivity::class.java)
            .putExtra("receiver", mViewModel.getReceiver())
            .putExtra("theme.color", themeColor)
            .putExtra("status.bar.color", statusColor)
            .putExtra(
                "com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
                getFileProviderPackage()
            )
        startActivityWithPermission(intent, 5)
    }

    /**
     * Sends the recording as an attachment with the current reply id, then drops the reply so the
     * next message is not linked to it.
     */
    override fun onAudioRecorded(path: String?) {
        mViewModel.sendAttachment(path, false, replyMessageId)
        clearReplyState()
    }

    fun openVideoCapture() {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // A quality value of 0 asks the capture app for low quality video.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        // The camera intent is started only if some installed app can handle it; otherwise the tap
        // does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityWithPermission(intent, 2)
        }
    }

    override fun onPermissionRequired(requestCode: Int) {
        mPermissionsValidator.requestPermission(requestCode, null)
    }

    /**
     * Counter for SMS text, hidden below 1500 characters; e.g. 1523 shows "1523/1600" with "1523"
     * grey and "/1600" black, and exactly 1600 shows the whole text in red.
     */
    private fun renderCharCount(count: Int) {
        val charCountView = mTvCharCount
        if (count < 1500) {
            charCountView.hide()
        } else {
            val textSize = "$count/1600"
            if (count < 1600) {
                val b = SpannableString(textSize)
                // Length of the number part, so the grey span covers only the digits and the black
                // span covers the "/1600" after them.
                val charCountLength = count.toString().length
                b.setSpan(
                    ForegroundColorSpan(Color.GRAY),
                    0,
                    charCountLength,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                b.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    charCountLength, textSize.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                charCountView.text = b
            } else if (count == 1600) {
                charCountView.applyTextColor(ContextCompat.getColor(application, R.color.red))
                charCountView.text = textSize
            }
            charCountView.show()
        }
    }

    /**
     * A null message is ignored. Otherwise the id is stored for the next send, the reply bar and
     * preview are shown, and the id is saved as this room's reply draft.
     */
    override fun onReplyMessage(details: MessageDetails?) {
        if (details != null) {
            replyMessageId = details.message.messageId
            rlReplyRoot.visibility = View.VISIBLE
            val bs = ReplyPreview(this, details, mViewModel.isGroupChat(), mViewModel.getRoomId())
            bs.show()
            bs.setListener(this)
            replyPreview = bs

            setReplyState(replyMessageId)
        }
    }

    /**
     * Same feature guard as setChipParentVisibility, because mReplyChipGroupView is only assigned
     * when reply chips are enabled.
     */
    fun refreshReplyChips() {
        if (DeviceFeatures.isReplyChipsEnabled(this)) {
            if (mReplyChipGroupView != null) {
                mReplyChipGroupView.reset()
            }
        }
    }

    /**
     * With no fully visible row the layout manager returns -1, which is mapped to row 0; a null
     * message leaves both labels with null text.
     */
    fun updateTopMessageInfo() {
        val position = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        Logger2.debug("position: $position")
        val details = mViewModel.getMessageAt(if (position <= -1) 0 else position)
        mTopMessageTime.text = details?.message?.dateTime?.time?.let { AppUtils.formatTimeShort(it) }
        mTvNumberType.text = details?.message?.isSms?.let { MessageTypeLabel.of(it) }
    }

    /**
     * Asks the permissions fragment first and starts the activity for a result only on grant; on
     * denial nothing happens.
     */
    fun startActivityWithPermission(intent: Intent, requestCode: Int) {
        SafeRunner.run(this) {
            val callback = object : PermissionRequester.Callback {
                override fun onPermissionDenied() {}
                override fun onPermissionGranted() {
                    startActivityForResult(intent, requestCode)
                }
            }
            // Request codes 4, 5 and 1234 (image picker, camera, file chooser) ask for permission
            // code 0, and every other code, such as 2 for video capture, asks for permission code
            // 2.
            if (requestCode != 4 && requestCode != 5 && requestCode != 1234) {
                mPermissionsValidator.requestPermission(2, callback)
            } else {
                mPermissionsValidator.requestPermission(0, callback)
            }
        }
    }

    override fun onAttachmentClicked(position: Int) {
        mViewModel.openAttachment(this, position, getFileProviderPackage())
    }

    override fun onForward(msgId: String) {
        mViewModel.forwardMessage(this, msgId, getShareToActivityClass())
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(textInput, emojicon)
    }

    override fun onSaveAttachment(messageDetails: MessageDetails) {
        // Below Android 10 a permission request with code 7 must be granted before saving; from
        // Android 10 on, the save runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mPermissionsValidator.requestPermission(
                7,
                object : PermissionRequester.Callback {
                    override fun onPermissionDenied() {}

                    override fun onPermissionGranted() {
                        saveAttachment(messageDetails)
                    }
                })
        } else {
            saveAttachment(messageDetails)
        }
    }

    override fun onDocumentClicked(position: Int) {
        onAttachmentClicked(position)
    }

    override fun onLocationClicked(position: Int) {
        mViewModel.openLocation(this, position)
    }

    /**
     * Last activity is loaded only for one-to-one chats, off the main thread on the Default
     * dispatcher.
     */
    private fun displayLastActivity() {
        if (!mViewModel.isGroupChat()) {
            lifecycleScope.launch(Dispatchers.Default) {
                mViewModel.loadLastActivity()
            }
        }
    }

    /**
     * When the feature is off this returns before any chip view is assigned, which is why the
     * other chip methods check the same flag.
     */
    fun initReplyChips() {
        if (!DeviceFeatures.isReplyChipsEnabled(this)) {
            return
        }

        val chipGroupView: ChipGroup = findViewById(R.id.chip_group)

        mChipParentView = findViewById(R.id.hs_default_reply_layout)
        setChipParentVisibility(true)

        mReplyChipGroupView = ReplyChipsView(this, chipGroupView, object : ReplyChipListener {
            override fun onReplySelected(text: String) {
                // Picking a chip sends its text at once, with the current reply id, and clears the
                // selection so the same chip can be picked again.
                sendTextMessage(text)
                chipGroupView.clearCheck()
            }

            override fun onEditReplies() {
                if (getEditReplyActivityClass() != null) {
                    startActivity(Intent(this@BroadcastMessageListAcitivity, getEditReplyActivityClass()))
                }
                chipGroupView.clearCheck()
            }
        })
    }

    override fun onShare(bean: MessageDetails) {
        mViewModel.shareAttachment(this, bean, getFileProviderPackage())
    }

    override fun onCopy(content: String) {
        // Copies as plain text with a null label.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, content)
        clipboard.setPrimaryClip(clip)
    }

    override fun onItemLongClick(view: View, position: Int) {
        // When selection is enabled, the row's selection is toggled and only the changed position
        // is redrawn; the options menu opens in both cases.
        if (ChatSettings.isSelectionEnabled(this)) {
            mViewModel.toggleSelection(position) {
                mAdapter.notifyItemChanged(it, NotifyItemObject(3, null))
            }
        }
        showMessageMenu(view, mViewModel.getMessageAt(position))
    }

    override fun onRemoveMessage(id: String) {
        mViewModel.removeMessage(id)
    }

    override fun onResend(bean: MessageDetails) {
        mViewModel.retryMessage(bean)
    }

    private fun applyTopInfoVisibility(shouldShow: Boolean) {
        if (shouldShow) {
            mTopMessageTime.show()
            mTvNumberType.show()
        } else {
            mTopMessageTime.hide()
            mTvNumberType.hide()
        }
    }

    override fun onAudioClicked(position: Int) {
        mViewModel.playAudio(position, showAudioWave)
    }

    /**
     * Reads the id of a message forwarded into this screen from the launch intent, or null when
     * there is none.
     */
    fun readForwardMessageId() {
        forwardMessageId =
            intent.getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID")
    }

    override fun onReplyPreviewClosed() {
        clearReplyState()
    }

    override fun onVideoClicked(position: Int) {
        mViewModel.openVideo(position, this)
    }

    /**
     * While recording, the attachment button and the text field are hidden so the record controls
     * take the bar; onRecordingStopped restores them.
     */
    override fun onRecordingStarted() {
        binding.sendBar.ivAttachment.hide()
        textInput.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Results from the file chooser (1234) and video capture (2) carry a content URI,
            // which is turned into a file path before sending with the reply id.
            2, 1234 -> if (resultCode == Activity.RESULT_OK) {
                val absolutePath = FileUtils.getPath(this, data?.data)
                mViewModel.sendAttachment(
                    absolutePath,
                    requestCode == 1234 || requestCode == 2,
                    replyMessageId
                )
            }
            // The screen closes only when the launched screen returned result code 1234.
            101 -> if (resultCode == 1234) {
                finish()
            }
            2018 -> if (resultCode == Activity.RESULT_OK) {
                // The first two entries of the returned list go into a LocationExtension together
                // with "0"; a missing list sends nothing.
                val result = data!!.getStringArrayListExtra("share_location_result")
                if (result != null) {
                    mViewModel.sendLocation(
                        this,
                        LocationExtension("0", result[0], result[1]),
                        "",
                        replyMessageId
                    )
                }
            }
            // Image picker (4) and camera (5) results are passed whole to sendImages, which reads
            // the chosen images from the intent.
            4, 5 -> if (resultCode == Activity.RESULT_OK) {
                mViewModel.sendImages(replyMessageId, data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        // Any successful result, including one handled by super, ends the pending reply; cancelled
        // results keep it.
        if (resultCode == Activity.RESULT_OK) {
            clearReplyState()
        }
    }

    override fun onBackPressed() {
        // Back first closes an open emoji panel, and only a second press leaves the screen.
        if (!keyBoardView.hideEmojiPanelIfShown()) {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.flSend -> sendCurrentText()
            R.id.flAttachment -> showAttachmentOptions()
        }
    }

    /**
     * Order matters: the layout must exist before initViews, the permissions fragment before any
     * picker, and the views and adapter before the receivers, which call into mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessageListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPermissionsFragment()
        readForwardMessageId()
        initViews()
        initRecyclerView()
        initTextWatcher()
        initToolbar()
        observeMessages()
        initReplyChips()

        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(attachmentUpdateReceiver, IntentFilter("attachmentUpdate"))
            registerReceiver(leaveRoomReceiver, IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"))
            registerReceiver(updateShownItemsReceiver, IntentFilter("attachmentDownloadFinished"))
            registerReceiver(
                xmppConnectedReceiver,
                IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED")
            )
            // One receiver listens for both presence actions; the filter built here is copied into
            // a new IntentFilter.
            registerReceiver(presenceReceiver, IntentFilter(IntentFilter().apply {
                addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE")
                addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE")
            }))
        }

        EventBus.getDefault().register(this)
    }

    /**
     * Releases the view model's resources and resets its state, then unregisters the same five
     * receivers and the EventBus subscription that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        mViewModel.release()
        resetViewModelState()
        LocalBroadcastManager.getInstance(this).apply {
            unregisterReceiver(leaveRoomReceiver)
            unregisterReceiver(attachmentUpdateReceiver)
            unregisterReceiver(updateShownItemsReceiver)
            unregisterReceiver(xmppConnectedReceiver)
            unregisterReceiver(presenceReceiver)
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onEmojiconBackspaceClicked(view: View?) {
        EmojiconsFragment.backspace(textInput)
    }

    /**
     * Sticky subscription, so an event posted before registration is still delivered; it is only
     * logged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        Logger2.debug("onMessageEvent: $event")
    }

    /**
     * Messages reload on every return to the screen, and the reply chips are reset when enabled.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.refresh()
        refreshReplyChips()
    }

    /**
     * Hides the button at once; the scroll listener shows it again once the user scrolls away from
     * the bottom.
     */
    fun onScrollToBottomClicked(view: View?) {
        mFabScrollToBottom.visibility = View.GONE
        recyclerView.scrollToPosition(mViewModel.getBottomPosition())
    }

    /**
     * handleStop runs in the activity's lifecycle scope.
     */
    override fun onStop() {
        super.onStop()
        lifecycleScope.launch {
            mViewModel.handleStop()
        }
    }

    /**
     * Only message-list updates matter here; the event's extra is used as the message id for the
     * progress refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        if (event.type == UpdateEvent.Type.MESSAGE_LIST_ITEM) {
            Logger2.info(
                "Progress = %s",
                Messaging.getInstance().attachmentMsgIdsInProgress[event.extra]
            )
            updateMessageProgress(event.extra)
        }
    }

    /**
     * Switches to the main thread first, so callers on any thread can toggle the pull-to-refresh
     * spinner.
     */
    fun setLoadingIndicator(isActive: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            mSwipeRefreshLayoutMessages.setRefreshing(isActive)
            Logger2.info("isRefreshing: " + mSwipeRefreshLayoutMessages.isRefreshing())
        }
    }

    /**
     * Empties the reply id, hides the reply bar and saves an empty reply draft, so the room
     * reopens with no reply pending.
     */
    fun clearReplyState() {
        replyMessageId = ""
        rlReplyRoot.visibility = View.GONE
        setReplyState("")
    }

    /**
     * An attachment-less message does nothing; the file is scanned and a toast shown only when the
     * gallery save reports success, and I/O errors are only printed.
     */
    private fun saveAttachment(details: MessageDetails) {
        val attachment = details.attachment
        if (attachment != null) {
            val attachmentsPath = attachment.getFile(details.message.isIncoming)
            try {
                if (FileUtils.saveToGallery(
                        this,
                        attachmentsPath,
                        attachment.fileType,
                        attachmentsPath.name,
                        attachment.isImage,
                        attachment.isVideo
                    )
                ) {
                    FileUtils.scanFile(this, attachmentsPath)
                    Toast.makeText(this, "File saved.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clearing the input fires the text watcher, which saves an empty draft and brings the record
     * button back.
     */
    private fun sendTextMessage(text: String) {
        mViewModel.sendText(text, replyMessageId, Messaging.getCurrentUser(this).uid)
        textInput.setText(null)
        clearReplyState()
    }

    /**
     * In SMS mode the dialog drops the first option and the last two, and
     * AttachmentOptionsClickListener shifts the tapped row back by one to make up for it.
     */
    fun showAttachmentOptions() {
        val items = resources.getStringArray(R.array.attachment_options)
        // In SMS mode the first and the last two options are left out
        val itemsFixed = if (mViewModel.isSmsMode()) {
            items.copyOfRange(1, items.size - 2)
        } else {
            items
        }
        AppUtils.createAlertDialogBuilder(this)
            .setItems(itemsFixed, AttachmentOptionsClickListener())
            .create()
            .show()
    }

    fun sendCurrentText() {
        val text = getInputText()
        // Whitespace-only input, such as "   ", is not sent and the text stays in the field.
        if (text.isBlank()) {
            return
        }
        sendTextMessage(text)
    }

    fun initTextWatcher() {
        textInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every edit: it switches the bar between send and record, updates the SMS
            // counter, saves the draft and drives the @-mention member list in group chats.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty input hides send and the counter, shows the record button outside SMS
                // mode, and saves an empty draft.
                if (text == null || text.isEmpty()) {
                    flSend.hide()
                    mTvCharCount.hide()
                    if (!mViewModel.isSmsMode()) {
                        binding.sendBar.flRecordAudio.show()
                    }
                    saveDraft("")
                    groupMemberListFragmentContainer.visibility = View.GONE
                } else {
                    flSend.show()
                    binding.sendBar.flRecordAudio.hide()
                    if (mViewModel.isSmsMode()) {
                        renderCharCount(text.length)
                    }
                    saveDraft(text.toString())
                    if (mViewModel.isGroupChat() && isSearchEnabled) {
                        // Opens the member list when one character was added with nothing removed
                        // and the text now ends in '@', e.g. typing '@' into "hi " gives "hi @".
                        if (before == 0
                            && count == 1
                            && text[text.lastIndex] == '@'
                            && !isMentioning
                        ) {
                            groupMemberListFragmentContainer.visibility = View.VISIBLE
                            mViewModel.filterGroupMembers("")
                        } else if (text[0] != '@'
                            && groupMemberListFragmentContainer.visibility == View.VISIBLE
                        ) {
                            groupMemberListFragmentContainer.visibility = View.GONE
                        } else if (text[0] == '@') {
                            // Text starting with '@' filters members by what follows, e.g. "@ann"
                            // filters by "ann" and "@" alone by "".
                            mViewModel.filterGroupMembers(
                                if (text.length > 1) text.subSequence(1, text.lastIndex + 1).toString() else ""
                            )
                        }
                    }
                    if (isMentioning) {
                        isMentioning = !isMentioning
                    }
                }
            }
        })
    }

    /**
     * Persists the draft for this room and server, then posts the room id so LiveData observers
     * learn that its draft changed.
     */
    private fun saveDraft(draft: String) {
        draftText = draft
        val roomId = mViewModel.getRoomId()
        Messaging.saveDraft(this, roomId, mViewModel.getServerName(), draft)
        DraftLiveData.getInstance().postValue(roomId)
    }

    override fun onImageClicked(position: Int) {
        mViewModel.openImage(this, position, getFileProviderPackage(), getThemeColor(), getStatusBarColor())
    }

    override fun onRetryMessage(id: String) {
        mViewModel.retryMessage(id)
    }

    /**
     * Saves the reply id, or "" for none, as this room's reply draft.
     */
    fun setReplyState(id: String?) {
        Messaging.saveReplyDraft(this, mViewModel.getRoomId(), mViewModel.getServerName(), id)
    }

    /**
     * An empty id or one not found in the list (position -1) leaves the scroll where it is.
     */
    override fun scrollToMessage(replyId: String) {
        if (replyId.isEmpty()) {
            return
        }

        val scrollToItemPosition = mViewModel.getMessagePosition(replyId)
        if (scrollToItemPosition != -1) {
            recyclerView.scrollToPosition(scrollToItemPosition)
        }
    }

    override fun onRecordingStopped() {
        binding.sendBar.ivAttachment.show()
        textInput.show()
        textInput.requestFocus()
    }

    /**
     * Opens the status screen for one message, only in a group chat whose room id is non-empty.
     */
    override fun onShowGroupStatus(bean: MessageDetails) {
        if (mViewModel.isGroupChat()) {
            val roomId = mViewModel.getRoomId()
            if (!roomId.isNullOrEmpty()) {
                GroupStatusActivity.companion.launch(
                    this,
                    GroupStatusActivity::class.java,
                    mViewModel.getServerName(),
                    mViewModel.getRoomId(),
                    bean.message.messageId
                )
            }
        }
    }

    fun getStatusBarColor(): Int {
        return R.color.colorPrimaryDark
    }

    /**
     * Maps a tapped row back to an option index; in SMS mode the first option is hidden, so 1 is
     * added. With five options, SMS mode shows entries 1 and 2, and tapping row 0 gives index 1,
     * the image picker.
     */
    inner class AttachmentOptionsClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            val index = which + (if (mViewModel.isSmsMode()) 1 else 0)
            when (index) {
                0 -> showFileChooser()
                1 -> showImagePicker()
                2 -> openCamera()
                3 -> openVideoCapture()
                4 -> mViewModel.openLocationPicker(this@BroadcastMessageListAcitivity, null, null, false)
            }
        }
    }

    companion object
}
