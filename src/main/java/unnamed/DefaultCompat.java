/*
 * Concrete CompatBase with no members of its own; it inherits everything.
 */
package unnamed;

public class DefaultCompat extends CompatBase {
}
