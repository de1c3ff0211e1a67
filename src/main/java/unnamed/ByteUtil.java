package unnamed;

import java.nio.charset.Charset;

public final class ByteUtil {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Compares a range of one byte array with a range of another.
     *
     * @param a      one array
     * @param aOff   a's offset array
     * @param b      two array
     * @param bOff   b's offset array
     * @param length Number of bytes to compare
     * @return True if same.
     */
    public static boolean rangeEquals(byte[] a, int aOff, byte[] b, int bOff,
                               int length) {
        // Bounds are not checked, so a range past either array's end throws. A length of 0 returns
        // true.
        for (int i = 0; i < length; i++) {
            if (a[aOff + i] != b[bOff + i]) return false;
        }
        return true;
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // The OR of offset and count is negative if either one is. Comparing with a subtraction
        // avoids the overflow that offset + count could cause.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s",
                    arrayLength, offset, count));
        }
    }

    public static int reverseBytes(int v) {
        // Swaps adjacent bytes, then the 16-bit halves: 0x11223344 becomes 0x22114433, then
        // 0x44332211.
        v = ((v << 8) & 0xff00ff00) | ((v >>> 8) & 0x00ff00ff);
        v = ((v << 16) & 0xffff0000) | ((v >>> 16) & 0x0000ffff);
        return v;
    }

    public static short reverseBytesShort(short s) {
        // Masking keeps a negative short's sign extension out of the result. For example, 0x1234
        // becomes 0x3412.
        int src = s & 0xffff;
        int swapped = ((src & 0x00ff) << 8)
                | ((src & 0xff00) >> 8);
        return (short) swapped;
    }

    public static void sneakyThrow(Throwable t) {
        // Throws any Throwable, checked or not, without declaring it. The unchecked cast is erased
        // at runtime, and using Error for T satisfies the compiler.
        ByteUtil.<Error>sneakyThrow2(t);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
        throw (T) t;
    }
}
