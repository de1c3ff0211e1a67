/*
 * Holds a destination id together with optional Bundle arguments and an androidx.navigation.g; the
 * shorter constructors pass null for the parts they omit.
 */
package unnamed;

import android.os.Bundle;

public final class NavRequest {
    /**
     * Fixed at construction, while arguments and graph can be replaced through the setters.
     */
    public final int destinationId;
    public Bundle arguments;
    public androidx.navigation.g graph;

    public NavRequest(int destinationId) {
        this(destinationId, null);
    }

    public NavRequest(int destinationId, androidx.navigation.g graph) {
        this(destinationId, graph, null);
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void setGraph(androidx.navigation.g graph) {
        this.graph = graph;
    }

    public NavRequest(int destinationId, androidx.navigation.g graph, Bundle arguments) {
        this.destinationId = destinationId;
        this.graph = graph;
        this.arguments = arguments;
    }
}
