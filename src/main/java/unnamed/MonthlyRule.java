package unnamed;

/**
 * A period repeated every month between startTime and endTime. Mode 1: the days of the month from
 * days[0] to days[1]. Mode 2: by appearance, the days of the week in days[0..n-2] on their
 * days[n-1]-th appearance in the month.
 */
public class MonthlyRule extends RecurrenceRule {

    public int mode = 1;
    public int[] days = new int[0];
}
