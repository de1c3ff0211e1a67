/*
 * Exposes three boolean flags through static methods that all go through one shared instance. Each
 * method casts the result of get() to FlagValues and reads one flag from it. get() returns
 * whatever the delegate yields, and the delegate is built in the constructor from a
 * FlagValuesProvider.
 */
package unnamed;

import com.google.common.base.Suppliers;

public final class FeatureFlags implements Supplier {
    public static FeatureFlags instance = new FeatureFlags();
    public final Supplier<FlagValues> delegate;

    public FeatureFlags() {
        this.delegate = Suppliers.b(new FlagValuesProvider());
    }

    public static boolean isThirdFlag() {
        if (((FlagValues) instance.get()).isThirdFlag()) {
            return true;
        }
        return false;
    }

    public static boolean isFirstFlag() {
        return ((FlagValues) instance.get()).isFirstFlag();
    }

    public static boolean isSecondFlag() {
        return ((FlagValues) instance.get()).isSecondFlag();
    }

    @Override
    public final Object get() {
        return (FlagValues) this.delegate.get();
    }
}
