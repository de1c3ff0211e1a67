/*
 * Runs one screen for three jobs chosen by an integer type from the intent: starting a chat,
 * creating a group chat with a name and avatar, or adding participants to an existing group.
 * onCreate reads the type, attaches a permissions fragment and fixes the orientation on phones,
 * then builds the toolbar, the views and the view-model wiring, in that order.
 * CreateConversationViewModel holds the selection state: its selectedImUsersLive list is observed
 * and redrawn as removable rows, and every group-name edit is pushed into it. For the avatar, a
 * tap asks for a permission and shows an options dialog. ImageChooserManager then picks an image,
 * which comes back through onActivityResult and is stored and shown. When the view model reports
 * that group creation has started, the stored image is uploaded, and launchConversation later
 * opens the message list and closes this screen.
 */
package com.welsanor.messaging.v2.create.conversation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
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
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.google.android.material.tabs.TabLayout
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AvatarLoader
import unnamed.AppUtils
import unnamed.BitmapDecoder
import androidx.core.content.ContextCompat
import unnamed.DeviceFeatures
import unnamed.FileUtils
import unnamed.PermissionsFragment
import unnamed.PermissionRequester
import unnamed.UploadAvatarTask
import com.kbeanie.imagechooser.api.ImageChooserManager
import com.kbeanie.imagechooser.api.ChosenImage
import com.kbeanie.imagechooser.api.ImageChooserListener
import unnamed.ImUser
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.KeyboardHelper
import com.welsanor.messaging.databinding.ActivityCreateConversationBinding
import unnamed.ViewModelFactoryHelper

/**
 * The activity passes itself as the emoji, click and view-model callback listener, so those
 * interface methods are entry points called from outside this class.
 */
class UChatCreateConversationActivity : IMBaseActivity(),
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        View.OnClickListener, CreateConversationViewModel.CreateConversationCallback {

    private lateinit var emojiconController: KeyboardHelper
    private lateinit var toolbar: Toolbar
    private lateinit var selectedContactsLayout: ViewGroup
    private lateinit var groupDetailsLayout: RelativeLayout
    private lateinit var emojiconLayout: LinearLayout
    private lateinit var groupNameInput: EditText
    private lateinit var emoticonShowView: View
    private lateinit var groupAvatarLayout: ViewGroup
    private lateinit var binding: ActivityCreateConversationBinding

    private lateinit var permissionsValidator: PermissionsFragment
    private lateinit var imageChooserManager: ImageChooserManager
    private lateinit var avatarView: ImageView

    /**
     * This is set only by imageChooserListener. onGroupCreationStarted checks isInitialized, so a
     * group created without choosing an image skips the upload.
     */
    private lateinit var chosenImage: ChosenImage
    /**
     * This is read from the intent extra with a default of 0. The value 1 also enables the save
     * menu and group details, 2 loads an existing group, and any unmatched value leaves the title
     * unset.
     */
    private var type: Int = 0
    private var uploadTask: UploadAvatarTask? = null

    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread.
     * Posting through it lets chooser callbacks update the avatar view safely from any thread.
     */
    private val handler = Handler()
    /**
     * The view model is created lazily on first access, which first happens in setupViews, after
     * the intent is available. The factory receives the intent extras.
     */
    private val viewModel: CreateConversationViewModel by viewModels {
        ViewModelFactoryHelper.create(application, intent.extras)
    }

    /**
     * The selected item index picks the request code: index 0 uses 294 and any other index uses
     * 291. onActivityResult accepts only these two codes, so they must stay in step.
     */
    private val imageOptionsListener = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        when (which) {
            // A new manager replaces the field on each choice, so the manager that later receives
            // the result was built for the request just made.
            0 -> imageChooserManager = ImageChooserManager(this, 294,
                    FileUtils.getImageDirectory().getPath(), true, DeviceFeatures.useScopedStorage()).apply {
                setImageChooserListener(imageChooserListener)
                try {
                    choose()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failure to start the chooser goes down the same alert path as chooser
                    // errors. When the exception has no message, its toString is shown instead.
                    imageChooserListener.onError(e.message ?: e.toString())
                }
            }


            else -> imageChooserManager = ImageChooserManager(this, 291,
                    FileUtils.getImageDirectory().getPath(), true, DeviceFeatures.useScopedStorage()).apply {
                setImageChooserListener(imageChooserListener)
                try {
                    choose()
                } catch (e: Exception) {
                    e.printStackTrace()
                    imageChooserListener.onError(e.message ?: e.toString())
                }
            }
        }
    }

    /**
     * The file is decoded with both extra arguments as 0 and then shown. This runs only after
     * chosenImage has been assigned, because the listener sets the field before posting.
     */
    private val avatarUpdater = Runnable {
        val file = File(chosenImage.filePath)
        avatarView.setImageBitmap(BitmapDecoder.decodeFile(file, 0, 0))
    }

    private val imageChooserListener = object : ImageChooserListener {
        override fun onImageChosen(image: ChosenImage) {
            this@UChatCreateConversationActivity.chosenImage = image
            handler.post(avatarUpdater)
        }

        override fun onError(reason: String) {
            // The alert is built on the UI thread because this callback is not assumed to arrive
            // there.
            runOnUiThread {
                AppUtils.createAlertDialogBuilder(this@UChatCreateConversationActivity).setMessage(reason)
                        .setPositiveButton(R.string.ok, null).create().show()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated before setContentView so that the views found later belong to
        // the same inflated tree.
        binding = ActivityCreateConversationBinding.inflate(layoutInflater)
        intent.apply {
            // The type must be read before setupToolbar and setupViews, because both of them
            // branch on it.
            this@UChatCreateConversationActivity.type = getIntExtra("CreateConversationActivity.TYPE", 0)
        }

        initPermissionsValidator()

        // Only non-tablet devices get a fixed orientation. Landscape is used when the application
        // says so, and sensor portrait otherwise.
        if (!DeviceFeatures.isTablet(this))
            requestedOrientation = if ((application as MessagingApplication).isLandscapeOnly())
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        setContentView(binding.root)
        setupToolbar()
        setupViews()
        setupViewModel()
    }

    /**
     * The fragment is looked up by its tag first, so a recreated activity reuses the existing
     * fragment instead of adding a second one. The field takes the instance at once, even though
     * commit runs asynchronously.
     */
    private fun initPermissionsValidator() {
        supportFragmentManager.apply {
            val tag = PermissionsFragment.fragmentTag
            var fragment = findFragmentByTag(tag) as PermissionsFragment?
            if (fragment == null) {
                fragment = PermissionsFragment.newInstance()
                beginTransaction()
                        .add(fragment, tag)
                        .commit()
            }
            permissionsValidator = fragment
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        when (type) {
            1 -> supportActionBar?.setTitle(getString(R.string.add_group_chat))
            2 -> supportActionBar?.setTitle(getString(R.string.add_participants))
            0 -> supportActionBar?.setTitle(getString(R.string.add_chat))
        }
    }

    private fun setupViews() {
        selectedContactsLayout = findViewById(R.id.llSelectedContacts)
        emojiconLayout = findViewById(R.id.flEmojicon)
        groupDetailsLayout = findViewById(R.id.rlGroupDetails)
        groupNameInput = findViewById(R.id.groupName)
        emoticonShowView = findViewById(R.id.emoticonShow)
        emojiconController = KeyboardHelper(this, groupNameInput, emojiconLayout, null, emoticonShowView)
        groupAvatarLayout = findViewById(R.id.groupAvatarLayout)
        groupAvatarLayout.setOnClickListener(this)
        avatarView = findViewById(R.id.groupAvatarImageView)
        // For type 1, the selection starts with the current user. Type 2 requires the participant
        // list and the group as serializable extras, because the casts throw when either one is
        // missing.
        when (type) {
            1 -> {
                supportActionBar?.setTitle(getString(R.string.add_group_chat))
                selectedContactsLayout.visibility = View.VISIBLE
                groupDetailsLayout.visibility = View.VISIBLE
                viewModel.selectedUsers = arrayListOf(Messaging.getCurrentUser(this))
            }
            2 -> {
                supportActionBar?.setTitle(getString(R.string.add_participants))
                selectedContactsLayout.visibility = View.GONE
                groupDetailsLayout.visibility = View.GONE
                viewModel.participants = intent.getSerializableExtra("CreateConversationActivity.Participant.User") as ArrayList<ParticipantUser>
                viewModel.setGroup(intent.getSerializableExtra("CreateConversationActivity.GROUP") as Group)

            }
            0 -> {
                supportActionBar?.setTitle(getString(R.string.add_chat))
                selectedContactsLayout.visibility = View.GONE
                groupDetailsLayout.visibility = View.GONE
            }
        }

        if (type == 0) {
            selectedContactsLayout.visibility = View.GONE
            groupDetailsLayout.visibility = View.GONE
        }

        binding.apply {
            // The tabs are shown only when DeviceFeatures allows contact tabs, but they are still
            // set up and filled either way.
            tlContacts.visibility = if (DeviceFeatures.showContactTabs(this@UChatCreateConversationActivity))
                View.VISIBLE
            else
                View.GONE

            tlContacts.setTabTextColors(
                    ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
                    ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
            )
            tlContacts.setSelectedTabIndicatorColor(ContextCompat.getColor(baseContext, R.color.selectedTabTextColor))

            // setupTabs runs before the observer is attached. Every list emitted later has each of
            // its tabs appended to tlContacts.
            viewModel.setupTabs(tlContacts)
            viewModel.getVisibleTabs().observe(this@UChatCreateConversationActivity) { contactTabs ->
                contactTabs.forEach { tlContacts.addTab(it) }
            }
            tlContacts.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    viewModel.onTabSelected(tab)
                }

            })

            // The contact fragment is placed in the container only when no domains exist;
            // otherwise the container stays as the layout defines it.
            if (!DomainManager.hasDomains(this@UChatCreateConversationActivity)) {
                findViewById<View>(R.id.flFragmentContainer).visibility = View.VISIBLE
                supportFragmentManager.beginTransaction()
                        .replace(R.id.flFragmentContainer, IMContactFragment())
                        .commit()
            }
            groupNameInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The whole current text goes to the view model on every change, so it always
                    // holds the latest name, including emoji inserted through onEmojiconClicked.
                    viewModel.setGroupName(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }
            })

        }

    }

    private fun setupViewModel() {
        viewModel.apply {
            // Registering the callback lets the view model call onGroupCreationStarted and
            // launchConversation on this activity.
            setCreateConversationCallback(this@UChatCreateConversationActivity)

            selectedImUsersLive.observe(this@UChatCreateConversationActivity) { contacts ->
                onSelectedContactsChanged(contacts)
            }
        }
    }

    /**
     * The argument is ignored, and updateSelectedContacts reads the current LiveData value again.
     */
    private fun onSelectedContactsChanged(contacts: MutableList<ImUser>?) {
        updateSelectedContacts()
    }

    private fun onContactRemoveClicked(contact: ImUser, v: View) {
        viewModel.removeSelectedImUser(contact)
    }

    /**
     * When the emoji panel is open, Back only hides the panel and stays on the screen; otherwise
     * Back closes the screen.
     */
    override fun onBackPressed() {
        if (emojiconLayout.visibility == View.VISIBLE) {
            emojiconLayout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up is routed through onBackPressed, so an open emoji panel closes before the screen
            // does. Save starts group creation, and super still provides the return value.
            android.R.id.home -> onBackPressed()
            R.id.action_save -> viewModel.createGroupConversation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only type 1 inflates the menu that holds the save action.
        if (type == 1)
            menuInflater.inflate(R.menu.menu_create_groupchat, menu)
        return true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.groupAvatarLayout -> {
                showImageOptions()
            }
        }
    }

    /**
     * The keyboard is hidden only when a view has focus and the input manager is active. Any
     * upload task still held in the field is then cancelled.
     */
    override fun onStop() {
        super.onStop()
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.windowToken?.let {
            if (inputManager.isActive)
                inputManager.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        this.uploadTask?.cancel(true)
    }

    /**
     * Example: a group with a chosen image reports its room jid. A task is built for that jid and
     * captured in task, and the field is set to null. The coroutine then runs the captured task on
     * the thread pool.
     */
    override fun onGroupCreationStarted(generatedRoomJid: String) {
        if (::chosenImage.isInitialized) {
            uploadTask = UploadAvatarTask(this, chosenImage, "image/jpeg", true, generatedRoomJid)
            // The field is cleared below before the coroutine runs, so the task is captured here
            val task = uploadTask
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    task!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
            uploadTask = null
        }
    }

    fun getImageOptionsListener(): DialogInterface.OnClickListener {
        return imageOptionsListener
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(groupNameInput, emojicon)
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(groupNameInput)
    }

    /**
     * When the permission is denied, nothing happens. When it is granted, the image options dialog
     * is shown with imageOptionsListener handling the choice.
     */
    fun showImageOptions() {
        permissionsValidator.requestPermission(1, object : PermissionRequester.Callback {
            override fun onPermissionDenied() {

            }

            override fun onPermissionGranted() {
                AppUtils.createAlertDialogBuilder(this@UChatCreateConversationActivity)
                        .setItems(resources.getStringArray(R.array.image_options), getImageOptionsListener())
                        .create().show()
            }

        })
    }

    /**
     * The list is rebuilt from scratch on each call. A null or empty list hides the layout.
     * Example: with three contacts, three rows are inflated. Tapping the second row asks the view
     * model to remove it, the observer fires, and two rows are drawn.
     */
    fun updateSelectedContacts() {
        val contacts = viewModel.selectedImUsersLive.value
        val inflater = LayoutInflater.from(this)
        selectedContactsLayout.removeAllViews()
        if (contacts.isNullOrEmpty()) {
            selectedContactsLayout.visibility = View.GONE
        } else {
            selectedContactsLayout.visibility = View.VISIBLE
            for (contact in contacts) {
                val layout = inflater.inflate(R.layout.group_chat_selected_contact_new, selectedContactsLayout, false)
                val pictureView = layout.findViewById<ImageView>(R.id.selectedContactPicture)
                val tvName = layout.findViewById<TextView>(R.id.tvName)
                val ivDelete = layout.findViewById<ImageView>(R.id.ivDelete)
                val drawable = ivDelete.drawable
                AppUtils.tintDrawable(drawable, ContextCompat.getColor(this, R.color.defaultTheme))
                // Contacts with a local photo load it, and the others load from their avatar URL.
                AvatarLoader.loadDefaultAvatar(this, pictureView, if (contact.usesLocalPhoto()) contact.getLocalPhoto(this) else contact.getAvatarUrl(), false)
                tvName.text = contact.label
                layout.setOnClickListener {
                    onContactRemoveClicked(contact, it)
                }
                selectedContactsLayout.addView(layout)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are handled only for the two chooser request codes and only on RESULT_OK.
        // Cancelled or unrelated results are ignored here.
        if ((requestCode == 294 ||
                        requestCode == 291) && resultCode == Activity.RESULT_OK) {
            // After the activity is recreated, the lateinit manager is unset, so one is rebuilt
            // with the returned request code and the same listener before the data is submitted.
            if (!::imageChooserManager.isInitialized) {
                imageChooserManager = ImageChooserManager(this, requestCode,
                        FileUtils.getImageDirectory().getPath(), true, DeviceFeatures.useScopedStorage())
                imageChooserManager.setImageChooserListener(imageChooserListener)
            }
            imageChooserManager.submit(requestCode, data)
        }
    }

    override fun launchConversation(conversationDetails: ConversationDetails) {
        val intent = Intent(this@UChatCreateConversationActivity, MessageListActivity::class.java)
        intent.putExtra("conversation_detail", conversationDetails)
        startActivity(intent)
        // finish removes this screen, so Back from the message list does not return to contact
        // selection.
        finish()
    }

    override fun getThemeColor(): Int {
        // This returns a color resource id, not a resolved color value.
        return R.color.colorPrimaryDark
    }

    companion object

}
