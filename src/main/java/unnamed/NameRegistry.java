/*
 * Holds one process-wide, insertion-ordered set of names; getNames hands out that mutable set
 * itself.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class NameRegistry {

    public static final Set<String> names = new LinkedHashSet<String>();

    public static final Set<String> getNames() {
        return names;
    }

}
