package unnamed;

/**
 * A period repeated every day between startTime and endTime.
 */
public class DailyRule extends RecurrenceRule {
}
