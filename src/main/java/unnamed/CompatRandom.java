/*
 * Picks the random generator by platform API level: FallbackRandom when SDK_INT is at least 34,
 * otherwise the base class's choice.
 */
package unnamed;

import kotlin.random.Random;

public class CompatRandom extends BaseRandom {
    @Override
    public Random createRandom() {
        return isSdkAtLeast(34) ? new FallbackRandom() : super.createRandom();
    }

    public final boolean isSdkAtLeast(int minSdk) {
        Integer sdkInt = VersionHolder.sdkInt;
        return sdkInt == null || sdkInt >= minSdk;
    }

    public static final class VersionHolder {
        public static final VersionHolder instance = new VersionHolder();
        public static final Integer sdkInt;

        static {
            Integer value = 0;
            try {
                value = (Integer)Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable e) {
                value = null;
            }
            // VersionHolder reads SDK_INT once, at class initialization. A missing class, a failed
            // read or a value of zero or less leaves it null, and isSdkAtLeast treats null as new
            // enough.
            sdkInt = value != null && value > 0 ? value : null;
        }
    }
}
