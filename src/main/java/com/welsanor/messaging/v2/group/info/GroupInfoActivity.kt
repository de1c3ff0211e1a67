/*
 * Runs the details screen for one group chat: its name, avatar, participant list, media count,
 * notification toggle, and the leave and delete actions. onCreate binds the views, then subscribes
 * to GroupInfoViewModel LiveData, which fills the UI from then on. Clicks go through onClick and
 * the participant dialog, and end in view-model calls or other activities. Changing the avatar
 * runs from a permission request, to a source dialog, to ImageChooserManager, through
 * onActivityResult and the chooser listener, and ends in UploadAvatarTask. A local broadcast
 * receiver is registered in onCreate and unregistered in onDestroy, and the options menu is kept
 * so that participant updates can show or hide the invite item.
 */
package com.welsanor.messaging.v2.group.info

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogActivity
import com.welsanor.messaging.v2.search.SearchActivity
import com.google.android.material.snackbar.Snackbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppUtils
import com.kbeanie.imagechooser.api.ChosenImage
import unnamed.DeviceFeatures
import unnamed.FileUtils
import com.kbeanie.imagechooser.api.ImageChooserListener
import com.kbeanie.imagechooser.api.ImageChooserManager
import unnamed.Logger2
import unnamed.OccupantListAdapter
import unnamed.PermissionRequester
import unnamed.PermissionsFragment
import unnamed.UploadAvatarTask
import unnamed.ViewModelFactoryHelper
import java.io.Serializable

class GroupInfoActivity : IMBaseActivity(), View.OnClickListener {
    /**
     * Group id from the launch intent, or empty when the extra is absent; the leave-room receiver
     * matches broadcasts against it, and the notification setting is stored per group id and
     * server name.
     */
    private val mGroupId: String by lazy { intent.getStringExtra(GROUP_ID) ?: "" }
    private val mGroupName: String by lazy { intent.getStringExtra(GROUP_NAME) ?: "" }
    private val mServerName: String by lazy {
        intent.getStringExtra(SERVER_NAME) ?: ""
    }

    /**
     * Read lazily, and only through getConversationDetails from openSearch; the extra must be
     * present by then, because the non-null cast fails on null.
     */
    private val mConversationDetail: ConversationDetails by lazy {
        intent.getSerializableExtra(CONVERSATION_DETAIL) as ConversationDetails
    }


    /**
     * Built by ViewModelFactoryHelper from the application and the launch extras; as with any
     * viewModels() delegate, the instance outlives configuration changes.
     */
    private val mViewModel: GroupInfoViewModel by viewModels {
        ViewModelFactoryHelper.create(application, intent.extras)
    }

    private lateinit var mAdapter: OccupantListAdapter

    private lateinit var mPermissionsValidator: PermissionsFragment

    private lateinit var leaveGroup: TextView
    private lateinit var clearConversation: TextView
    private lateinit var mImageChooserManager: ImageChooserManager
    private lateinit var backgroudAvatar: ImageView
    private lateinit var rlMedia: RelativeLayout
    private lateinit var rlSearchChatHistory: RelativeLayout
    private lateinit var tvMediaCount: TextView

    /**
     * Copied from the view model on each participants emission; it picks the participant menu
     * array and whether the invite menu item is visible.
     */
    private var isAdmin = false
    /**
     * Kept from onCreateOptionsMenu so that updateInviteMenuItem can reach the invite item later;
     * while it is null, those updates have no effect.
     */
    private var optionsMenu: Menu? = null

    private lateinit var mToolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var etGroupName: TextView
    private lateinit var tvCount: TextView
    private lateinit var editName: ImageView
    private lateinit var mLayoutNotification: RelativeLayout
    private lateinit var mSwitchNotification: SwitchCompat


    override fun getThemeColor() = R.color.colorPrimaryDark

    /**
     * Only broadcasts whose room id equals mGroupId are acted on; all others are ignored.
     */
    private val leaveRoomReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false)
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id") == mGroupId) {

                if (success) {
                    // Uses the same result code as the delete path in clearConversation, then
                    // closes the screen.
                    setResult(1234)
                    finish()
                } else {
                    // The Snackbar is anchored to the participant list, which initRecyclerView
                    // sets before the receiver is registered in onCreate.
                    val view = recyclerView
                    Snackbar.make(view, "Failed to leave room", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun initPermissionsValidator() {
        // Reuses a PermissionsFragment already attached under this tag, as happens when the
        // fragment manager restores state, so that a second one is not added.
        val fragment = supportFragmentManager.findFragmentByTag(PermissionsFragment.fragmentTag)
        if (fragment == null) {
            mPermissionsValidator = PermissionsFragment.newInstance()
            supportFragmentManager
                    .beginTransaction()
                    .add(mPermissionsValidator, PermissionsFragment.fragmentTag)
                    .commit()
        } else {
            mPermissionsValidator = fragment as PermissionsFragment
        }
    }

    private val optionsClickListener =
            DialogInterface.OnClickListener { dialog, which -> onImageSourceSelected(dialog, which) }

    private fun onImageSourceSelected(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // request code for the chosen source, checked again in onActivityResult
        val actionType = if (which != 0) 291 else 294
        // A fresh manager is made for each selection; onActivityResult builds one itself if this
        // field was never set in the current instance.
        mImageChooserManager =
                ImageChooserManager(this, actionType, FileUtils.getImageDirectory().path, false, DeviceFeatures.useScopedStorage())
        mImageChooserManager.setImageChooserListener(imageChooserListener)
        // A failure to start the chooser is printed and the user gets a short message.
        try {
            mImageChooserManager.choose()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Unable to open image chooser", Toast.LENGTH_SHORT).show()
        }

    }

    private fun openEditGroupName() {
        val intent = Intent(this, EditGroupNameDialogActivity::class.java)
        // The name comes from the displayed text, which the group observer keeps current, not from
        // the launch intent.
        intent.putExtra(CONVERSATION_DETAIL, mViewModel.conversationDetails)
        intent.putExtra(GROUP_NAME, getGroupNameText())
        startActivity(intent)
    }

    private fun showImageOptions() {
        // The source dialog appears only after the permission is granted; a denial leaves the
        // screen unchanged.
        mPermissionsValidator.requestPermission(
                1,
                object : PermissionRequester.Callback {
                    override fun onPermissionGranted() {
                        AppUtils.createAlertDialogBuilder(this@GroupInfoActivity)
                                .setItems(resources.getStringArray(R.array.image_options), optionsClickListener)
                                .create()
                                .show()
                    }

                    override fun onPermissionDenied() {

                    }
                }
        )
    }

    private fun openContactInfo(jid: String) {
        (application as FrsipApplication).showNotification(this, jid)
    }


    /**
     * Asks for confirmation, and on Delete has the view model delete the group; the callback then
     * sets the result and finishes.
     */
    private fun clearConversation() {
        val viewInflated = layoutInflater.inflate(R.layout.alert_dialog_layout, null)
        val builder = AppUtils.createAlertDialogBuilder(this)
        builder.setTitle(R.string.delete_group).setMessage(R.string.delete_group_message)
        builder.setPositiveButton(R.string.delete) { _, _ ->
            mViewModel.deleteGroup {
                setResult(1234)
                finish()
            }
            // Runs right after deleteGroup is called, before its callback fires, so later LiveData
            // changes no longer reach these views.
            removeObservers()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.setView(viewInflated)
        builder.create().show()
    }

    private fun getConversationDetails(): ConversationDetails {
        return mConversationDetail
    }

    private fun getGroupNameText(): String {
        return etGroupName.text.toString()
    }

    private fun initNotificationSwitch() {
        val switchCompat = findViewById<SwitchCompat>(R.id.scNotification)
        val isNotificationEnabled = Messaging.isGroupNotificationEnabled(this, mGroupId, mServerName)
        // The stored state is applied before the listener is attached, so loading it does not
        // write it back through setNotificationEnabled.
        switchCompat.isChecked = isNotificationEnabled
        // The listener reads mSwitchNotification rather than its own argument; that field is
        // assigned on the next line, before any user change can fire.
        switchCompat.setOnCheckedChangeListener { _, _ -> Messaging.setNotificationEnabled(this, mGroupId, mServerName, mSwitchNotification.isChecked()) }
        mSwitchNotification = switchCompat
        val layout = findViewById<RelativeLayout>(R.id.rlNotification)
        // Tapping anywhere on the row toggles the switch, which fires the listener above and
        // stores the new value.
        layout.setOnClickListener { mSwitchNotification.toggle() }
        mLayoutNotification = layout

        // When the setting is hidden, only the row disappears; the switch state has still been
        // loaded and wired.
        if (DeviceFeatures.isNotificationSettingHidden()) {
            mLayoutNotification.setVisibility(View.GONE)
        }
    }

    private fun initToolbar() {
        mToolbar = findViewById(R.id.tb_chat_list)
        setupToolbar(mToolbar)
        val actionBar = supportActionBar
        // The toolbar title is turned off; the group name is shown in its own view in the layout.
        actionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun initRecyclerView() {
        mAdapter = OccupantListAdapter(this)

        val view = findViewById<RecyclerView>(R.id.groupOccupants)
        view.adapter = mAdapter
        view.layoutManager = LinearLayoutManager(this)
        view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView = view

        // The adapter reports a row index, and showParticipantMenu resolves it to a participant
        // through the view model.
        mAdapter.setClickListener { i -> showParticipantMenu(i) }
    }

    private fun initViews() {
        etGroupName = findViewById(R.id.groupName)
        tvCount = findViewById(R.id.tvParticipants)
        editName = findViewById(R.id.edit_group_name)
        leaveGroup = findViewById(R.id.leaveGroup)
        clearConversation = findViewById(R.id.clearConversation)
        backgroudAvatar = findViewById(R.id.detail_image)
        rlMedia = findViewById(R.id.rlMedia)
        rlSearchChatHistory = findViewById(R.id.rlSearchChatHistory)
        tvMediaCount = findViewById(R.id.tvMediaCount)

        // Starts with the name from the intent; it is replaced once the group LiveData emits.
        etGroupName.text = mGroupName

        editName.setOnClickListener(this)
        leaveGroup.setOnClickListener(this)
        clearConversation.setOnClickListener(this)
        backgroudAvatar.setOnClickListener(this)
        rlMedia.setOnClickListener(this)
        rlSearchChatHistory.setOnClickListener(this)
    }

    private fun observeViewModel() {
        mViewModel.run {
            // group and participants are nullable on the view model; when either is null it is not
            // observed, and the name or list keeps its initial state.
            group?.observe(this@GroupInfoActivity, Observer { group ->
                etGroupName.text = group.name
            })

            participants?.observe(this@GroupInfoActivity, Observer { participants ->
                participants?.let {
                    updateParticipantCount()
                    mAdapter.setParticipants(it)

                    // The admin flag, leave/clear buttons and invite item are recomputed on every
                    // emission, so a change of role or membership updates them.
                    isAdmin = mViewModel.isCurrentUserAdmin
                    updateLeaveVisibility(mViewModel.hasLocalMessages())

                    updateInviteMenuItem(isAdmin)
                }
            })

            conversationDetailsLive.observe(this@GroupInfoActivity, Observer {
                // The emitted value is not used; any change to the conversation details just
                // reloads the avatar into the header image.
                mViewModel.loadAvatar(backgroudAvatar)
            })

            totalAttachmentCount.observe(this@GroupInfoActivity, Observer {
                tvMediaCount.text = "$it"
            })

            lastAttachmentIndex.observe(this@GroupInfoActivity, Observer {
            })
        }
    }

    /**
     * Shows the leave group and edit name buttons when [currentUserSendMessage] is true,
     * otherwise the clear conversation button.
     */
    private fun updateLeaveVisibility(currentUserSendMessage: Boolean) {
        leaveGroup!!.visibility = if (currentUserSendMessage) View.VISIBLE else View.GONE
        clearConversation!!.visibility = if (!currentUserSendMessage) View.VISIBLE else View.GONE
        editName!!.visibility = if (currentUserSendMessage) View.VISIBLE else View.GONE
    }

    /**
     * With five participants the label reads the group_participants string followed by " (5)"; a
     * null or empty list shows the bare string.
     */
    fun updateParticipantCount() {
        var text: String
        val participants = mViewModel.participants?.value
        if (participants != null && participants.isNotEmpty()) {
            text = getString(R.string.group_participants) + " (${participants.size})"
        } else {
            text = getString(R.string.group_participants)
        }
        tvCount.text = text
    }

    fun showParticipantMenu(index: Int) {
        val participantUser = mViewModel.getParticipant(index)
        val user = participantUser?.user
        // Tapping the current user's own row opens no menu.
        if (user != null && user.isSelf(this))
            return

        val choices: Int
        // This local flag is the tapped participant's role, while this.isAdmin is the current
        // user's role.
        val isAdmin = participantUser?.participant?.isAdmin ?: false
        // An admin tapping another admin gets participant_info_no_admin, an admin tapping a
        // non-admin gets participant_info_admin, and a non-admin always gets participant_info; the
        // actions below are chosen by item position only.
        choices = when {
            this.isAdmin && isAdmin -> R.array.participant_info_no_admin
            this.isAdmin -> R.array.participant_info_admin
            else -> R.array.participant_info
        }
        val builder = AppUtils.createAlertDialogBuilder(this)
        val name = user?.getName(this)
        builder.setTitle(name)
                .setItems(choices) { _, which ->
                    when (which) {
                        0 // View contact info
                        -> {
                            val group = mViewModel.group.value
                            // Contact info is refused when the group or the tapped user is
                            // cross-site, checked in that order.
                            val isCrossSite = group?.isCrosssite(this) ?: false
                            if (isCrossSite
                                    || (participantUser != null && participantUser.user != null && participantUser.user!!.isCrosssite(this))) {
                                val toast = Toast.makeText(this,
                                        R.string.view_crosssite_contact_info_not_allowed,
                                        Toast.LENGTH_SHORT)
                                toast.show()
                                toast.show()
                            } else {
                                // With no user, an empty id is passed on to openContactInfo.
                                val toView =
                                        if (participantUser == null || participantUser.user == null) "" else participantUser.user!!.id
                                openContactInfo(toView ?: "")
                            }
                        }

                        // The row index is passed as is, so it must still match the view model's
                        // participant order when the item is chosen.
                        1 -> mViewModel.kickUser(index)

                        2 -> {
                            // Same cross-site check as for item 0, but with a different message;
                            // only when it passes is the participant made admin.
                            val groupCrossSite = mViewModel.group.value?.isCrosssite(this)
                                    ?: false
                            if (groupCrossSite
                                    || (participantUser != null && participantUser.user != null && participantUser.user!!.isCrosssite(this))) {
                                val toast = Toast.makeText(this,
                                        R.string.cannot_do_this_action_for_remote_groupchat,
                                        Toast.LENGTH_SHORT)
                                toast.show()
                                toast.show()
                            } else {
                                mViewModel.makeUserAdmin(index)
                            }
                        }
                    }
                }
                .show()
    }

    fun openInvite() {
        val intent = Intent(this, CreateConversationActivity::class.java)
        // participantsValue must be an ArrayList at runtime for this cast to succeed; request code
        // 0 is not handled in onActivityResult.
        intent.putExtra("CreateConversationActivity.Participant.User", mViewModel.participantsValue as ArrayList<ParticipantUser>)
        intent.putExtra("CreateConversationActivity.GROUP", mViewModel.conversationDetails?.group)
        intent.putExtra("CreateConversationActivity.TYPE", 2)
        startActivityForResult(intent, 0)
    }

    fun openMedia() {
        // Returns when the index is -1 or the count is 0; a null value passes both checks.
        if (mViewModel.lastAttachmentIndex.value == -1) return
        if (mViewModel.totalAttachmentCount.value == 0) return

        val intent = Intent(this, AttachmentActivity::class.java).apply {
            // A null index falls back to 0; with index 3, messages[3] is sent as the message extra
            // together with position -2.
            val lastUnreadPosition = mViewModel.lastAttachmentIndex.value ?: 0
            val firstMessage = mViewModel.messages.value?.let {
                // The index must be within the messages list, and a null list makes firstMessage
                // null before the Serializable cast.
                it[lastUnreadPosition]
            }
            putExtra("extra_messages", firstMessage as Serializable)
            putExtra("extra_position", -2)
            putExtra("extra_file_provider_package", DeviceFeatures.getFileProviderAuthority())
            putExtra("extra_status_color", R.color.colorPrimaryDark)
            putExtra("extra_theme_color", R.color.colorPrimary)
            putExtra("extra_conversation_detail",
                    mViewModel.conversationDetailsLive.value as Serializable)
        }
        startActivity(intent)
    }

    fun openSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        // Uses the ConversationDetails from the intent, not the one held by the view model.
        intent.putExtra(SearchActivity.conversationIdExtraKey, getConversationDetails().conversation?.uid)
        startActivity(intent)
    }

    /**
     * Detaches this activity from every view-model LiveData it could be observing;
     * clearConversation calls it once deletion has started.
     */
    fun removeObservers() {
        mViewModel.run {
            group?.removeObservers(this@GroupInfoActivity)
            participants?.removeObservers(this@GroupInfoActivity)
            conversationDetailsLive.removeObservers(this@GroupInfoActivity)
            messages.removeObservers(this@GroupInfoActivity)
            totalAttachmentCount.removeObservers(this@GroupInfoActivity)
            lastAttachmentIndex.removeObservers(this@GroupInfoActivity)
        }
    }

    /**
     * Sets the header image directly, separate from the view model's loadAvatar path.
     */
    fun setBackgroundAvatar(bitmap: Bitmap) {
        backgroudAvatar.setImageBitmap(bitmap)
    }

    /**
     * The participants observer passes the admin flag here, so the invite item is shown only to
     * admins.
     */
    fun updateInviteMenuItem(hasLocalMessages: Boolean) {
        optionsMenu?.findItem(R.id.invite)?.isVisible = hasLocalMessages
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two chooser codes from onImageSourceSelected are handled here; every other
        // result goes only to super.
        if (requestCode == 294
                || requestCode == 291) {
            if (resultCode == RESULT_OK) {
                // If the activity was recreated while the chooser was open, the field is unset; a
                // manager is rebuilt with the returned request code so that submit can process the
                // result.
                if (!::mImageChooserManager.isInitialized) {
                    mImageChooserManager =
                            ImageChooserManager(this, requestCode, FileUtils.getImageDirectory().path, false, DeviceFeatures.useScopedStorage())
                    mImageChooserManager.setImageChooserListener(imageChooserListener)
                }
                mImageChooserManager.submit(requestCode, data)
            }
        }
    }

    private val imageChooserListener = object : ImageChooserListener {

        // The coroutine is bound to the activity's lifecycle, and withContext(Main) makes sure the
        // AsyncTask is started from the main thread.
        override fun onImageChosen(chosenImage: ChosenImage) {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    UploadAvatarTask(
                            this@GroupInfoActivity,
                            chosenImage,
                            "image/jpeg",
                            mViewModel.group?.value
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }

        // Chooser errors are only logged; the user gets no message.
        override fun onError(reason: String) {
            Logger2.error("Error: $reason")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail_page_v2)
        // Order matters: mAdapter and recyclerView must exist before observeViewModel and the
        // receiver use them, and the views before their observers fire.
        initRecyclerView()
        initViews()
        initToolbar()
        initNotificationSwitch()
        observeViewModel()
        initPermissionsValidator()

        // Presence is observed only when this version check passes; null maps are skipped so the
        // adapter keeps the last presences it received.
        if (AppUtils.isLoginVersionAtLeast53(this)) {
            val presenceHelper = PresenceHelper.getInstance(this)
            presenceHelper.presenceData.observe(this, Observer { presenceMap ->
                if (presenceMap == null)
                    return@Observer
                mAdapter.setPresences(presenceMap)
            })
        }
        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(leaveRoomReceiver,
                        IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stored before inflating so later calls to updateInviteMenuItem can reach the invite
        // item.
        optionsMenu = menu
        menuInflater.inflate(R.menu.menu_toolbar_group_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.invite) {
            openInvite()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.edit_group_name -> {
                openEditGroupName()
            }
            R.id.leaveGroup -> {
                // The leave button hands off to the view model's openGroupChat; leaveRoomReceiver
                // closes this screen when a matching successful broadcast arrives.
                mViewModel.openGroupChat(this)
            }
            R.id.clearConversation -> {
                clearConversation()
            }
            R.id.detail_image -> {
                showImageOptions()
            }
            R.id.rlMedia -> openMedia()
            R.id.rlSearchChatHistory -> openSearch()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys read by the lazy properties; openEditGroupName reuses
         * CONVERSATION_DETAIL and GROUP_NAME for the edit screen.
         */
        private const val GROUP_ID = "group_id"
        private const val GROUP_NAME = "group_name"
        private const val SERVER_NAME = "server_name"
        private const val CONVERSATION_DETAIL = "conversation_detail"
    }
}
