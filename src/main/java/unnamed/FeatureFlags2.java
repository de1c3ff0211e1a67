/*
 * Exposes two boolean flags read from a FlagProvider built by FlagProviderFactory and held behind
 * Suppliers.b. Both static accessors go through the shared instance's get and cast its result.
 */
package unnamed;

import com.google.common.base.Suppliers;

public final class FeatureFlags2
implements Supplier {
    public static FeatureFlags2 instance = new FeatureFlags2();
    public final Supplier<FlagProvider> supplier;

    public FeatureFlags2() {
        this.supplier = Suppliers.b(new FlagProviderFactory());
    }

    public static boolean isPrimaryEnabled() {
        return ((FlagProvider)instance.get()).primaryFlag();
    }

    public static boolean isOtherEnabled() {
        return ((FlagProvider)instance.get()).otherFlag();
    }

    @Override
    public final Object get() {
        return (FlagProvider)this.supplier.get();
    }
}
