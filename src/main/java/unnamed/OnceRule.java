package unnamed;

/**
 * A single period, from startDate startTime to endDate endTime.
 */
public class OnceRule extends RecurrenceRule {

    public String startDate = "";
    public String endDate = "";
}
