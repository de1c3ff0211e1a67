/*
 * Provides the conference details screen's invite and join behaviour. Inviting opens the
 * application's main activity for a result, titled "Invite participant". A number returned from
 * that screen goes to inviteParticipant. Joining dials through CallMaker, and the status bar takes
 * the subclass's toolbar colour.
 */
package com.welsanor.meet.me.details

import android.content.Intent
import android.os.Bundle
import androidx.annotation.ColorRes
import com.welsanor.call.maker.CallMaker
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.AppUtils
import unnamed.ContactPicker

/**
 * Conference details screen that picks participants through the application's main activity
 * and joins conferences through [CallMaker].
 */
abstract class RootConferenceDetailsActivity : FrsipConferenceDetailsActivity() {

    override fun selectParticipant() {
        (application as FrsipApplication).let {
            val intentToOpen = Intent(this, it.mainActivityClass)
            intentToOpen.putExtra(ContactPicker.getExtraTitle(), "Invite participant")
            // The request is tagged with inviteRequestCode so onActivityResult can tell the
            // picker's reply from other results.
            startActivityForResult(intentToOpen, inviteRequestCode)
        }
    }

    override fun joinConference(conferenceNumber: String) {
        CallMaker.makeCall(this, conferenceNumber)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == inviteRequestCode && resultCode == ContactPicker.getResultNumberSelected()) {
            // Only the picker's number-selected result code is accepted; null data or a missing
            // extra becomes an empty string, which is still forwarded.
            inviteParticipant(data?.getStringExtra(ContactPicker.getExtraNumber()) ?: "")
        }
    }

    @get:ColorRes
    abstract val toolbarColor: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A toolbarColor of 0 means no colour resource, so black is used instead.
        AppUtils.setStatusBarColor(this, if (toolbarColor == 0) android.R.color.black else toolbarColor)
    }
}
