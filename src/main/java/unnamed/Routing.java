package unnamed;

import java.util.ArrayList;

/**
 * One routing of a legacy status: type "0" is the normal routing, "1" the one used when the line
 * is busy; its steps are tried in order.
 */
public class Routing {

    public String name = "";
    public String description = "";
    public String type = "";
    public ArrayList<RoutingStep> steps = new ArrayList<RoutingStep>();
}
