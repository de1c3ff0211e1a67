/*
 * Pairs a flag, passed to Flagged, with a ValueType whose equality alone decides equals and
 * hashCode. Two wrappers with different flags but equal values are therefore equal and hash alike.
 */
package unnamed;

public class ValueWrapper extends Flagged {
    public ValueType value;

    public ValueWrapper(boolean flag, ValueType value) {
        super(flag);

        this.value = value;
    }

    public ValueType getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Also false for null, since instanceof fails on null.
        if (!(obj instanceof ValueWrapper))
            return false;

        ValueWrapper vw = (ValueWrapper) obj;
        ValueType a = value;
        ValueType b = vw.getValue();

        if (a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    @Override
    public int hashCode() {
        // Starts at 1, then XORs in the value's hash. A null
        // value adds nothing.
        int ret = 1;

        if (value != null)
            ret ^= value.hashCode();

        return ret;
    }
}
