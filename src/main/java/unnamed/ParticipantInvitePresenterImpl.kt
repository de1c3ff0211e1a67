package unnamed

import android.content.Context
import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.meetMe.data.source.ConferenceRepository

/**
 * Keeps the choices of the invite dialog (number or group, admin, muted, audio mode) and invites
 * the participant into the conference through [ConferenceRepository].
 */
class ParticipantInvitePresenterImpl(
    private val context: Context,
    private val view: ParticipantInviteView,
    private val conferenceNumber: String,
    private val listener: Listener?
) : ParticipantInvitePresenter {

    /**
     * Picks a participant's number for the dialog; the number comes back through
     * [onNumberChanged].
     */
    interface Listener {
        fun selectParticipant()
    }

    private var groupId: String = ""
    private var joinAsAdmin = false
    private var muteWhenJoin = false
    private var audioMode = AudioMode.listenAndTalk()

    init {
        view.setPresenter(this)
    }

    override fun start() {
        view.setJoinAsAdmin(joinAsAdmin)
        view.setMuteWhenJoin(muteWhenJoin)
        view.onAudioModeChanged(audioMode)
    }

    override fun onNumberChanged(number: String) {
        view.onNumberChanged(number)
    }

    override fun pickContact() {
        listener?.selectParticipant()
    }

    override fun getGroupId(): String = groupId

    override fun setGroupId(groupId: String) {
        this.groupId = groupId
    }

    override fun toggleJoinAsAdmin() {
        joinAsAdmin = !joinAsAdmin
        view.setJoinAsAdmin(joinAsAdmin)
    }

    override fun toggleMuteWhenJoin() {
        muteWhenJoin = !muteWhenJoin
        view.setMuteWhenJoin(muteWhenJoin)
    }

    override fun setAudioMode(mode: Int) {
        audioMode = mode
        view.onAudioModeChanged(mode)
    }

    override fun invite(numberField: PasswordField): Boolean {
        if (!numberField.validate()) return false
        val role = if (joinAsAdmin) ConferenceParticipant.JoinRole.Admin else ConferenceParticipant.JoinRole.User
        // A picked group is invited by its id (the field then shows the group's name), else the
        // typed number.
        val number = if (groupId.isEmpty()) numberField.text.trim() else ""
        val invited = ConferenceParticipant("", "", number, "", "", System.currentTimeMillis(),
            muteWhenJoin, role, AudioMode.toJoinOption(audioMode), groupId)
        ConferenceRepository.getInstance(context).addParticipant(conferenceNumber, invited)
        return true
    }
}
