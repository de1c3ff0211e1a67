package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One routing step of a number status (a "steps"/"busysteps" item of the settings server):
 * its order and, in the subclasses, what the step does. A plain ScheduleEntry does nothing; the
 * lists use it as the "add a step" row and as the "no busy step" placeholder.
 */
public class ScheduleEntry {

    public int order;

    public ScheduleEntry(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** The "step_type" of the step; empty for the plain entry, which is never sent. */
    public String getStepType() {
        return "";
    }

    /** The comma-separated "parameter" of the step. */
    public String getParameter() {
        return "";
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("step", String.valueOf(order));
        jsonObject.put("step_type", getStepType());
        jsonObject.put("parameter", getParameter());
        return jsonObject;
    }
}
