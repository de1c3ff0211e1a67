package unnamed;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Empties the image cache of a Picasso instance. Picasso keeps its cache in a package-private
 * field, so it is reached by reflection.
 */
public final class PicassoCacheCleaner {

    private PicassoCacheCleaner() {
    }

    public static void clear(Picasso picasso) {
        try {
            Field field = Picasso.class.getDeclaredField("cache");
            field.setAccessible(true);
            ((Cache) field.get(picasso)).clear();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger2.error(e, "could not clear the Picasso cache");
        }
    }
}
