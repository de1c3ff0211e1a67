package unnamed;

/**
 * When a TimeSlotDetail recurs; every rule covers the time of day from startTime to endTime
 * ("HH:mm"). The kinds: OnceRule, DailyRule, WeeklyRule, MonthlyRule, YearlyRule.
 */
public abstract class RecurrenceRule {

    public String startTime = "";
    public String endTime = "";
}
