/*
 * Exposes each of the eight primitive array types as a matching list type, with one static factory
 * per type. Every factory first hands its argument and the label "array" to s82.g, then passes the
 * same array reference to the wrapper's constructor. Whether the resulting list copies the array
 * or writes through to it depends on that constructor.
 */
package unnamed;

public final class ArrayWrappersKt {
    public static final IntList asIntList(int[] array) {
        s82.g(array, "array");
        return new IntArrayWrapper(array);
    }

    public static final FloatList asFloatList(float[] array) {
        s82.g(array, "array");
        return new FloatArrayList(array);
    }

    public static final DoubleList asDoubleList(double[] array) {
        s82.g(array, "array");
        return new DoubleArrayList(array);
    }

    public static final LongList asLongList(long[] array) {
        s82.g(array, "array");
        return new LongArrayList(array);
    }

    public static final ShortList asShortList(short[] array) {
        s82.g(array, "array");
        return new ShortArrayList(array);
    }

    public static final CharList asCharList(char[] array) {
        s82.g(array, "array");
        return new CharArrayList(array);
    }

    public static final BooleanList asBooleanList(boolean[] array) {
        s82.g(array, "array");
        return new BooleanArrayList(array);
    }

    public static final ByteList asByteList(byte[] array) {
        s82.g(array, "array");
        return new ByteArrayList(array);
    }
}
