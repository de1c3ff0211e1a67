package unnamed;

import java.util.ArrayList;

/**
 * One of the user's statuses of the legacy status manager (getMyStatus over TCP 13134): its name,
 * the yes/no flags the server sends and the routing steps tried in order when a call comes in.
 * The newer editor (StatusEditorNew) keeps the steps per routing (normal / busy) with an id and a
 * description.
 */
public class Status {

    public String id = "";
    public String name = "";
    public String description = "";
    public String active = "no";
    public String removable = "yes";
    public String viewable = "yes";
    public String editable = "yes";
    public ArrayList<RoutingStep> steps = new ArrayList<RoutingStep>();
    public ArrayList<Routing> routings = new ArrayList<Routing>();

    @Override
    public String toString() {
        return name;
    }
}
