package unnamed;

/**
 * Routing step that sends the call to voicemail with one of the greetings ("voicemail"). The
 * greeting index follows R.array.greetings: unavailable, busy, other.
 */
public class GreetingStatus extends ScheduleEntry {

    /** Server names of the greetings, in the order of R.array.greetings. */
    public static final String[] GREETING_TYPES = {"unavailable", "busy", "temp"};

    public int greetingIndex;

    public GreetingStatus(int order, int greetingIndex) {
        super(order);
        this.greetingIndex = greetingIndex;
    }

    public int getGreetingIndex() {
        return greetingIndex;
    }

    @Override
    public String getStepType() {
        return "voicemail";
    }

    /** The user's own mailbox, then the greeting. */
    @Override
    public String getParameter() {
        return "{SELFEXT}," + GREETING_TYPES[greetingIndex];
    }
}
