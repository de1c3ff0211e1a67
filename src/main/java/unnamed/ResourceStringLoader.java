package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;

/**
 * Helper class to retrieve the required application resources.
 */
public class ResourceStringLoader {
    public final String packageName;
    public final Resources resources;

    public ResourceStringLoader(Context context) {
        Preconditions.l(context);

        resources = context.getResources();
        // Names are looked up in the package that owns this Play services resource, not in
        // context.getPackageName().
        packageName = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);

    }

    /**
     * Gets a string with the provided name from resources.
     *
     * @param name The name of the String resource to fetch
     * @return the string resource with provided name, or null if there is none
     */
    public String getStringByName(String name) {
        int resId = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 when no string has that name. That case becomes null instead of
        // reaching getString, which would throw.
        if (resId == 0) {
            return null;
        }
        return resources.getString(resId);
    }
}
