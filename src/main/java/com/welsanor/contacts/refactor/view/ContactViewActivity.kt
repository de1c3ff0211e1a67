/*
 * Shows one phonebook contact on a collapsing-header screen, turning view model state into layout
 * changes and user input into view model calls. start serializes the contact into the launching
 * Intent as JSON. onResume parses it back and hands it, with two flags, to
 * ContactViewViewModel.loadContact, while onCreate has already wired each LiveData of that view
 * model to a companion handler that writes part of the ContactViewBinding. Clicks and menu items
 * go the other way, into calls such as startCall, startSms, toggleFavorite and requestDelete,
 * whose outcomes come back as events. Presence from PresenceHelper and favorite sync progress from
 * FavoriteContactSyncState are observed alongside, the latter only between onResume and onPause.
 */
package com.welsanor.contacts.refactor.view

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.utilities.setStatusBarColor
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import dagger.android.support.DaggerAppCompatActivity
import org.json.JSONObject
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.PhonebookContact as Contact
import com.welsanor.contacts.databinding.ContactViewBinding
import unnamed.Event
import unnamed.EventObserver
import unnamed.Logger2
import unnamed.PresenceState
import unnamed.ImageLoader2
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs

/**
 * Keeps little state of its own beyond the bound layout, the two menu items and the presence last
 * drawn; the rest is read from viewModel. The companion handlers take the activity as a parameter
 * and reach binding and viewModel through it.
 */
class ContactViewActivity : DaggerAppCompatActivity() {

    /**
     * Supplied by Dagger through DaggerAppCompatActivity during onCreate, before super.onCreate
     * returns, so it is ready when onCreate builds viewModel.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Scoped to this activity by ViewModelProvider, so it survives configuration changes, while
     * binding is inflated again on every onCreate.
     */
    private lateinit var viewModel: ContactViewViewModel
    private lateinit var binding: ContactViewBinding

    /**
     * Both are assigned in onCreateOptionsMenu and read in onPrepareOptionsMenu, which the
     * framework runs only after the menu exists; reading them earlier would throw for an
     * uninitialized lateinit.
     */
    private lateinit var menuDelete: MenuItem
    private lateinit var menuFavorite: MenuItem
    /**
     * Kept between calls of showFavoriteSnackbar so that a later call with show false can dismiss
     * the snackbar an earlier call created.
     */
    private var favoriteSnackbar: Snackbar? = null

    /**
     * Last presence drawn in the header; updatePresence compares incoming data against it to skip
     * redrawing an unchanged state.
     */
    private var presence: PresenceState? = null
    /**
     * Becomes true the first time updatePresence draws a presence and is never reset here;
     * onAppBarOffsetChanged reads it to decide whether the toolbar presence views take part in
     * collapsing.
     */
    private var presenceShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated before setSupportActionBar and the listeners below, all of which reach views
        // through binding.
        binding = ContactViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelFactory)[ContactViewViewModel::class.java]

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // Two offset listeners end up on the app bar: the view model's own from
        // createOffsetListener, and onAppBarOffsetChanged added further down, which toggles only
        // the toolbar title and presence views.
        binding.appBarLayout.addOnOffsetChangedListener(viewModel.createOffsetListener())
        binding.swipeRefreshLayout.setOnRefreshListener { onSwipeRefresh(this) }

        // Null emissions are skipped, so the last bound name stays on screen until a non-null
        // contact arrives.
        viewModel.contact.observe(this) { it?.let { c -> bindContact(this, c) } }
        // Each observer pairs one LiveData with one handler, and the handler's body alone decides
        // which views change; presenceText, for instance, ends up in avatarLetterTextView.
        viewModel.presenceText.observe(this) { setSubtitle(this, it) }
        viewModel.photoUrl.observe(this) { loadAvatarImage(this, it) }
        viewModel.photoVisibility.observe(this) { setHeaderVisibility(this, it) }
        // avatarBackgroundColor tints the refresh spinner, avatar background, toolbar scrim and
        // edit button together, while avatarTextColor goes only to the status bar.
        viewModel.avatarBackgroundColor.observe(this) { applyThemeColors(this, it) }
        viewModel.avatarTextColor.observe(this) { applyStatusBarColor(this, it) }

        viewModel.collapsedTitle.observe(this) { setToolbarTitle(this, it) }
        // scrollFraction is copied as alpha onto both nameTextView and
        // headerPronunciationTextView.
        viewModel.scrollFraction.observe(this) { setOverlayAlpha(this, it) }
        viewModel.toolbarTitleVisibility.observe(this) { setFooterVisibility(this, it) }
        viewModel.headerVisibility.observe(this) { setIconVisibility(this, it) }

        // The spinner mirrors loadingState whatever started the load.
        viewModel.loadingState.observe(this) { setRefreshing(this, it) }

        // From here on most observers carry one-shot Event values: jobTitle, for example, fills
        // phoneNumberLayout through showPresenceRow, while jobTitleVisibility controls only
        // callButton.
        viewModel.jobTitle.observe(this) { showPresenceRow(this, it) }
        viewModel.jobTitleVisibility.observe(this) { setActionVisibility(this, it) }

        // One visibility value governs the header video button and all four per-number video
        // buttons.
        viewModel.primaryActionVisibility.observe(this) { setTitleActionsVisibility(this, it) }

        // A row's text and its lead icon come from separate LiveData, so a row can show its value
        // while its lead icon stays hidden.
        viewModel.departmentName.observe(this) { showEmailActions(this, it) }
        viewModel.departmentVisibility.observe(this) { setAvatarIconVisibility(this, it) }
        viewModel.officeName.observe(this) { showPhoneActions(this, it) }
        viewModel.phoneExtensionVisibility.observe(this) { setLeftIconVisibility(this, it) }
        viewModel.officeVisibility.observe(this) { setRightIconVisibility(this, it) }
        viewModel.phoneExtension.observe(this) { showSipActions(this, it) }

        // phoneNumber ends up in faxLayout through showCompanyName, and contactInfoVisibility
        // shows or hides the whole contactInfoLayout.
        viewModel.phoneNumber.observe(this) { showCompanyName(this, it) }
        viewModel.contactInfoVisibility.observe(this) { setCardVisibility(this, it) }

        viewModel.emailText.observe(this) { showWebActions(this, it) }
        viewModel.addressVisibility.observe(this) { setFrameVisibility(this, it) }
        viewModel.addressText.observe(this) { showNoteActions(this, it) }

        // These four each switch one section: the about block, the work info layout, the divider
        // between name and work, and the extra section.
        viewModel.extraInfoRowVisibility.observe(this) { setContentVisibility(this, it) }
        viewModel.videoCallVisibility.observe(this) { setOverlayVisibility(this, it) }
        viewModel.combinedVisibility.observe(this) { setProgressVisibility(this, it) }
        viewModel.jobTitleLabelVisibility.observe(this) { setSectionVisibility(this, it) }

        // Uses an inline EventObserver body rather than a companion handler to show the contact id
        // row.
        viewModel.contactId.observe(this, EventObserver<String> { value ->
            binding.contactIdLayout.visibility = View.VISIBLE
            binding.contactIdTextView.text = value
        })
        // These fill the header name rows and the work rows; facultyLabelRes delivers a string
        // resource id rather than text.
        viewModel.companyName.observe(this) { showFirstPhone(this, it) }
        viewModel.website.observe(this) { showSecondPhone(this, it) }
        viewModel.location.observe(this) { showThirdPhone(this, it) }
        viewModel.workPhone.observe(this) { showEmailAddress(this, it) }
        viewModel.mobilePhone.observe(this) { showFaxNumber(this, it) }
        viewModel.homePhone.observe(this) { showMobileNumber(this, it) }
        viewModel.department.observe(this) { showWorkNumber(this, it) }
        viewModel.facultyLabelRes.observe(this) { showNumberResource(this, it) }
        // Only the icon image is set; nothing here changes its visibility.
        viewModel.schoolIcon.observe(this, EventObserver<Int> { res -> binding.schoolIcon.setImageResource(res) })

        viewModel.jobRole.observe(this, EventObserver<String> { role ->
            binding.studentProgramLayout.visibility = View.VISIBLE
            binding.studentProgramTextView.text = role
        })
        viewModel.notes.observe(this, EventObserver<String> { notes ->
            binding.studentLevelLayout.visibility = View.VISIBLE
            binding.studentLevelTextView.text = notes
        })
        viewModel.orgUnit.observe(this, EventObserver<String> { org ->
            binding.studentYearLayout.visibility = View.VISIBLE
            binding.studentYearTextView.text = org
        })

        // The dialog opens only for a non-null event, and the delete itself waits for the user's
        // OK.
        viewModel.showConfirmEvent.observe(this) { it?.let { e -> showDeleteDialog(this, e) } }

        // Editing, like deleting, is offered for the user's own contacts.
        viewModel.canDial.observe(this) { setFabVisibility(this, if (it) View.VISIBLE else View.GONE) }
        // These emissions only invalidate the menu, so onPrepareOptionsMenu rereads canDial,
        // canFavorite and favorite and updates the items.
        viewModel.canDial.observe(this) { onFavoriteChanged(this, it) }
        // In onPrepareOptionsMenu, canMessage decides whether menuFavorite is visible and
        // isFavorite picks its star icon.
        viewModel.canMessage.observe(this) { onFavoriteChanged(this, it) }
        viewModel.isFavorite.observe(this) { onDeleteStateChanged(this, it) }

        // Delete results arrive as events: success closes the screen with a toast, failure keeps
        // it open with a snackbar.
        viewModel.deleteSuccessEvent.observe(this) { onDeleteSuccess(this, it) }
        viewModel.deleteFailureEvent.observe(this) { onDeleteFailed(this, it) }

        binding.appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onAppBarOffsetChanged(this, appBarLayout, verticalOffset)
        })

        // Click wiring: chatButton and chatLayout both start a chat, callButton starts an SMS,
        // videoCallButton starts a call and editFab opens the editor, each through the view model
        // with the activity as context.
        binding.chatButton.setOnClickListener { onEditClick(this, it) }
        binding.chatLayout.setOnClickListener { onEditButtonClick(this, it) }
        binding.callButton.setOnClickListener { onCallClick(this, it) }
        binding.videoCallButton.setOnClickListener { onShareClick(this, it) }

        binding.editFab.setOnClickListener { onFavoriteClick(this, it) }

        // Tint the detail icons with the primary color
        @ColorRes val colorRes = R.color.colorPrimary
        // The same color resource is resolved for every icon, so all ten are tinted alike.
        binding.departmentIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.otherNumberIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.phoneNumberIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.facultyIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.mobileNumberIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.smsNumberIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.faxIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.jobTitleIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.companyIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.emailIcon.setColorFilter(ContextCompat.getColor(this, colorRes))
    }

    /**
     * Caches the two items that onPrepareOptionsMenu later shows, hides and re-icons.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_view, menu)
        menuDelete = menu.findItem(R.id.menuDelete)
        menuFavorite = menu.findItem(R.id.menuFavorite)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home acts as back; the two menu actions only make a request to the view model, which answers
     * through LiveData. The super result is returned even for items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menuFavorite -> viewModel.toggleFavorite()
            R.id.menuDelete -> viewModel.requestDelete()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes the two observers added in onResume; without this each resume would add another pair
     * to the shared FavoriteContactSyncState LiveData and repeat every snackbar. Presence
     * observers are not removed here.
     */
    override fun onPause() {
        super.onPause()
        FavoriteContactSyncState.updating.removeObservers(this)
        FavoriteContactSyncState.messageEvent.removeObservers(this)
    }

    /**
     * A null LiveData value counts as false, so both items stay hidden and the outline star is
     * shown until the view model has published values.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menuDelete.isVisible = viewModel.canDial.value == true
        menuFavorite.isVisible = viewModel.canMessage.value == true

        menuFavorite.setIcon(
            if (viewModel.isFavorite.value == true) R.drawable.baseline_star_white
            else R.drawable.baseline_star_outline_white
        )
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs on every resume, so the contact is parsed and loaded again each time the screen returns
     * to the foreground, not only at first start.
     */
    override fun onResume() {
        super.onResume()

        val json = intent.getStringExtra(CONTACT)
        // A missing CONTACT extra yields a null string, for which Gson returns null, and that null
        // is what loadContact then receives.
        val contact = Gson().fromJson(json, Contact::class.java)

        // Both flags default to false, matching the defaults of start.
        val isGoogle = intent.getBooleanExtra(IS_CORPORATE, false)
        val localOnly = intent.getBooleanExtra(LOCAL_ONLY, false)

        viewModel.loadContact(contact, isGoogle, localOnly)

        // Added here and removed in onPause, so sync progress and messages show only while the
        // screen is in the foreground.
        FavoriteContactSyncState.updating.observe(this) { onFavoriteSyncChanged(this, it) }
        FavoriteContactSyncState.messageEvent.observe(this, EventObserver<Int> { res ->
            Snackbar.make(binding.coordinatorLayout, res, Snackbar.LENGTH_LONG).show()
        })
    }

    /**
     * adding picks the message: null gives the generic text, true the adding text, false the
     * removing text. show true replaces favoriteSnackbar with a new indefinite snackbar; show
     * false reuses the stored one, so it dismisses only if an earlier call created it. Example:
     * show true with adding false builds and shows the removing message, and a later show false
     * dismisses that same snackbar.
     */
    fun showFavoriteSnackbar(show: Boolean, adding: Boolean?, view: View) {
        var message = R.string.favorite_in_progress_message
        if (adding != null) {
            message = if (adding) R.string.adding_favorite_in_progress_message
            else R.string.removing_favorite_in_progress_message
        }
        if (show) {
            favoriteSnackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
        }
        favoriteSnackbar?.let { snackbar ->
            val parent = snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text).parent
            (parent as ViewGroup).addView(ProgressBar(snackbar.context))
            if (show) {
                snackbar.show()
            } else {
                snackbar.dismiss()
            }
        }
    }

    /**
     * Acts only when uid and data are both non-null and data has an entry for uid; otherwise
     * nothing changes. Missing state and status in that entry fall back to 1 and an empty string.
     * If an earlier presence exists and equals the new one, it returns before touching any view.
     */
    private fun updatePresence(uid: String?, data: HashMap<String, JSONObject>?) {
        Logger2.log("presence UID : %s", uid)
        if (uid != null && data != null && data.containsKey(uid)) {
            val tempPresence = PresenceState(
                data[uid]?.optInt("state", 1)!!,
                data[uid]?.optString("status", "")!!
            )
            Logger2.log("temp Presence : %s", tempPresence)
            val current = presence
            if (current != null) {
                if (tempPresence == current) {
                    return
                }
                Logger2.log("updating Presence : %s", tempPresence)
            }
            presence = tempPresence
            // The first applied presence also makes presenceView visible and sets presenceShown
            // for the collapse handler; the header gets the full status, the toolbar only the
            // icon.
            binding.presenceView.visibility = View.VISIBLE
            presence?.let {
                presenceShown = true
                binding.presenceView.setStatus(it.state, it.status, true, false)
                binding.toolbarPresenceView.setStatusIconOnly(it.state, it.status)
            }
        }
    }

    /**
     * The handlers live here without an instance of their own, which is why each receives the
     * activity explicitly.
     */
    companion object {

        /**
         * Intent extra keys; private, so only start writes them and only onResume reads them.
         */
        private const val CONTACT = "com.welsanor.contacts.refactor.view.ContactViewActivity.CONTACT"
        private const val IS_CORPORATE = "com.welsanor.contacts.refactor.view.ContactViewActivity.IS_CORPORATE"
        private const val LOCAL_ONLY = "com.welsanor.contacts.refactor.view.ContactViewActivity.LOCAL_ONLY"

        /**
         * Bound to editFab; opens the editor through the view model.
         */
        private fun onFavoriteClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.openEditor(activity)
        }

        /**
         * Bound to callButton; starts an SMS without naming a destination.
         */
        private fun onCallClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startSms(activity)
        }

        /**
         * This handler and onEditClick both start a chat, for chatLayout and chatButton
         * respectively.
         */
        private fun onEditButtonClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startChat(activity)
        }

        private fun onEditClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startChat(activity)
        }

        /**
         * Bound to videoCallButton; starts a call without naming a destination.
         */
        private fun onShareClick(activity: ContactViewActivity, view: View?) {
            activity.viewModel.startCall(activity)
        }

        /**
         * This handler and onDeleteStateChanged invalidate the menu whatever Boolean they receive.
         */
        private fun onFavoriteChanged(activity: ContactViewActivity, boolean: Boolean) {
            activity.invalidateOptionsMenu()
        }

        private fun onDeleteStateChanged(activity: ContactViewActivity, boolean: Boolean) {
            activity.invalidateOptionsMenu()
        }

        /**
         * Passing the same color three times gives the refresh spinner a single-color scheme.
         */
        private fun applyThemeColors(activity: ContactViewActivity, color: Int) {
            activity.binding.swipeRefreshLayout.setColorSchemeColors(color, color, color)
            ImageLoader2.setTint(activity.binding.avatarBackgroundImageView, color)
            activity.binding.collapsingToolbarLayout.setContentScrimColor(color)
            activity.binding.editFab.backgroundTintList = ColorStateList.valueOf(color)
        }

        private fun applyStatusBarColor(activity: ContactViewActivity, color: Int) {
            setStatusBarColor(activity, color)
        }

        /**
         * lastFavorite is read at the moment updating changes, so the message reflects whichever
         * favorite action FavoriteContactSyncState last recorded.
         */
        private fun onFavoriteSyncChanged(activity: ContactViewActivity, isUpdating: Boolean) {
            activity.showFavoriteSnackbar(
                isUpdating,
                FavoriteContactSyncState.lastFavorite,
                activity.binding.coordinatorLayout
            )
        }

        /**
         * The string payload is discarded; loadAvatar receives only the target ImageView.
         */
        private fun loadAvatarImage(activity: ContactViewActivity, event: Event<String>) {
            // Marks the event as handled; the avatar is reloaded either way
            event.getContentIfNotHandled()
            activity.viewModel.loadAvatar(activity.binding.avatarImageView)
        }

        /**
         * When getContentIfNotHandled yields a value, fills phoneNumberLayout with it: tapping the
         * row sends an SMS to that value and the row's video button calls it. A null result leaves
         * the row and its listeners as they were.
         */
        private fun showPresenceRow(activity: ContactViewActivity, event: Event<String>) {
            val number = event.getContentIfNotHandled()
            if (number != null) {
                activity.binding.phoneNumberLayout.visibility = View.VISIBLE
                activity.binding.phoneNumberTextView.text = number
                activity.binding.phoneNumberLayout.setOnClickListener { activity.viewModel.startSms(activity, number) }
                activity.binding.phoneNumberVideoButton.setOnClickListener { activity.viewModel.startCall(activity, number) }
            }
        }

        /**
         * Same pattern for mobileNumberLayout: a row tap goes to startSms and the video button to
         * startCall, through the helper pair below.
         */
        private fun showEmailActions(activity: ContactViewActivity, event: Event<String>) {
            val department = event.getContentIfNotHandled()
            if (department != null) {
                activity.binding.mobileNumberLayout.visibility = View.VISIBLE
                activity.binding.mobileNumberTextView.text = department
                activity.binding.mobileNumberLayout.setOnClickListener { dialFromEmailAction(activity, department) }
                activity.binding.mobileNumberVideoButton.setOnClickListener { messageFromEmailAction(activity, department) }
            }
        }

        /**
         * Same pattern for smsNumberLayout, through the SIP helper pair below.
         */
        private fun showSipActions(activity: ContactViewActivity, event: Event<String>) {
            val departmentName = event.getContentIfNotHandled()
            if (departmentName != null) {
                activity.binding.smsNumberLayout.visibility = View.VISIBLE
                activity.binding.smsNumberTextView.text = departmentName
                activity.binding.smsNumberLayout.setOnClickListener { dialFromSipAction(activity, departmentName) }
                activity.binding.smsNumberVideoButton.setOnClickListener { messageFromSipAction(activity, departmentName) }
            }
        }

        /**
         * Same pattern for otherNumberLayout, through the phone helper pair below.
         */
        private fun showPhoneActions(activity: ContactViewActivity, event: Event<String>) {
            val officeName = event.getContentIfNotHandled()
            if (officeName != null) {
                activity.binding.otherNumberLayout.visibility = View.VISIBLE
                activity.binding.otherNumberTextView.text = officeName
                activity.binding.otherNumberLayout.setOnClickListener { dialPhoneAction(activity, officeName) }
                activity.binding.otherNumberVideoButton.setOnClickListener { messagePhoneAction(activity, officeName) }
            }
        }

        /**
         * Text only; the fax row gets no click listener.
         */
        private fun showCompanyName(activity: ContactViewActivity, event: Event<String>) {
            val companyName = event.getContentIfNotHandled()
            if (companyName != null) {
                activity.binding.faxLayout.visibility = View.VISIBLE
                activity.binding.faxTextView.text = companyName
            }
        }

        /**
         * Both the row and its action area call sendEmail, and the divider appears with the row;
         * the shown text itself is not passed to the view model.
         */
        private fun showWebActions(activity: ContactViewActivity, event: Event<String>) {
            val email = event.getContentIfNotHandled()
            if (email != null) {
                activity.binding.emailLayout.visibility = View.VISIBLE
                activity.binding.emailDivider.visibility = View.VISIBLE
                activity.binding.emailTextView.text = email
                activity.binding.emailLayout.setOnClickListener { activity.viewModel.sendEmail(activity) }
                activity.binding.emailActionLayout.setOnClickListener { activity.viewModel.sendEmail(activity) }
            }
        }

        /**
         * Both the row and its action area call navigateToAddress; as with email, the shown text
         * is not passed along.
         */
        private fun showNoteActions(activity: ContactViewActivity, event: Event<String>) {
            val address = event.getContentIfNotHandled()
            if (address != null) {
                activity.binding.addressLayout.visibility = View.VISIBLE
                activity.binding.addressDivider.visibility = View.VISIBLE
                activity.binding.addressTextView.text = address
                activity.binding.addressLayout.setOnClickListener { activity.viewModel.navigateToAddress(activity) }
                activity.binding.addressActionLayout.setOnClickListener { activity.viewModel.navigateToAddress(activity) }
            }
        }

        /**
         * OK calls deleteContact; Cancel has an empty handler and only closes the dialog. The
         * outcome comes back through deleteSuccessEvent or deleteFailureEvent.
         */
        private fun showDeleteDialog(activity: ContactViewActivity, event: Event<Boolean>) {
            if (event.getContentIfNotHandled() != null) {
                val dialogBuilder = AlertDialog.Builder(activity, android.R.style.ThemeOverlay_Material_Dialog_Alert)

                dialogBuilder.setMessage(R.string.message_delete_contact)
                dialogBuilder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
                    activity.viewModel.deleteContact()
                }
                dialogBuilder.setNegativeButton(R.string.cancel_add) { dialogInterface, _ -> }
                dialogBuilder.show()
            }
        }

        /**
         * Pull-to-refresh only asks for a reload; the spinner stops when loadingState emits false
         * through setRefreshing.
         */
        private fun onSwipeRefresh(activity: ContactViewActivity) {
            activity.viewModel.refreshContact()
        }

        /**
         * The display name goes to the collapsing title, the toolbar title text and the header
         * name, and fills the about heading, upper-cased with the default locale.
         */
        private fun bindContact(activity: ContactViewActivity, contact: Contact) {
            val contactName = contact.getDisplayName(activity)

            activity.binding.collapsingToolbarLayout.title = contactName
            activity.binding.toolbarTitleTextView.text = contactName
            activity.binding.nameTextView.text = contactName
            activity.binding.aboutTextView.text =
                activity.getString(R.string.about_s, contactName).uppercase(Locale.getDefault())
            activity.binding.headerPronunciationTextView.text = contact.getFormattedPronunciationName(activity)

            if (AppUtils.isLoginVersionAtLeast53(activity)) {
                // Each time contactLiveData emits a contact, the earlier presence observer of this
                // screen is removed and a new one added. The uid used is the imUser of the contact
                // bound at that time.
                PresenceHelper.getInstance(activity)
                    .presenceData
                    .also { it.removeObservers(activity) }
                    .observe(activity) {
                        activity.updatePresence(contact.imUser, it)
                    }
            }
        }

        /**
         * Writes to avatarLetterTextView; a null value leaves the view empty.
         */
        private fun setSubtitle(activity: ContactViewActivity, subtitle: String?) {
            activity.binding.avatarLetterTextView.text = subtitle
        }

        private fun setRefreshing(activity: ContactViewActivity, refreshing: Boolean) {
            activity.binding.swipeRefreshLayout.isRefreshing = refreshing
        }

        /**
         * chatLayout and chatButton always share one visibility.
         */
        private fun setHeaderVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.chatLayout.visibility = visibility
            activity.binding.chatButton.visibility = visibility
        }

        private fun setToolbarTitle(activity: ContactViewActivity, title: String?) {
            activity.binding.collapsingToolbarLayout.title = title
        }

        /**
         * The value is applied as given, with no clamping here.
         */
        private fun setOverlayAlpha(activity: ContactViewActivity, alpha: Float) {
            activity.binding.nameTextView.alpha = alpha
            activity.binding.headerPronunciationTextView.alpha = alpha
        }

        private fun setActionVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.callButton.visibility = visibility
        }

        private fun setFooterVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.nameTextView.visibility = visibility
        }

        private fun setIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.headerPronunciationTextView.visibility = visibility
        }

        private fun setLeftIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.smsNumberLeadIcon.visibility = visibility
        }

        private fun setRightIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.otherNumberLeadIcon.visibility = visibility
        }

        private fun setAvatarIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.mobileNumberLeadIcon.visibility = visibility
        }

        private fun setCardVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.contactInfoLayout.visibility = visibility
        }
        private fun setFrameVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.addressFrameLayout.visibility = visibility
        }

        /**
         * Hiding here removes every video-call entry point at once: the header button and each
         * number row's button.
         */
        private fun setTitleActionsVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.videoCallButton.visibility = visibility
            activity.binding.phoneNumberVideoButton.visibility = visibility

            activity.binding.mobileNumberVideoButton.visibility = visibility
            activity.binding.smsNumberVideoButton.visibility = visibility
            activity.binding.otherNumberVideoButton.visibility = visibility

        }

        /**
         * The about heading, its text and its details block switch together.
         */
        private fun setContentVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.aboutLayout.visibility = visibility
            activity.binding.aboutTextView.visibility = visibility
            activity.binding.aboutDetailsLayout.visibility = visibility
        }

        private fun setOverlayVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.workInfoLayout.visibility = visibility
        }

        private fun setProgressVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.nameWorkDivider.visibility = visibility
        }

        private fun setSectionVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.extraSectionLayout.visibility = visibility
        }

        /**
         * Receives only VISIBLE or GONE, from the canDial observer.
         */
        private fun setFabVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.editFab.visibility = visibility
        }

        /**
         * The row facultyLayout is also made visible by showWorkNumber, so either event is enough to show it.
         */
        private fun showNumberResource(activity: ContactViewActivity, event: Event<Int>) {
            val labelRes = event.getContentIfNotHandled()
            if (labelRes != null) {
                activity.binding.facultyLayout.visibility = View.VISIBLE
                activity.binding.facultyLabelTextView.setText(labelRes)
            }
        }

        /**
         * Like the other show handlers below, it only ever makes its row VISIBLE and never hides
         * it.
         */
        private fun showFaxNumber(activity: ContactViewActivity, event: Event<String>) {
            val phoneNumber = event.getContentIfNotHandled()
            if (phoneNumber != null) {
                activity.binding.jobTitleLayout.visibility = View.VISIBLE
                activity.binding.jobTitleTextView.text = phoneNumber
            }
        }

        private fun showEmailAddress(activity: ContactViewActivity, event: Event<String>) {
            val sipUri = event.getContentIfNotHandled()
            if (sipUri != null) {
                activity.binding.companyLayout.visibility = View.VISIBLE
                activity.binding.companyTextView.text = sipUri
            }
        }

        private fun showMobileNumber(activity: ContactViewActivity, event: Event<String>) {
            val cellNumber = event.getContentIfNotHandled()
            if (cellNumber != null) {
                activity.binding.departmentLayout.visibility = View.VISIBLE
                activity.binding.departmentTextView.text = cellNumber
            }
        }

        private fun showWorkNumber(activity: ContactViewActivity, event: Event<String>) {
            val workNumber = event.getContentIfNotHandled()
            if (workNumber != null) {
                activity.binding.facultyLayout.visibility = View.VISIBLE
                activity.binding.facultyTextView.text = workNumber
            }
        }

        /**
         * showFirstPhone, showSecondPhone and showThirdPhone fill the pronunciation, other-name
         * and name-title rows respectively.
         */
        private fun showFirstPhone(activity: ContactViewActivity, event: Event<String>) {
            val firstPhone = event.getContentIfNotHandled()
            if (firstPhone != null) {
                activity.binding.pronunciationLayout.visibility = View.VISIBLE
                activity.binding.pronunciationTextView.text = firstPhone
            }
        }

        private fun showSecondPhone(activity: ContactViewActivity, event: Event<String>) {
            val secondPhone = event.getContentIfNotHandled()
            if (secondPhone != null) {
                activity.binding.otherNameLayout.visibility = View.VISIBLE
                activity.binding.otherNameTextView.text = secondPhone
            }
        }

        private fun showThirdPhone(activity: ContactViewActivity, event: Event<String>) {
            val thirdPhone = event.getContentIfNotHandled()
            if (thirdPhone != null) {
                activity.binding.nameTitleLayout.visibility = View.VISIBLE
                activity.binding.nameTitleTextView.text = thirdPhone
            }
        }

        /**
         * Finishes right after the toast; the event is not examined, so any emission closes the
         * screen.
         */
        private fun onDeleteSuccess(activity: ContactViewActivity, dummy: Event<*>?) {
            Toast.makeText(activity, R.string.message_delete_contact_success, Toast.LENGTH_LONG).show()
            activity.finish()
        }

        /**
         * The screen stays open, so the delete can be requested again from the menu.
         */
        private fun onDeleteFailed(activity: ContactViewActivity, dummy: Event<*>?) {
            Snackbar.make(
                activity.binding.coordinatorLayout,
                R.string.message_delete_contact_not_success,
                Snackbar.LENGTH_LONG
            ).show()
        }

        /**
         * seekPosition is zero only when the app bar is fully collapsed. Example: with
         * totalScrollRange 300, an offset of -300 gives 0 and the toolbar title appears; -120
         * gives -180 and it turns INVISIBLE, keeping its space. The presence views follow the
         * title only once presenceShown is true.
         */
        private fun onAppBarOffsetChanged(activity: ContactViewActivity, appBarLayout: AppBarLayout, verticalOffset: Int) {
            val seekPosition: Int = abs(verticalOffset) - appBarLayout.totalScrollRange

            if (seekPosition == 0) {
                activity.binding.toolbarTitleTextView.visibility = View.VISIBLE
                if (activity.presenceShown) {
                    activity.binding.toolbarPresenceDivider.visibility = View.VISIBLE
                    activity.binding.toolbarPresenceView.visibility = View.VISIBLE
                }
            } else {
                activity.binding.toolbarTitleTextView.visibility = View.INVISIBLE
                if (activity.presenceShown) {
                    activity.binding.toolbarPresenceDivider.visibility = View.INVISIBLE
                    activity.binding.toolbarPresenceView.visibility = View.INVISIBLE
                } else {
                    // If presence was never shown, toolbarPresenceDivider is set to GONE rather than INVISIBLE, so it
                    // takes no space. toolbarPresenceView is not touched on this path.
                    activity.binding.toolbarPresenceDivider.visibility = View.GONE
                }
            }
        }

        /**
         * Each helper pair below sends a row tap to startSms and the row's video button to
         * startCall, passing the row's own value as destination.
         */
        private fun dialPhoneAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startSms(activity, destination)
        }

        private fun messagePhoneAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startCall(activity, destination)
        }

        private fun dialFromEmailAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startSms(activity, destination)
        }

        private fun messageFromEmailAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startCall(activity, destination)
        }

        private fun dialFromSipAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startSms(activity, destination)
        }

        private fun messageFromSipAction(activity: ContactViewActivity, destination: String) {
            activity.viewModel.startCall(activity, destination)
        }

        /**
         * Serializes the contact to JSON so it travels as a String extra; onResume rebuilds it
         * with Gson into the same type. Both flags default to false, and the context starts the
         * activity directly.
         */
        fun start(
            context: Context,
            contact: Contact,
            areFromGoogleContacts: Boolean = false,
            isLocal: Boolean = false,
        ) {
            val intent = Intent(context, ContactViewActivity::class.java)
            intent.putExtra(CONTACT, Gson().toJson(contact))
            intent.putExtra(IS_CORPORATE, areFromGoogleContacts)
            intent.putExtra(LOCAL_ONLY, isLocal)
            context.startActivity(intent)
        }
    }
}
