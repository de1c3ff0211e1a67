package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A time slot of the settings server: its id, name, description, its periods and the number status
 * it is matched with. The no-argument form, with id and name empty, stands for a schedule entry
 * without an active slot. A slot the user does not own is global: only its status can be changed.
 * A slot built without an id is new (not yet on the server). Slots sort by priority, then name.
 */
public class TimeSlot2 implements Comparable<TimeSlot2> {

    private String id;
    private String name;
    private String description = "";
    private String creatorId = "";
    private boolean isOwner = true;
    private List<SlotDetail> periods = new ArrayList<>();
    private CallStatus status;
    /** Position in the priority order; 1 is the first. */
    private int priority;

    public TimeSlot2() {
        this("", "");
    }

    public TimeSlot2(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public TimeSlot2(String id, String name, String description, String creatorId, boolean isOwner, List<SlotDetail> periods) {
        this(id, name);
        this.description = description;
        this.creatorId = creatorId;
        this.isOwner = isOwner;
        this.periods = new ArrayList<>(periods);
    }

    public TimeSlot2(String id, String name, String description, List<SlotDetail> periods, CallStatus status) {
        this(id, name, description, "", true, periods);
        this.status = status;
    }

    /** A slot not yet on the server: no id. */
    public TimeSlot2(String name, String description, List<SlotDetail> periods, CallStatus status) {
        this("", name, description, periods, status);
    }

    public TimeSlot2(TimeSlot2 other) {
        this(other.id, other.name, other.description, other.creatorId, other.isOwner, other.periods);
        this.status = other.status;
        this.priority = other.priority;
    }

    public static TimeSlot2 copyOf(TimeSlot2 other) {
        return new TimeSlot2(other);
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

    public String getCreatorId() {
        return creatorId;
    }

    public boolean isNew() {
        return id == null || id.isEmpty();
    }

    /** The slot ScheduleFetcher builds for an override. */
    public boolean isMarked() {
        return "OVERRIDE_ID".equals(id);
    }

    public boolean isGlobal() {
        return !isOwner;
    }

    public List<SlotDetail> getPeriods() {
        return periods;
    }

    /** The periods in the server's "detail" form. */
    public JSONArray getDetail() throws JSONException {
        JSONArray array = new JSONArray();
        for (SlotDetail period : periods) {
            array.put(period.toJson());
        }
        return array;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(TimeSlot2 other) {
        int byPriority = Integer.compare(priority, other.priority);
        return byPriority != 0 ? byPriority : String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }
}
