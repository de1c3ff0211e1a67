/*
 * Adds nothing to the platform DataSetObservable; it only gives it its own name.
 */
package unnamed;

import android.database.DataSetObservable;

public class AppDataSetObservable extends DataSetObservable {
}
