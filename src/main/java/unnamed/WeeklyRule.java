package unnamed;

/**
 * A period repeated every week on the given days of the week, between startTime and endTime.
 */
public class WeeklyRule extends RecurrenceRule {

    public int[] days = new int[0];
}
