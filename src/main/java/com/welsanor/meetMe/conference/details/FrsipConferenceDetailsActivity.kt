/*
 * Shows one conference and the actions available on it. onCreate reads the conference number from
 * the intent, loads the conference from ConferenceRepository, builds a shared action popup and the
 * row of mute, unmute, kick, invite and lock buttons, then shows the participants fragment. The
 * mute, unmute and kick buttons each store an action code in the popup content's tag before
 * showing the popup, and the popup's two options read that tag to choose a presenter call.
 * Repository changes arrive through onConferenceChanged between onStart and onStop and update the
 * lock icon. Subclasses supply the fragments, dialogs, theme colour and the way a join is made.
 */
package com.welsanor.meetMe.conference.details

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.source.ConferenceRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import unnamed.AppUtils
import unnamed.BaseChangePasswordDialog
import unnamed.ChangePasswordPresenter
import androidx.core.content.ContextCompat
import unnamed.Conference
import unnamed.ConferenceChangeListener
import unnamed.ConferenceParticipantsPresenter
import unnamed.InviteParticipantDialogFragment
import unnamed.ParticipantInvitePresenter
import unnamed.ParticipantInvitePresenterImpl
import unnamed.ParticipantsListFragment
import unnamed.ParticipantsPresenter

abstract class FrsipConferenceDetailsActivity : AppCompatActivity(), ConferenceParticipantsPresenter.ContextualModeListener, ConferenceChangeListener, ParticipantInvitePresenterImpl.Listener {

    /**
     * Request code for subclasses that start a picker for a result and match it in
     * onActivityResult.
     */
    val inviteRequestCode = 1
    /**
     * Empty until onCreate reads the intent extra, and stays empty if that extra is missing.
     */
    var conferenceNumber: String = ""
    lateinit var mLayoutActions: LinearLayout
    lateinit var mLayoutLock: LinearLayout
    lateinit var mLayoutMute: LinearLayout
    lateinit var mLayoutUnMute: LinearLayout
    lateinit var mLayoutKick: LinearLayout
    lateinit var mLayoutInvite: LinearLayout
    lateinit var mImageMute: ImageView
    lateinit var mImageUnMute: ImageView
    lateinit var mImageKick: ImageView
    lateinit var mImageInvite: ImageView
    lateinit var mImageLock: ImageView
    lateinit var muteLabel: TextView
    lateinit var unMuteLabel: TextView
    lateinit var kickLabel: TextView
    lateinit var inviteLabel: TextView
    lateinit var lockLabel: TextView
    lateinit var mButtonJoin: FloatingActionButton
    lateinit var mPopupWindow: PopupWindow
    /**
     * Null when the repository returns no conference; getLockIcon then treats it as unlocked.
     */
    var conference: Conference? = null
    var actionPresenter: ParticipantsPresenter? = null
    /**
     * Set only when the invite dialog is opened, so inviteParticipant does nothing before that.
     */
    var invitePresenter: ParticipantInvitePresenter? = null
    /**
     * Action codes written to the popup content's tag; both popup click handlers compare the tag
     * against these three values.
     */
    val muteAction = 0
    val unMuteAction = 1
    val kickAction = 2

    abstract val themeColor: Int
    @get:ColorRes
    private val actionTextColor get() = if (themeColor == 0) {
        android.R.color.black
    } else {
        themeColor
    }

    abstract fun createActionsFragment(): ParticipantsListFragment

    fun showActionsFragment() {
        val actionsFragment = createActionsFragment()
        // The new presenter is tied to the fragment just created and reports contextual-mode
        // changes back to this activity.
        actionPresenter = ConferenceParticipantsPresenter(this, actionsFragment, conferenceNumber, this)
        supportFragmentManager.beginTransaction().also { fragmentTransaction ->
            fragmentTransaction.replace(R.id.flContainer, actionsFragment)
            fragmentTransaction.commit()
        }
    }

    abstract fun joinConference(conferenceNumber: String)

    abstract fun createInviteDialog(): InviteParticipantDialogFragment

    abstract fun createChangePasswordFragment(): BaseChangePasswordDialog

    @DrawableRes
    private fun getLockIcon() = if(conference?.isLocked() == true) {
        R.drawable.ic_meetme_conference_action_lock
    } else {
        R.drawable.ic_meetme_conference_action_unlock
    }

    override fun onConferenceChanged(changedConference: Conference) {
        conference = changedConference
        // mImageLock is assigned in onCreate, and listening starts in onStart, so it is set before
        // any change arrives.
        mImageLock.setImageDrawable(ContextCompat.getDrawable(this, getLockIcon()))
    }

    fun inviteParticipant(number: String) {
        // Passes a number, such as one returned by a subclass's picker, to the open invite
        // dialog's presenter.
        invitePresenter?.onNumberChanged(number)
    }

    override fun openInviteParticipant() {
        val inviteDialog = createInviteDialog()
        // Each opening builds a new dialog and presenter, replacing any earlier invitePresenter.
        invitePresenter = ParticipantInvitePresenterImpl(this, inviteDialog, conferenceNumber, this)
        inviteDialog.show(supportFragmentManager, InviteParticipantDialogFragment.TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra gives an empty number, which is still used for the repository lookup and
        // the title.
        conferenceNumber = intent.getStringExtra(CONFERENCE_NUMBER) ?: ""
        conference = ConferenceRepository.getInstance(this).getConference(conferenceNumber)
        supportActionBar?.setTitle(conferenceNumber)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val actionsView = inflater.inflate(R.layout.popup_menu_conference_action_selection, null)
        mPopupWindow = PopupWindow(this)
        mPopupWindow.isFocusable = true

        // Set the width and height
        mPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow.contentView = actionsView
        // The flAll option maps the tag to muteAll, unmuteAll or hangUp; for example, the kick
        // button stores 2, so this option calls hangUp. A tag outside the three codes does
        // nothing, but the popup still closes.
        mPopupWindow.contentView.findViewById<ViewGroup>(R.id.flAll).setOnClickListener {

            with(mPopupWindow.contentView) {
                val tag = mPopupWindow.contentView.tag
                if (tag is Int) {
                    if (tag == muteAction) {
                        actionPresenter?.muteAll()
                    } else if (tag == unMuteAction) {
                        actionPresenter?.unmuteAll()
                    } else if (tag == kickAction) {
                        actionPresenter?.hangUp()
                    }
                }
            }
            mPopupWindow.dismiss()
        }
        // The flNonAdmin option reads the same tag codes to choose disableTalkAll, enableTalkAll
        // or endConference.
        mPopupWindow.contentView.findViewById<ViewGroup>(R.id.flNonAdmin).setOnClickListener {
            with(mPopupWindow.contentView) {
                val tag = mPopupWindow.contentView.tag
                if (tag is Int) {
                    if (tag == muteAction) {
                        actionPresenter?.disableTalkAll()
                    } else if (tag == unMuteAction) {
                        actionPresenter?.enableTalkAll()
                    } else if (tag == kickAction) {
                        actionPresenter?.endConference()
                    }
                }
            }
            mPopupWindow.dismiss()
        }
        mButtonJoin = findViewById(R.id.fabJoin)
        mButtonJoin.setOnClickListener {
            // Joining needs confirmation, and only the positive button calls joinConference, with
            // the number prefixed: 1234 becomes "Conference-1234".
            val confirmationDialog = AppUtils.createAlertDialogBuilder(this)
                    .setPositiveButton(R.string.continue_text) { _, _ ->
                        joinConference("Conference-${conferenceNumber}")
                    }
                    .setNegativeButton(R.string.cancel_add) { _, _ ->
                        // Cancel.
                    }
                    .setMessage(getString(R.string.meetme_joining_conference, conferenceNumber))
                    .create()
            // The button colours are set in the show listener because the dialog's buttons are
            // only available once it is shown.
            confirmationDialog.setOnShowListener { dialog ->
                val textColor = ContextCompat.getColor(this, actionTextColor)
                confirmationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor)
                confirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor)
            }
            confirmationDialog.show()
        }
        mLayoutActions = findViewById(R.id.llActions)
        mLayoutMute = findViewById(R.id.llMute)
        mLayoutUnMute = findViewById(R.id.llUnMute)
        mLayoutKick = findViewById(R.id.llKick)
        mLayoutInvite = findViewById(R.id.llInvite)
        mLayoutLock = findViewById(R.id.llLock)
        mLayoutMute.setOnClickListener {
            // The tag records which button opened the shared popup, so it must be written before
            // the popup is shown.
            mPopupWindow.contentView.tag = muteAction
            mPopupWindow.showAsDropDown(it)
        }
        mLayoutUnMute.setOnClickListener {
            mPopupWindow.contentView.tag = unMuteAction
            mPopupWindow.showAsDropDown(it)
        }
        mLayoutKick.setOnClickListener {
            mPopupWindow.contentView.tag = kickAction
            mPopupWindow.showAsDropDown(it)
        }
        mLayoutInvite.setOnClickListener {
            openInviteParticipant()
        }
        mLayoutLock.setOnClickListener {
            // The icon is not changed here; it changes only when onConferenceChanged is called.
            ConferenceRepository.getInstance(this).toggleLock(conferenceNumber)
        }
        mImageMute = findViewById(R.id.ivMute)
        mImageUnMute = findViewById(R.id.ivUnMute)
        mImageKick = findViewById(R.id.ivKick)
        mImageInvite = findViewById(R.id.ivInvite)
        mImageLock = findViewById(R.id.ivLock)
        // Only four icons get a black tint here; mImageLock is not tinted.
        mImageMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageUnMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageKick.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageInvite.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        muteLabel = findViewById(R.id.tvMute)
        unMuteLabel = findViewById(R.id.tvUnMute)
        kickLabel = findViewById(R.id.tvKick)
        inviteLabel = findViewById(R.id.tvInvite)
        lockLabel = findViewById(R.id.tvLock)
        // Runs last because the presenter can call onContextualModeChanged, which uses mButtonJoin
        // and mLayoutActions assigned above.
        showActionsFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_conference_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> onBackPressed()
            item.itemId == R.id.action_change_password -> {
                val changePassDialog = createChangePasswordFragment()
                // The presenter is linked to the dialog and not kept in a field; the dialog is
                // shown right after.
                ChangePasswordPresenter(this, changePassDialog, conferenceNumber)
                changePassDialog.show(
                    supportFragmentManager,
                    BaseChangePasswordDialog.TAG
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so conference changes are received only while the
        // activity is started.
        ConferenceRepository.getInstance(this).addListener(this)
    }

    override fun onStop() {
        super.onStop()
        ConferenceRepository.getInstance(this).removeListener(this)
    }

    override fun onContextualModeChanged(isContextual: Boolean) {
        // While the list is in contextual mode, the join button and action row are hidden; both
        // return when it ends.
        mButtonJoin.visibility = if(isContextual) {
            View.GONE
        } else {
            View.VISIBLE
        }
        mLayoutActions.visibility = if(isContextual) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    companion object {
        /**
         * Intent extra key for the conference number; FrsipConferenceActivity writes it and
         * onCreate reads it.
         */
        val CONFERENCE_NUMBER = "com.welsanor.meetMe.conference.details.ConferenceDetailsActivity.CONFERENCE_NUMBER"
   }
}
