/*
 * Squares or multiplies numbers held in int arrays using one Karatsuba step: the low and high
 * 6-word halves are processed into zz at offsets 0 and 12. The middle term then comes from the
 * product of the half differences, applied to zz at offset 6, with the carries accumulated along
 * the way and propagated from word 18 at the end.
 */
package unnamed;

public abstract class IntArrayFieldOps {
    public static void square(int[] x, int[] zz) {
        IntArrayMath.square(x, zz);
        IntArrayMath.squareAt(x, 6, zz, 12);
        int carry = IntArrayMath.addTo(zz, 6, zz, 12);
        // The inner call's result plus the earlier carry is passed in as the carry-in of the outer
        // addition.
        carry += IntArrayMath.addToWithCarry(zz, 18, zz, 12, IntArrayMath.addToWithCarry(zz, 0, zz, 6, 0) + carry);
        int[] xDiff = IntArrayMath.create();
        IntArrayMath.diff(x, 6, x, 0, xDiff, 0);
        int[] product = IntArrayMath.createExt();
        IntArrayMath.square(xDiff, product);
        carry += IntArrayUtils.subtractFrom(12, product, 0, zz, 6);
        IntArrayUtils.addWordAt(24, carry, zz, 18);
    }

    public static void multiply(int[] x, int[] y, int[] zz) {
        IntArrayMath.multiply(x, y, zz);
        IntArrayMath.multiplyAt(x, 6, y, 6, zz, 12);
        int carry = IntArrayMath.addTo(zz, 6, zz, 12);
        carry += IntArrayMath.addToWithCarry(zz, 18, zz, 12, IntArrayMath.addToWithCarry(zz, 0, zz, 6, 0) + carry);
        int[] xDiff = IntArrayMath.create();
        int[] yDiff = IntArrayMath.create();
        // The two boolean results of diff are compared; when they differ, the difference product
        // is added at offset 6 instead of subtracted.
        boolean signsDiffer = IntArrayMath.diff(x, 6, x, 0, xDiff, 0) != IntArrayMath.diff(y, 6, y, 0, yDiff, 0);
        int[] product = IntArrayMath.createExt();
        IntArrayMath.multiply(xDiff, yDiff, product);
        carry += signsDiffer ? IntArrayUtils.addTo(12, product, 0, zz, 6) : IntArrayUtils.subtractFrom(12, product, 0, zz, 6);
        IntArrayUtils.addWordAt(24, carry, zz, 18);
    }
}
