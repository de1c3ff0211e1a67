/*
 * Observer of any object type that declares no members of its own.
 */
package unnamed;

public final class NullObserver implements Observer<Object> {
}
