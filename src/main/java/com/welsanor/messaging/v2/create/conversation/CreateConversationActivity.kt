/*
 * Runs one screen for three jobs, chosen by the integer "CreateConversationActivity.TYPE" extra:
 * starting a chat (0), building a group that begins with the local user (1), or adding
 * participants to an existing group (2). onCreate reads the type, attaches a headless permissions
 * fragment, then runs toolbar, view and view-model setup in that order. The shared
 * CreateConversationViewModel holds the selected users and group name; its selectedImUsersLive
 * drives refreshSelectedContacts, which rebuilds the chip row, the save menu and the member
 * counter. Server tabs swap the fragment container between a local contact fragment and a
 * linked-server fragment that share that view model. An optional group avatar is picked through
 * ImageChooserManager, previewed through the handler, and uploaded once the view model reports the
 * generated room id through its callback.
 */
package com.welsanor.messaging.v2.create.conversation

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.google.android.material.tabs.TabLayout
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppUtils
import unnamed.BitmapDecoder
import androidx.core.content.ContextCompat
import com.welsanor.messaging.databinding.CreateConversationBinding
import unnamed.DeviceFeatures
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.FileUtils
import unnamed.MemberLimits
import unnamed.ImUser
import com.kbeanie.imagechooser.api.ChosenImage
import com.kbeanie.imagechooser.api.ImageChooserListener
import com.kbeanie.imagechooser.api.ImageChooserManager
import unnamed.ImageLoader2
import unnamed.AvatarLoader
import unnamed.KeyboardHelper
import unnamed.LinkedServerFragment
import unnamed.Logger2
import unnamed.PermissionRequester
import unnamed.PermissionsFragment
import unnamed.UploadAvatarTask
import unnamed.ViewModelFactoryHelper
import unnamed.invisible
import unnamed.show

/**
 * Used as create group, add participants empty or create chat empty
 */
class CreateConversationActivity : IMBaseActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener, View.OnClickListener, CreateConversationViewModel.CreateConversationCallback {

    companion object {
    }

    /**
     * Built lazily on first access through a factory given the application and the intent extras,
     * so the first use in setupViews creates it; as a regular ViewModel it outlives configuration
     * changes.
     */
    private val viewModel: CreateConversationViewModel by viewModels {
        ViewModelFactoryHelper.create(application, intent.extras)
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread, so posted runnables touch views on the UI thread.
     */
    private val handler = Handler()

    // <ViewBinding>
    private lateinit var viewBinding: CreateConversationBinding
    /**
     * Created each time an image option is picked, or in onActivityResult when the activity was
     * recreated while the chooser was open; that path relies on the isInitialized check, which
     * needs lateinit.
     */
    private lateinit var imageChooserManager: ImageChooserManager
    /**
     * Holds either a freshly added headless fragment or the one the fragment manager restored, so
     * only one instance is attached per activity.
     */
    private lateinit var permissionsValidator: PermissionsFragment
    /**
     * Built in setupViews over the group name field, the emoji panel and its toggle view, with
     * null for the fourth argument.
     */
    private lateinit var emojiconController: KeyboardHelper

    // <View>
    private lateinit var selectedContactsLayout: ViewGroup
    private lateinit var toolbar: Toolbar
    private lateinit var memberCounterTextView: TextView
    private lateinit var emojiconLayout: LinearLayout
    private lateinit var groupDetailsLayout: RelativeLayout
    private lateinit var groupNameInput: EditText
    private lateinit var emoticonShowView: View
    private lateinit var groupAvatarLayout: ViewGroup
    private lateinit var avatarView: ImageView

    // <State>
    private lateinit var chosenImage: ChosenImage
    /**
     * Cancelled in onStop whenever it is non-null.
     */
    private var uploadTask: UploadAvatarTask? = null
    /**
     * Read from the intent with a default of 0; a value other than 0, 1 or 2 leaves both the title
     * and the per-type visibility setup untouched.
     */
    private var type = 0
    /**
     * Forwards the index of the tapped entry in the image options dialog.
     */
    private val imageOptionsListener = DialogInterface.OnClickListener { di, i ->
        onImageOptionSelected(di, i)
    }
    /**
     * Posted rather than called directly so decoding and setting the bitmap run on the handler's
     * thread, whatever thread delivered the chosen image.
     */
    private val avatarUpdater = Runnable {
        updateAvatarImage()
    }
    private val imageChooserListener = object : ImageChooserListener {
        // runOnUiThread lets this show the dialog from any caller thread; it runs at once when
        // already on the UI thread, as in the catch block of onImageOptionSelected.
        override fun onError(reason: String) {
            runOnUiThread {
                AppUtils.createAlertDialogBuilder(this@CreateConversationActivity).setMessage(reason).setPositiveButton(R.string.ok, null).create().show()
            }
        }

        // Stores the image before posting, so the runnable reads the new value; until this first
        // runs chosenImage is uninitialized, which onGroupCreationStarted checks to skip the
        // upload.
        override fun onImageChosen(image: ChosenImage) {
            this@CreateConversationActivity.chosenImage = image
            handler.post(avatarUpdater)
        }
    }

    /**
     * The binding is inflated before the type is read, and setContentView must run before
     * setupToolbar and setupViews, because both look views up with findViewById on the activity;
     * setupViews also needs the type.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewBinding = CreateConversationBinding.inflate(layoutInflater)
        type = intent.getIntExtra("CreateConversationActivity.TYPE", 0)

        initPermissionsValidator()

        // Phones get a fixed orientation, landscape when the application reports landscape-only
        // and sensor portrait otherwise; tablets keep the default.
        if (!DeviceFeatures.isTablet(this)) {
            requestedOrientation = if ((application as MessagingApplication).isLandscapeOnly()) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
        setContentView(viewBinding.root)
        setupToolbar()
        setupViews()
        setupViewModel()
    }

    /**
     * Finds the permissions fragment by its tag before adding one, because after recreation the
     * fragment manager restores added fragments and a second add would attach a duplicate.
     */
    private fun initPermissionsValidator() {
        val supportFragmentManager = supportFragmentManager
        val fragment = supportFragmentManager.findFragmentByTag(PermissionsFragment.fragmentTag)
        if (fragment == null) {
            permissionsValidator = PermissionsFragment.newInstance()
            supportFragmentManager.beginTransaction().add(
                permissionsValidator,
                PermissionsFragment.fragmentTag
            ).commit()
        } else {
            permissionsValidator = fragment as PermissionsFragment
        }
    }

    /**
     * Decodes the chosen file into a bitmap and shows it in the avatar view; it depends on
     * chosenImage being set, which holds because it runs only from avatarUpdater after
     * onImageChosen assigns it.
     */
    private fun updateAvatarImage() {
        val file: File = File(chosenImage.filePath)

        avatarView.setImageBitmap(BitmapDecoder.decodeFile(file, 0, 0))
    }

    /**
     * Index 0 of the image options maps to request code 294 and any other index to 291; the same
     * code is given to the manager and later matched in onActivityResult. A new manager is built
     * on every pick so its code matches the latest choice.
     */
    private fun onImageOptionSelected(
        di: DialogInterface,
        i: Int
    ) {
        // Closing dialog
        di.dismiss()
        val requestType =
            if (i == 0) 294 else 291

        imageChooserManager = ImageChooserManager(
            this,
            requestType,
            FileUtils.getImageDirectory().path,
            true,
            DeviceFeatures.imageChooserOption()
        )
        imageChooserManager.setImageChooserListener(imageChooserListener)

        // choose() is wrapped so any failure starting the chooser is reported through the same
        // listener as chooser errors.
        try {
            // Failures from choose are printed and reported to the user in a dialog.
            imageChooserManager.choose()
        } catch (e: Exception) {
            e.printStackTrace()
            imageChooserListener.onError(e.message ?: e.toString())
        }
    }

    /**
     * Types 0 and 1 both show the add_chat title and type 2 shows add_participants; setupViews
     * assigns the same titles per type, so both places must change together.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        when (type) {
            0 -> {
                supportActionBar?.title = getString(R.string.add_chat)
            }
            1 -> {
                supportActionBar?.title = getString(R.string.add_chat)
            }
            2 -> {
                supportActionBar?.title = getString(R.string.add_participants)
            }
        }
    }

    /**
     * Binds views, applies per-type state, builds the server tabs and contact tabs, shows the
     * local contact fragment first and streams the group name into the view model.
     */
    private fun setupViews() {
        // Inside this block serverTabs and tlContacts come from the binding, while findViewById
        // resolves to the activity's method.
        with(viewBinding) {
            selectedContactsLayout = findViewById(R.id.llSelectedContacts)
            memberCounterTextView = findViewById(R.id.tv_group_member_counter)
            emojiconLayout = findViewById(R.id.flEmojicon)
            groupDetailsLayout = findViewById(R.id.rlGroupDetails)
            groupNameInput = findViewById(R.id.groupName)
            emoticonShowView = findViewById(R.id.emoticonShow)
            emojiconController = KeyboardHelper(
                this@CreateConversationActivity,
                groupNameInput,
                emojiconLayout,
                null,
                emoticonShowView
            )
            groupAvatarLayout = findViewById(R.id.groupAvatarLayout)

            groupAvatarLayout.setOnClickListener(this@CreateConversationActivity)
            avatarView = findViewById(R.id.groupAvatarImageView)

            when (type) {
                1 -> {
                    supportActionBar?.title = getString(R.string.add_chat)
                    // Create group adds the local user to the selected users
                    selectedContactsLayout.visibility = View.VISIBLE
                    groupDetailsLayout.visibility = View.GONE
                    // Seeds the selection with the current user, so a new group starts with one
                    // member and the counter stays hidden until a second is picked.
                    val selectedUsers = arrayListOf<User>()
                    selectedUsers.add(Messaging.getCurrentUser(this@CreateConversationActivity))
                    viewModel.selectedUsers = selectedUsers
                }
                0 -> {
                    supportActionBar?.title = getString(R.string.add_chat)
                    // Add chat does not need group member count and avatar
                    selectedContactsLayout.visibility = View.GONE
                    groupDetailsLayout.visibility = View.GONE
                }
                2 -> {
                    supportActionBar?.title = getString(R.string.add_participants)
                    // Add participants does not need group member count and avatar
                    selectedContactsLayout.visibility = View.GONE
                    groupDetailsLayout.visibility = View.GONE

                    // Type 2 requires both serializable extras, the participant list and the
                    // group; a missing or differently typed extra makes the cast throw.
                    viewModel.participants = intent.getSerializableExtra("CreateConversationActivity.Participant.User") as ArrayList<ParticipantUser>
                    viewModel.setGroup(intent.getSerializableExtra("CreateConversationActivity.GROUP") as Group)
                }
            }

            if (type == 0) {
                selectedContactsLayout.visibility = View.GONE
                groupDetailsLayout.visibility = View.GONE
            }

            // The server tabs appear only when DomainManager reports domains.
            serverTabs.visibility =
                if (DomainManager.hasDomains(baseContext)) LinearLayout.VISIBLE else LinearLayout.GONE
            serverTabs.setTabTextColors(
                ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
                ContextCompat.getColor(baseContext, R.color.selectedTabTextColor),
            )
            serverTabs.setSelectedTabIndicatorColor(
                ContextCompat.getColor(
                    baseContext,
                    R.color.selectedTabTextColor
                )
            )
            // Tabs are added local first, then linked; TabSelectionListener compares the selected
            // tab against these two instances by identity.
            val localServerTab: TabLayout.Tab = serverTabs.newTab().setText(R.string.local_server)
            val linkedServerTab: TabLayout.Tab = serverTabs.newTab().setText(R.string.linked_server)
            serverTabs.addTab(localServerTab)
            serverTabs.addTab(linkedServerTab)
            serverTabs.addOnTabSelectedListener(TabSelectionListener(localServerTab, this@CreateConversationActivity, linkedServerTab))

            tlContacts.setTabTextColors(
                ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
                ContextCompat.getColor(baseContext, R.color.selectedTabTextColor),
            )
            tlContacts.setSelectedTabIndicatorColor(
                ContextCompat.getColor(
                    baseContext,
                    R.color.selectedTabTextColor
                )
            )

            // The view model configures tlContacts and publishes its visible tabs as LiveData;
            // every emitted list is appended to tlContacts through addContactTabs.
            viewModel.setupTabs(tlContacts)
            viewModel.getVisibleTabs().observe(this@CreateConversationActivity) {
                addContactTabs(it)
            }

            // Contact tab changes are handed to the view model; reselecting or unselecting does
            // nothing.
            tlContacts.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    viewModel.onTabSelected(tab)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
            // Adding the first tab to an empty TabLayout selects it before the listener is
            // registered, so no selection callback fires and the local fragment must be shown
            // explicitly.
            showLocalServerFragment()

            groupNameInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The name is pushed on every change, so the view model always holds the
                    // current field text.
                    viewModel.setGroupName(s.toString())
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
        }
    }

    private fun addContactTabs(tabs: ArrayList<TabLayout.Tab>) {
        for (tab in tabs) {
            viewBinding.tlContacts.addTab(tab)
        }
    }

    /**
     * Registers this activity as the callback for launchConversation and onGroupCreationStarted,
     * and binds both observers to its lifecycle.
     */
    private fun setupViewModel() {
        with(viewModel) {
            setCreateConversationCallback(this@CreateConversationActivity)

            // Every change to the selected users rebuilds the chip row; the value is read inside
            // refreshSelectedContacts.
            selectedImUsersLive.observe(this@CreateConversationActivity) {
                refreshSelectedContacts()
            }
            // Null error messages are ignored; any other value is shown in an OK dialog.
            getErrorMessageLive().observe(this@CreateConversationActivity) {
                it?.let {
                    AppUtils.createAlertDialogBuilder(this@CreateConversationActivity).setMessage(it).setPositiveButton(R.string.ok, null).create().show()
                }
            }
        }
    }

    /**
     * Removing the user from the view model updates selectedImUsersLive, whose observer rebuilds
     * the chips.
     */
    private fun onContactRemoveClicked(selectedUser: ImUser, v: View) {
        viewModel.removeSelectedImUser(selectedUser)
    }

    /**
     * Opens the message list with the details under "conversation_detail" and finishes, so back
     * from the conversation does not return here.
     */
    override fun launchConversation(conversationDetails: ConversationDetails) {
        val intent = Intent(this@CreateConversationActivity, MessageListActivity::class.java)
        intent.putExtra("conversation_detail", conversationDetails)
        startActivity(intent)
        finish()
    }

    /**
     * Emoji input and backspace both act on the group name field.
     */
    override fun onEmojiconClicked(emojicon: Emojicon) {
        EmojiconsFragment.input(groupNameInput, emojicon)
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(groupNameInput)
    }

    override fun getThemeColor(): Int {
        return R.color.colorPrimaryDark
    }

    /**
     * Handles only the two chooser request codes with RESULT_OK. If the activity was recreated
     * while the chooser was open, the manager is rebuilt with the returned request code and
     * listener before submit hands it the result data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 294 || requestCode == 291) && resultCode == RESULT_OK) {
            if (!::imageChooserManager.isInitialized) {
                imageChooserManager = ImageChooserManager(
                    this,
                    requestCode,
                    FileUtils.getImageDirectory().path,
                    true,
                    DeviceFeatures.imageChooserOption()
                )
                imageChooserManager.setImageChooserListener(imageChooserListener)
            }
            imageChooserManager.submit(requestCode, data)
        }
    }

    /**
     * Back first closes the emoji panel when it is visible; only otherwise does normal back
     * handling run.
     */
    override fun onBackPressed() {
        if (emojiconLayout.visibility == View.VISIBLE) {
            emojiconLayout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the avatar layout registers this listener, so it is the only id handled.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.groupAvatarLayout -> {
                showImageOptions()
            }
        }
    }

    /**
     * Nested class holding an explicit activity reference; the outer class's private show methods
     * are reachable from it.
     */
    class TabSelectionListener(
        private val localServerTab: TabLayout.Tab,
        private val activity: CreateConversationActivity,
        private val linkedServerTab: TabLayout.Tab,
    ) :
        TabLayout.OnTabSelectedListener {
        /**
         * Tabs other than the two stored instances are only logged as unknown.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab == localServerTab) {
                Logger2.info("onTabSelected: localServerTab")

                activity.showLocalServerFragment()
            } else if (tab == linkedServerTab) {
                Logger2.info("onTabSelected: linkedServerTab")

                activity.showLinkedServerFragment()
            } else {
                Logger2.error("onTabSelected: unknown")
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    /**
     * The save item is inflated only while the selection is non-empty; refreshSelectedContacts
     * invalidates the menu on each change, so this reruns. Returning true still displays the menu
     * when no item was inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!viewModel.selectedImUsersLive.value.isNullOrEmpty()) {
            menuInflater.inflate(R.menu.menu_create_groupchat, menu)
        }

        return true
    }

    /**
     * On selecting action bar icons
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow goes through onBackPressed, so it closes an open emoji panel before
        // leaving. Save asks the view model to create the group, with results arriving through the
        // callback; super runs for both items.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_save) {
            viewModel.createGroupConversation()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks the permissions fragment for permission 1 and shows the image options dialog only on
     * grant; denial does nothing.
     */
    private fun showImageOptions() {
        permissionsValidator.requestPermission(1, object : PermissionRequester.Callback {
            override fun onPermissionDenied() {}

            override fun onPermissionGranted() {
                AppUtils.createAlertDialogBuilder(this@CreateConversationActivity).setItems(resources.getStringArray(R.array.image_options),
                    imageOptionsListener).create().show()
            }
        })
    }

    /**
     * Hides the contact tabs and replaces the container with a new LinkedServerFragment built on
     * the shared view model; replace removes the previous fragment.
     */
    private fun showLinkedServerFragment() {
        with(viewBinding) {
            tlContacts.visibility = View.GONE
            this@CreateConversationActivity.findViewById<View>(R.id.flFragmentContainer).visibility = View.VISIBLE
            val fragment = LinkedServerFragment(viewModel)
            supportFragmentManager.beginTransaction().replace(R.id.flFragmentContainer, fragment).commit()
        }
    }

    /**
     * Contact tabs show only when DeviceFeatures allows them; a new IMContactFragment replaces
     * whatever fragment the container held.
     */
    private fun showLocalServerFragment() {
        with(viewBinding) {
            tlContacts.visibility = if (DeviceFeatures.showContactTabs(this@CreateConversationActivity)) View.VISIBLE else View.GONE
            this@CreateConversationActivity.findViewById<View>(R.id.flFragmentContainer).visibility = View.VISIBLE
            val fragment = IMContactFragment()
            supportFragmentManager.beginTransaction().replace(R.id.flFragmentContainer, fragment).commit()
        }
    }

    /**
     * Called only from refreshSelectedContacts with a non-empty list, so first() always finds an
     * element.
     */
    private fun updateMemberCounter(selectedContacts: ArrayList<ImUser>) {
        val memberCountText = memberCounterTextView
        val groupMembers = selectedContacts.size
        // The counter shows only with two or more members. The limit is 10 when the first selected
        // user is an SMS contact, and otherwise the configured maximum group size. For
        // example, 3 users with a limit of 10 shows "3/10" in white. At 10 of 10 the text turns
        // red.
        if (groupMembers > 1) {
            memberCountText.show()
            val limit =
                if (selectedContacts.first().isSms()) {
                    10
                } else {
                    MemberLimits.getMaxGroupMembers(memberCountText.context)
                }
            memberCountText.text = "$groupMembers/$limit"
            ImageLoader2.setTextColor(
                memberCountText,
                if (groupMembers < limit)
                    ContextCompat.getColor(application, R.color.white)
                else
                    ContextCompat.getColor(application, R.color.red)
            )
            memberCountText.show()
        } else {
            memberCountText.invisible()
        }
    }

    /**
     * Refreshes the menu first so the save item follows the selection, then rebuilds every chip
     * from scratch. A null or empty selection hides the row and leaves the group details and
     * counter as they were.
     */
    private fun refreshSelectedContacts() {
        invalidateOptionsMenu()

        val selectedContacts = viewModel.selectedImUsersLive.value
        val inflater = LayoutInflater.from(this)
        selectedContactsLayout.removeAllViews()

        if (!selectedContacts.isNullOrEmpty()) {
            selectedContactsLayout.visibility = View.VISIBLE

            for (selectedContact in selectedContacts) {
                val selectedContactSmall = inflater.inflate(R.layout.group_chat_selected_contact_new, selectedContactsLayout, false)
                val selectedContactPicture: ImageView = selectedContactSmall.findViewById(R.id.selectedContactPicture)
                val tvName: TextView = selectedContactSmall.findViewById(R.id.tvName)
                val ivDelete: ImageView = selectedContactSmall.findViewById(R.id.ivDelete)

                AppUtils.tintDrawable(
                    ivDelete.drawable,
                    ContextCompat.getColor(this@CreateConversationActivity, R.color.defaultTheme)
                )

                // The avatar comes from the contact's local photo when it uses one, otherwise from
                // its avatar URL.
                AvatarLoader.loadDefaultAvatar(this, selectedContactPicture, if (selectedContact.usesLocalPhoto()) {selectedContact.getLocalPhoto(this@CreateConversationActivity)} else {selectedContact.avatarUrl}, false)

                // An empty name falls back to the selected extension with its SMS prefix removed.
                val name = if (selectedContact.name.isEmpty())
                    AppUtils.removeSmsPrefix(selectedContact.getmSelectedExtension())
                else
                    selectedContact.name

                tvName.text = name

                // Tapping anywhere on a chip removes that contact from the selection.
                selectedContactSmall.setOnClickListener {
                    onContactRemoveClicked(selectedContact, it)
                }

                selectedContactsLayout.addView(selectedContactSmall)
            }

            // Hide group details if fewer than 2 selected contacts
            if (selectedContacts.size < 2) groupDetailsLayout.invisible() else groupDetailsLayout.show()

            // Show member counter if 2 or more selected contacts
            updateMemberCounter(selectedContacts)
        } else {
            selectedContactsLayout.visibility = View.GONE
        }
    }

    /**
     * Hides the soft keyboard for the focused window when the input method is active, then cancels
     * any upload still referenced.
     */
    override fun onStop() {
        super.onStop()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm!!.isActive && currentFocus != null && currentFocus!!.windowToken != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        uploadTask?.cancel(true)
    }

    /**
     * Uploads only when an avatar was chosen, as a JPEG tied to the generated room id. The task is
     * started on the Main dispatcher because an AsyncTask must be executed from the UI thread; its
     * work then runs on the thread pool executor.
     */
    override fun onGroupCreationStarted(generatedRoomJid: String) {
        if (::chosenImage.isInitialized) {
            val task =
                UploadAvatarTask(this@CreateConversationActivity, chosenImage, "image/jpeg", true, generatedRoomJid)
            uploadTask = task
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
            uploadTask = null
        }
    }
}
