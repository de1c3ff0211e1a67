/*
 * Three independent boolean flags, each read through its own getter.
 */
package unnamed;

public interface FeatureFlagSet {
    boolean isFirstFlag();
    boolean isSecondFlag();
    boolean isThirdFlag();
}
