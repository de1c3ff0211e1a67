package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A number status of the settings server (the "status" objects of its schedule responses): its id,
 * display name and description, and its routing: the steps of a normal call and those of a call
 * while busy. The no-argument form, with all three texts empty, stands for a status the response
 * did not describe. Statuses sort by name.
 */
public class CallStatus implements Comparable<CallStatus> {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_BUSY = 1;

    private String id;
    private String name;
    private String description;
    private List<ScheduleEntry> steps = new ArrayList<>();
    private List<ScheduleEntry> busySteps = new ArrayList<>();

    public CallStatus() {
        this("", "", "");
    }

    public CallStatus(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public CallStatus(String id, String name, String description, List<ScheduleEntry> steps, List<ScheduleEntry> busySteps) {
        this(id, name, description);
        this.steps = new ArrayList<>(steps);
        this.busySteps = new ArrayList<>(busySteps);
    }

    /** A status not yet on the server: no id. */
    public CallStatus(String name, String description, List<ScheduleEntry> steps, List<ScheduleEntry> busySteps) {
        this("", name, description, steps, busySteps);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNew() {
        return id == null || id.isEmpty();
    }

    /** The steps of the given mode: MODE_DEFAULT (normal) or MODE_BUSY. */
    public List<ScheduleEntry> getEntries(int mode) {
        return mode == MODE_DEFAULT ? steps : busySteps;
    }

    /** The normal steps in the server's "step" form, numbered from 1 in list order. */
    public JSONArray getStep() throws JSONException {
        return toJson(steps);
    }

    /** The busy steps in the server's "busystep" form. */
    public JSONArray getBusyStep() throws JSONException {
        return toJson(busySteps);
    }

    private static JSONArray toJson(List<ScheduleEntry> entries) throws JSONException {
        JSONArray array = new JSONArray();
        int order = 1;
        for (ScheduleEntry entry : entries) {
            if (entry.getStepType().isEmpty()) {
                continue;
            }
            entry.setOrder(order++);
            array.put(entry.toJson());
        }
        return array;
    }

    @Override
    public int compareTo(CallStatus other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
