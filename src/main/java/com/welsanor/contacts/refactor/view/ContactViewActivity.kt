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
import unnamed.Contact
import unnamed.ContactViewBinding
import unnamed.Event
import unnamed.EventObserver
import unnamed.Logger2
import unnamed.PresenceState
import unnamed.ViewTintUtils
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs

class ContactViewActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: ContactViewViewModel
    private lateinit var binding: ContactViewBinding

    private lateinit var menuDelete: MenuItem
    private lateinit var menuFavorite: MenuItem
    private var favoriteSnackbar: Snackbar? = null

    private var presence: PresenceState? = null
    private var presenceShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dagger injection runs inside super.onCreate, so viewModelFactory can only be used after
        // this call.
        super.onCreate(savedInstanceState)

        binding = ContactViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Scoped to this activity, so the same ViewModel and its LiveData survive a configuration
        // change while the observers below are registered again.
        viewModel = ViewModelProvider(this, viewModelFactory)[ContactViewViewModel::class.java]

        setSupportActionBar(binding.U0)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // This is one of two offset listeners on the app bar; the other, added further down,
        // switches the collapsed-title views. Both fire on every offset change.
        binding.b.addOnOffsetChangedListener(viewModel.createOffsetListener())
        // The spinner stops only when loadingState emits false; this handler never clears
        // isRefreshing itself.
        binding.v0.setOnRefreshListener { onSwipeRefresh(this) }

        viewModel.contactLiveData.observe(this) { bindContact(this, it) }
        viewModel.presenceText.observe(this) { setSubtitle(this, it) }
        viewModel.photoUrl.observe(this) { loadAvatarImage(this, it) }
        viewModel.photoVisibility.observe(this) { setHeaderVisibility(this, it) }
        viewModel.avatarBackgroundColor.observe(this) { applyThemeColors(this, it) }
        viewModel.secondaryColor.observe(this) { applyStatusBarColor(this, it) }

        viewModel.collapsedTitle.observe(this) { setToolbarTitle(this, it) }
        viewModel.scrollFraction.observe(this) { setOverlayAlpha(this, it) }
        viewModel.toolbarTitleVisibility.observe(this) { setFooterVisibility(this, it) }
        viewModel.headerVisibility.observe(this) { setIconVisibility(this, it) }

        viewModel.loadingState.observe(this) { setRefreshing(this, it) }

        viewModel.jobTitle.observe(this) { showPresenceRow(this, it) }
        viewModel.jobTitleVisibility.observe(this) { setActionVisibility(this, it) }

        viewModel.primaryActionVisibility.observe(this) { setTitleActionsVisibility(this, it) }

        viewModel.departmentName.observe(this) { showEmailActions(this, it) }
        viewModel.departmentVisibility.observe(this) { showSipActions(this, it) }
        viewModel.officeName.observe(this) { showPhoneActions(this, it) }
        viewModel.phoneExtensionVisibility.observe(this) { setLeftIconVisibility(this, it) }
        viewModel.officeVisibility.observe(this) { setRightIconVisibility(this, it) }
        viewModel.phoneExtension.observe(this) { setAvatarIconVisibility(this, it) }

        viewModel.phoneNumber.observe(this) { showCompanyName(this, it) }
        viewModel.contactInfoVisibility.observe(this) { setCardVisibility(this, it) }

        viewModel.emailText.observe(this) { showWebActions(this, it) }
        viewModel.addressVisibility.observe(this) { setFrameVisibility(this, it) }
        viewModel.addressText.observe(this) { showNoteActions(this, it) }

        viewModel.extraInfoRowVisibility.observe(this) { setContentVisibility(this, it) }
        viewModel.videoCallVisibility.observe(this) { setOverlayVisibility(this, it) }
        viewModel.combinedVisibility.observe(this) { setProgressVisibility(this, it) }
        viewModel.extraSectionVisibility.observe(this) { setSectionVisibility(this, it) }

        viewModel.contactId.observe(this, EventObserver<String> { value ->
            binding.o0.visibility = View.VISIBLE
            binding.P0.text = value
        })
        viewModel.workPhoneLive.observe(this) { showFirstPhone(this, it) }
        viewModel.website.observe(this) { showSecondPhone(this, it) }
        viewModel.location.observe(this) { showThirdPhone(this, it) }
        viewModel.workPhone.observe(this) { showEmailAddress(this, it) }
        viewModel.mobilePhone.observe(this) { showFaxNumber(this, it) }
        viewModel.homePhone.observe(this) { showMobileNumber(this, it) }
        viewModel.department.observe(this) { showWorkNumber(this, it) }
        viewModel.facultyLabelRes.observe(this) { showNumberResource(this, it) }
        viewModel.schoolIcon.observe(this, EventObserver<Int> { res -> binding.u.setImageResource(res) })

        viewModel.jobRole.observe(this, EventObserver<String> { role ->
            binding.q0.visibility = View.VISIBLE
            binding.R0.text = role
        })
        viewModel.notes.observe(this, EventObserver<String> { notes ->
            binding.p0.visibility = View.VISIBLE
            binding.Q0.text = notes
        })
        viewModel.orgUnit.observe(this, EventObserver<String> { org ->
            binding.r0.visibility = View.VISIBLE
            binding.S0.text = org
        })

        viewModel.showConfirm.observe(this) { showDeleteDialog(this, it) }

        viewModel.callButtonVisibility.observe(this) { setFabVisibility(this, it) }
        // These two emissions only invalidate the menu, so onPrepareOptionsMenu rereads canDial,
        // canFavorite and favorite and updates the items.
        viewModel.canDial.observe(this) { onFavoriteChanged(this, it) }
        viewModel.favorite.observe(this) { onDeleteStateChanged(this, it) }

        viewModel.deleteSuccess.observe(this) { onDeleteSuccess(this, it) }
        viewModel.deleteFailure.observe(this) { onDeleteFailed(this, it) }

        binding.b.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onAppBarOffsetChanged(this, appBarLayout, verticalOffset)
        })

        binding.S.setOnClickListener { onEditClick(this, it) }
        binding.k0.setOnClickListener { onEditButtonClick(this, it) }
        binding.A.setOnClickListener { onCallClick(this, it) }
        binding.s0.setOnClickListener { onShareClick(this, it) }

        binding.i.setOnClickListener { onFavoriteClick(this, it) }

        // Tint the detail icons with the primary color
        @ColorRes val colorRes = R.color.colorPrimary
        binding.t.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.q.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.k.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.s.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.o.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.p.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.x.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.v.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.w.setColorFilter(ContextCompat.getColor(this, colorRes))
        binding.y.setColorFilter(ContextCompat.getColor(this, colorRes))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_view, menu)
        menuDelete = menu.findItem(R.id.menuDelete)
        menuFavorite = menu.findItem(R.id.menuFavorite)
        return super.onCreateOptionsMenu(menu)
    }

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
     * The sync observers are added in onResume with new lambdas. Lifecycle-bound observers are
     * only dropped at DESTROYED, so without this removal every pause/resume cycle would stack
     * another observer and show each message more than once.
     */
    override fun onPause() {
        super.onPause()
        FavoriteContactSyncState.updating.removeObservers(this)
        FavoriteContactSyncState.messageEvent.removeObservers(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A null value counts as false, so both items stay hidden until the ViewModel has
        // published these flags. This runs after onCreateOptionsMenu, so the lateinit items are
        // already assigned.
        menuDelete.isVisible = viewModel.canDial.value == true
        menuFavorite.isVisible = viewModel.canFavorite.value == true

        menuFavorite.setIcon(
            if (viewModel.favorite.value == true) R.drawable.baseline_star_white
            else R.drawable.baseline_star_outline_white
        )
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // The contact is read from the intent and reloaded on every resume, not just once in
        // onCreate. If the extra is absent, Gson returns null and that null is passed to
        // loadContact.
        val json = intent.getStringExtra(CONTACT)
        val contact = Gson().fromJson(json, Contact::class.java)

        // The flag stored under IS_CORPORATE is the areFromGoogleContacts argument of start().
        val isGoogle = intent.getBooleanExtra(IS_CORPORATE, false)
        val localOnly = intent.getBooleanExtra(LOCAL_ONLY, false)

        viewModel.loadContact(contact, isGoogle, localOnly)

        // Registered here and removed in onPause, so sync progress and messages only reach the
        // screen while it is in the foreground.
        FavoriteContactSyncState.updating.observe(this) { onFavoriteSyncChanged(this, it) }
        FavoriteContactSyncState.messageEvent.observe(this, EventObserver<Int> { res ->
            Snackbar.make(binding.u0, res, Snackbar.LENGTH_LONG).show()
        })
    }

    /**
     * The adding and removing messages are used only when adding is non-null; null falls back to
     * the generic message. When show is false, this only dismisses the snackbar from the last show
     * call, and does nothing if there was none.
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
     * Does nothing unless the presence map has an entry for uid. A missing "state" becomes 1 and a
     * missing "status" becomes an empty string.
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
                // Skips redrawing when the new presence equals the one already shown.
                if (tempPresence == current) {
                    return
                }
                Logger2.log("updating Presence : %s", tempPresence)
            }
            presence = tempPresence
            binding.V0.visibility = View.VISIBLE
            presence?.let {
                // presenceShown never goes back to false here. Once presence has been shown, the
                // app bar handler keeps toggling the presence views.
                presenceShown = true
                binding.V0.setStatus(it.state, it.status, true, false)
                binding.W0.setStatusIconOnly(it.state, it.status)
            }
        }
    }

    companion object {

        private const val CONTACT = "com.welsanor.contacts.refactor.view.ContactViewActivity.CONTACT"
        private const val IS_CORPORATE = "com.welsanor.contacts.refactor.view.ContactViewActivity.IS_CORPORATE"
        private const val LOCAL_ONLY = "com.welsanor.contacts.refactor.view.ContactViewActivity.LOCAL_ONLY"

        private fun onFavoriteClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.openEditor(activity)
        }

        private fun onCallClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startSms(activity)
        }

        private fun onEditButtonClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startChat(activity)
        }

        private fun onEditClick(activity: ContactViewActivity, view: View) {
            activity.viewModel.startChat(activity)
        }

        private fun onShareClick(activity: ContactViewActivity, view: View?) {
            activity.viewModel.startCall(activity)
        }

        private fun onFavoriteChanged(activity: ContactViewActivity, boolean: Boolean) {
            activity.invalidateOptionsMenu()
        }

        private fun onDeleteStateChanged(activity: ContactViewActivity, boolean: Boolean) {
            activity.invalidateOptionsMenu()
        }

        /**
         * All three scheme entries are the same color, so the refresh spinner does not cycle
         * colors.
         */
        private fun applyThemeColors(activity: ContactViewActivity, color: Int) {
            activity.binding.v0.setColorSchemeColors(color, color, color)
            ViewTintUtils.setTint(activity.binding.z, color)
            activity.binding.c.setContentScrimColor(color)
            activity.binding.i.backgroundTintList = ColorStateList.valueOf(color)
        }

        private fun applyStatusBarColor(activity: ContactViewActivity, color: Int) {
            activity.setStatusBarColor(color)
        }

        private fun onFavoriteSyncChanged(activity: ContactViewActivity, isUpdating: Boolean) {
            activity.showFavoriteSnackbar(
                isUpdating,
                FavoriteContactSyncState.lastFavorite,
                activity.binding.u0
            )
        }

        private fun loadAvatarImage(activity: ContactViewActivity, event: Event<String>) {
            // Marks the event as handled; the avatar is reloaded either way
            event.getContentIfNotHandled()
            activity.viewModel.loadAvatar(activity.binding.j)
        }

        /**
         * getContentIfNotHandled gives the value only once, so a redelivered event (for example
         * after rotation) does not rebind the row. Rows like this are only ever made visible here,
         * never hidden again.
         */
        private fun showPresenceRow(activity: ContactViewActivity, event: Event<String>) {
            val number = event.getContentIfNotHandled()
            if (number != null) {
                activity.binding.e0.visibility = View.VISIBLE
                activity.binding.M0.text = number
                // The number is captured in each listener, so these taps use the value from this
                // event and not the current contact.
                activity.binding.e0.setOnClickListener { activity.viewModel.startSms(activity, number) }
                activity.binding.f0.setOnClickListener { activity.viewModel.startCall(activity, number) }
            }
        }

        private fun showEmailActions(activity: ContactViewActivity, event: Event<String>) {
            val department = event.getContentIfNotHandled()
            if (department != null) {
                activity.binding.U.visibility = View.VISIBLE
                activity.binding.I0.text = department
                activity.binding.U.setOnClickListener { dialFromEmailAction(activity, department) }
                activity.binding.V.setOnClickListener { messageFromEmailAction(activity, department) }
            }
        }

        private fun showSipActions(activity: ContactViewActivity, event: Event<String>) {
            val departmentName = event.getContentIfNotHandled()
            if (departmentName != null) {
                activity.binding.Z.visibility = View.VISIBLE
                activity.binding.L0.text = departmentName
                activity.binding.Z.setOnClickListener { dialFromSipAction(activity, departmentName) }
                activity.binding.a0.setOnClickListener { messageFromSipAction(activity, departmentName) }
            }
        }

        private fun showPhoneActions(activity: ContactViewActivity, event: Event<String>) {
            val officeName = event.getContentIfNotHandled()
            if (officeName != null) {
                activity.binding.m0.visibility = View.VISIBLE
                activity.binding.O0.text = officeName
                activity.binding.m0.setOnClickListener { dialPhoneAction(activity, officeName) }
                activity.binding.n0.setOnClickListener { messagePhoneAction(activity, officeName) }
            }
        }

        private fun showCompanyName(activity: ContactViewActivity, event: Event<String>) {
            val companyName = event.getContentIfNotHandled()
            if (companyName != null) {
                activity.binding.M.visibility = View.VISIBLE
                activity.binding.D0.text = companyName
            }
        }

        private fun showWebActions(activity: ContactViewActivity, event: Event<String>) {
            val email = event.getContentIfNotHandled()
            if (email != null) {
                activity.binding.i0.visibility = View.VISIBLE
                activity.binding.b0.visibility = View.VISIBLE
                activity.binding.A0.text = email
                activity.binding.i0.setOnClickListener { activity.viewModel.sendEmail(activity) }
                activity.binding.H.setOnClickListener { activity.viewModel.sendEmail(activity) }
            }
        }

        private fun showNoteActions(activity: ContactViewActivity, event: Event<String>) {
            val address = event.getContentIfNotHandled()
            if (address != null) {
                activity.binding.j0.visibility = View.VISIBLE
                activity.binding.c0.visibility = View.VISIBLE
                activity.binding.H0.text = address
                activity.binding.j0.setOnClickListener { activity.viewModel.openAddress(activity) }
                activity.binding.P.setOnClickListener { activity.viewModel.openAddress(activity) }
            }
        }

        /**
         * Shows the dialog once per event, so a redelivered event does not open a second dialog.
         * Delete only runs on the positive button; the negative button just dismisses.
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

        private fun onSwipeRefresh(activity: ContactViewActivity) {
            activity.viewModel.refreshContact()
        }

        private fun bindContact(activity: ContactViewActivity, contact: Contact) {
            val contactName = contact.getDisplayName(activity)

            activity.binding.c.title = contactName
            activity.binding.T0.text = contactName
            activity.binding.E0.text = contactName
            // The "about" heading is uppercased with the device's default locale.
            activity.binding.w0.text =
                activity.getString(R.string.about_s, contactName).uppercase(Locale.getDefault())
            activity.binding.z0.text = contact.getFormattedPronunciationName(activity)

            // Presence is observed only when this login version check passes. Otherwise the
            // presence views stay as inflated and presenceShown stays false.
            if (AppUtils.isLoginVersionAtLeast53(activity)) {
                // A new presence observer is added each time contactLiveData emits a contact. The
                // uid used is the imUser of the contact bound at that time.
                PresenceHelper.getInstance(activity)
                    .getPresenceData()
                    .observe(activity) {
                        activity.updatePresence(contact.imUser, it)
                    }
            }
        }

        private fun setSubtitle(activity: ContactViewActivity, subtitle: String?) {
            activity.binding.F0.text = subtitle
        }

        private fun setRefreshing(activity: ContactViewActivity, refreshing: Boolean) {
            activity.binding.v0.isRefreshing = refreshing
        }

        private fun setHeaderVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.k0.visibility = visibility
            activity.binding.S.visibility = visibility
        }

        private fun setToolbarTitle(activity: ContactViewActivity, title: String?) {
            activity.binding.c.title = title
        }

        private fun setOverlayAlpha(activity: ContactViewActivity, alpha: Float) {
            activity.binding.E0.alpha = alpha
            activity.binding.z0.alpha = alpha
        }

        private fun setActionVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.A.visibility = visibility
        }

        private fun setFooterVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.E0.visibility = visibility
        }

        private fun setIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.z0.visibility = visibility
        }

        private fun setLeftIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.l.visibility = visibility
        }

        private fun setRightIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.m.visibility = visibility
        }

        private fun setAvatarIconVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.r.visibility = visibility
        }

        private fun setCardVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.h.visibility = visibility
        }
        private fun setFrameVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.f.visibility = visibility
        }

        private fun setTitleActionsVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.s0.visibility = visibility
            activity.binding.f0.visibility = visibility

            activity.binding.V.visibility = visibility
            activity.binding.a0.visibility = visibility
            activity.binding.n0.visibility = visibility

        }

        private fun setContentVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.e.visibility = visibility
            activity.binding.w0.visibility = visibility
            activity.binding.g.visibility = visibility
        }

        private fun setOverlayVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.E.visibility = visibility
        }

        private fun setProgressVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.C.visibility = visibility
        }

        private fun setSectionVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.d.visibility = visibility
        }

        private fun setFabVisibility(activity: ContactViewActivity, visibility: Int) {
            activity.binding.i.visibility = visibility
        }

        /**
         * The row K is also made visible by showWorkNumber, so either event is enough to show it.
         */
        private fun showNumberResource(activity: ContactViewActivity, event: Event<Int>) {
            val labelRes = event.getContentIfNotHandled()
            if (labelRes != null) {
                activity.binding.K.visibility = View.VISIBLE
                activity.binding.C0.setText(labelRes)
            }
        }

        private fun showFaxNumber(activity: ContactViewActivity, event: Event<String>) {
            val phoneNumber = event.getContentIfNotHandled()
            if (phoneNumber != null) {
                activity.binding.O.visibility = View.VISIBLE
                activity.binding.G0.text = phoneNumber
            }
        }

        private fun showEmailAddress(activity: ContactViewActivity, event: Event<String>) {
            val sipUri = event.getContentIfNotHandled()
            if (sipUri != null) {
                activity.binding.B.visibility = View.VISIBLE
                activity.binding.x0.text = sipUri
            }
        }

        private fun showMobileNumber(activity: ContactViewActivity, event: Event<String>) {
            val cellNumber = event.getContentIfNotHandled()
            if (cellNumber != null) {
                activity.binding.G.visibility = View.VISIBLE
                activity.binding.y0.text = cellNumber
            }
        }

        private fun showWorkNumber(activity: ContactViewActivity, event: Event<String>) {
            val workNumber = event.getContentIfNotHandled()
            if (workNumber != null) {
                activity.binding.K.visibility = View.VISIBLE
                activity.binding.B0.text = workNumber
            }
        }

        private fun showFirstPhone(activity: ContactViewActivity, event: Event<String>) {
            val firstPhone = event.getContentIfNotHandled()
            if (firstPhone != null) {
                activity.binding.h0.visibility = View.VISIBLE
                activity.binding.N0.text = firstPhone
            }
        }

        private fun showSecondPhone(activity: ContactViewActivity, event: Event<String>) {
            val secondPhone = event.getContentIfNotHandled()
            if (secondPhone != null) {
                activity.binding.Y.visibility = View.VISIBLE
                activity.binding.K0.text = secondPhone
            }
        }

        private fun showThirdPhone(activity: ContactViewActivity, event: Event<String>) {
            val thirdPhone = event.getContentIfNotHandled()
            if (thirdPhone != null) {
                activity.binding.W.visibility = View.VISIBLE
                activity.binding.J0.text = thirdPhone
            }
        }

        /**
         * A Toast is used because finish() removes this screen, and a Snackbar attached to its
         * views would vanish with it.
         */
        private fun onDeleteSuccess(activity: ContactViewActivity, dummy: Event<*>?) {
            Toast.makeText(activity, R.string.message_delete_contact_success, Toast.LENGTH_LONG).show()
            activity.finish()
        }

        private fun onDeleteFailed(activity: ContactViewActivity, dummy: Event<*>?) {
            Snackbar.make(
                activity.binding.u0,
                R.string.message_delete_contact_not_success,
                Snackbar.LENGTH_LONG
            ).show()
        }

        /**
         * verticalOffset runs from 0 when fully expanded to -totalScrollRange when fully
         * collapsed, so seekPosition is 0 only when fully collapsed. For example, with a range of
         * 300: an offset of -300 gives 0 and shows the title, while -120 gives -180 and hides it.
         */
        private fun onAppBarOffsetChanged(activity: ContactViewActivity, appBarLayout: AppBarLayout, verticalOffset: Int) {
            val seekPosition: Int = abs(verticalOffset) - appBarLayout.totalScrollRange

            if (seekPosition == 0) {
                activity.binding.T0.visibility = View.VISIBLE
                if (activity.presenceShown) {
                    activity.binding.t0.visibility = View.VISIBLE
                    activity.binding.W0.visibility = View.VISIBLE
                }
            } else {
                activity.binding.T0.visibility = View.INVISIBLE
                if (activity.presenceShown) {
                    activity.binding.t0.visibility = View.INVISIBLE
                    activity.binding.W0.visibility = View.INVISIBLE
                } else {
                    // If presence was never shown, t0 is set to GONE rather than INVISIBLE, so it
                    // takes no space. W0 is not touched on this path.
                    activity.binding.t0.visibility = View.GONE
                }
            }
        }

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
         * The contact goes through a Gson round trip (toJson here, fromJson in onResume), so only
         * fields Gson can serialize reach the screen. The extra keys are private, so callers pass
         * data through this method.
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
