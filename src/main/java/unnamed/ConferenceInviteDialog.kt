package unnamed

import welsanor.com.root.R

/**
 * The invite-participant dialog of this app, in the app's primary colour.
 */
class ConferenceInviteDialog : InviteParticipantDialogFragment() {
    override val defaultThemeColor: Int = R.color.colorPrimary
}
