/*
 * Holds one process-wide FlagsHolder whose get returns the value from the supplier that
 * Suppliers.b builds around a new FeatureFlagsSupplier. The three static checks each read one flag
 * from that result.
 */
package unnamed;

import com.google.common.base.Suppliers;

public final class FlagsHolder implements Supplier<FeatureFlags> {
    public final Supplier<FeatureFlags> supplier;
    public static FlagsHolder INSTANCE = new FlagsHolder();

    public FlagsHolder() {
        supplier = Suppliers.b(new FeatureFlagsSupplier());
    }

    public static boolean isPrimaryEnabled() {
        return INSTANCE.get().primaryEnabled();
    }

    public static boolean isSecondaryEnabled() {
        return INSTANCE.get().secondaryEnabled();
    }

    public static boolean isTertiaryEnabled() {
        return INSTANCE.get().tertiaryEnabled();
    }

    @Override
    public final FeatureFlags get() {
        return supplier.get();
    }
}
