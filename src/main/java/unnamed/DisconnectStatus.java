package unnamed;

/**
 * Routing step that hangs up the call ("hangup").
 */
public class DisconnectStatus extends ScheduleEntry {

    public DisconnectStatus(int order) {
        super(order);
    }

    @Override
    public String getStepType() {
        return "hangup";
    }
}
