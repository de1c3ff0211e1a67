package unnamed;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe emptiness checks for texts and collections, a list builder, and the messaging feature
 * switch: a feature is disabled only when the application's feature flags map it to false.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }

    /**
     * Whether the named messaging feature (for example "Location") is switched off in the
     * application's feature flags. A feature without a flag is on.
     */
    public static boolean isFeatureDisabled(String feature) {
        MessagingApplication application = Messaging.getInstance().getApplication();
        if (application == null) {
            return false;
        }
        Map<String, Boolean> flags = application.getFeatureFlags();
        return flags != null && Boolean.FALSE.equals(flags.get(feature));
    }
}
