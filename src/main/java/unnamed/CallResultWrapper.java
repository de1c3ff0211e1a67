/*
 * Wraps a CallResult as a CallResultSource that always reports itself disabled and returns the
 * wrapped result unchanged.
 */
package unnamed;

public final class CallResultWrapper implements CallResultSource {
    public final CallResult delegate;

    public CallResultWrapper(CallResult delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }


    @Override
    public CallResult getDelegate() {
        return this.delegate;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
