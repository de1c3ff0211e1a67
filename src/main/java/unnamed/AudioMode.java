package unnamed;

import com.welsanor.meetMe.data.ConferenceParticipant;

/**
 * The audio modes an invited participant can join with, as the ordinals of
 * {@link ConferenceParticipant.JoinOption}.
 */
public final class AudioMode {
    private AudioMode() {
    }

    public static int listenAndTalk() {
        return ConferenceParticipant.JoinOption.ListenAndTalk.ordinal();
    }

    public static int listenOnly() {
        return ConferenceParticipant.JoinOption.Listen.ordinal();
    }

    public static int talkOnly() {
        return ConferenceParticipant.JoinOption.Talk.ordinal();
    }

    public static ConferenceParticipant.JoinOption toJoinOption(int mode) {
        return ConferenceParticipant.JoinOption.values()[mode];
    }
}
