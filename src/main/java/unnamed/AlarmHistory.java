package unnamed;

/**
 * One alarm of the healthcare alarm history: its id, when it came, the page with its details, its
 * text and whether it was missed. The list shows the text as title and the time as detail.
 */
public class AlarmHistory {

    public final String id;
    public final String time;
    public final String url;
    public final String message;
    public final boolean missed;

    public AlarmHistory(String id, String time, String url, String message, boolean missed) {
        this.id = id;
        this.time = time;
        this.url = url;
        this.message = message;
        this.missed = missed;
    }

    public String getTitle() {
        return message;
    }

    public String getDetail() {
        return time;
    }
}
