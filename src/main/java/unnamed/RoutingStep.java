package unnamed;

import java.util.ArrayList;

/**
 * One routing step of a legacy status: either ring phones (dial) for a while, or go to voicemail
 * with a greeting. Flags are the "yes"/"no" strings the status server uses.
 */
public class RoutingStep {

    /** Ring the user's phones and other numbers. */
    public static class Dial {
        public String ringTime = "";
        public String deskAndSoft = "no";
        public String mobile = "no";
        public String callScreening = "no";
        public ArrayList<String> otherNumbers = new ArrayList<String>();
    }

    /** Send the call to voicemail; greeting names the greeting played ("busy", "unavailable", ...). */
    public static class Voicemail {
        public String enabled = "no";
        public String greeting = "";
    }

    public String index = "";
    public Dial dial = new Dial();
    public Voicemail voicemail = new Voicemail();

    public RoutingStep() {
    }

    /** A copy to edit, so that the step in the list stays as it was until the edit is saved. */
    public RoutingStep(RoutingStep other) {
        index = other.index;
        dial.ringTime = other.dial.ringTime;
        dial.deskAndSoft = other.dial.deskAndSoft;
        dial.mobile = other.dial.mobile;
        dial.callScreening = other.dial.callScreening;
        dial.otherNumbers = new ArrayList<String>(other.dial.otherNumbers);
        voicemail.enabled = other.voicemail.enabled;
        voicemail.greeting = other.voicemail.greeting;
    }

    @Override
    public String toString() {
        return index;
    }
}
