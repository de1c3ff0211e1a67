package unnamed;

/**
 * A period repeated every year: the days from startDate to endDate, each given as "month-day",
 * between startTime and endTime.
 */
public class YearlyRule extends RecurrenceRule {

    public String startDate = "";
    public String endDate = "";
}
