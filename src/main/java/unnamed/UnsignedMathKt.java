/*
 * Unsigned comparison, plus decimal or radix string conversion, for int and long values held in
 * signed types.
 */
package unnamed;

public final class UnsignedMathKt {
    /**
     * Flipping the sign bit maps unsigned order onto signed order, so comparing the flipped values
     * gives the unsigned result.
     */
    public static final int compareUnsignedInt(int v, int v1) {
        return Preconditions2.compare(v ^ 0x80000000, v1 ^ 0x80000000);
    }
    public static final int compareUnsignedLong(long v, long v1) {
        return Preconditions2.compare(v ^ 0x8000000000000000L, v1 ^ 0x8000000000000000L);
    }
    public static final String toUnsignedString(long v) {
        return toUnsignedStringRadix(v, 10);
    }
    public static final String toUnsignedStringRadix(long v, int v1) {
        if(v >= 0)
        {
            String string0 = Long.toString(v, kotlin.text.a.a(v1));
            Preconditions2.checkNotNullExpressionValue(string0, "toString(...)");
            return string0;
        }
        // v1 is the divisor. For a negative long the quotient is estimated from the halved value
        // and then corrected once. For example, with v1 = 10 and v = -1, v3 = 1844674407370955160
        // and v4 = 15, corrected to 1844674407370955161 and 5, giving 18446744073709551615.
        long v2 = (long)v1;
        long v3 = (v >>> 1) / v2 << 1;
        long v4 = v - v3 * v2;
        if(v4 >= v2)
        {
            v4 -= v2;
            ++v3;
        }
        String string1 = Long.toString(v3, kotlin.text.a.a(v1));
        Preconditions2.checkNotNullExpressionValue(string1, "toString(...)");
        String string2 = Long.toString(v4, kotlin.text.a.a(v1));
        Preconditions2.checkNotNullExpressionValue(string2, "toString(...)");
        return string1 + string2;
    }
}
