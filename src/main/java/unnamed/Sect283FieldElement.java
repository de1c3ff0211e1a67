/*
 * An element of the binary field of polynomials below degree 283, held as bits in a long array.
 * Every operation delegates to Sect283Arithmetic and Nat283 and writes its result into a freshly
 * created array, which is wrapped in a new element. In characteristic two, subtraction equals
 * addition, negate returns the element itself, and multiplyMinusProduct equals
 * multiplyPlusProduct. Binary operations cast their operands to Sect283FieldElement, so any other
 * FieldElement type throws ClassCastException.
 */
package unnamed;

import java.math.BigInteger;

public class Sect283FieldElement extends FieldElement {

    /**
     * Bit 0 of the element is the low bit of limbs[0], which is the bit testBitZero reads.
     */
    public long[] limbs;

    public Sect283FieldElement() {
        this.limbs = Nat283.create();
    }


    @Override
    public boolean testBitZero() {
        return (limbs[0] & 0x1L) != 0L;
    }

    @Override
    public BigInteger toBigInteger() {
        return Nat283.toBigInteger(limbs);
    }

    @Override
    public int getFieldSize() {
        return 283;
    }

    @Override
    public FieldElement add(FieldElement b) {
        long[] z = Nat283.create();
        Sect283Arithmetic.add(limbs, ((Sect283FieldElement)b).limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement addOne() {
        long[] z = Nat283.create();
        Sect283Arithmetic.addOne(limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement subtract(FieldElement b) {
        // addition and subtraction are the same in GF(2^m)
        return add(b);
    }

    @Override
    public FieldElement multiply(FieldElement b) {
        long[] z = Nat283.create();
        Sect283Arithmetic.multiply(limbs, ((Sect283FieldElement)b).limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement divide(FieldElement b) {
        // Computes this times the inverse of b as two separate operations, each producing its own
        // reduced element.
        return multiply(b.invert());
    }

    @Override
    public FieldElement negate() {
        return this;
    }

    @Override
    public FieldElement square() {
        long[] z = Nat283.create();
        Sect283Arithmetic.square(limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement invert() {
        long[] z = Nat283.create();
        Sect283Arithmetic.invert(limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement sqrt() {
        long[] z = Nat283.create();
        Sect283Arithmetic.sqrt(limbs, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public boolean isZero() {
        return Nat283.isZero(limbs);
    }

    @Override
    public boolean isOne() {
        return Nat283.isOne(limbs);
    }

    @Override
    public FieldElement multiplyMinusProduct(FieldElement b, FieldElement x, FieldElement y) {
        return multiplyPlusProduct(b, x, y);
    }

    @Override
    public FieldElement multiplyPlusProduct(FieldElement b, FieldElement x, FieldElement y) {
        long[] ax = limbs;
        long[] bx = ((Sect283FieldElement)b).limbs;
        long[] xx = ((Sect283FieldElement)x).limbs;
        long[] yx = ((Sect283FieldElement)y).limbs;
        // both products are accumulated unreduced and reduced once at the end
        long[] tt = IntArrayUtils.createLongArray(9);
        Sect283Arithmetic.multiplyAccumulate(ax, bx, tt);
        Sect283Arithmetic.multiplyAccumulate(xx, yx, tt);
        long[] z = Nat283.create();
        Sect283Arithmetic.reduce(tt, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public FieldElement squarePlusProduct(FieldElement x, FieldElement y) {
        long[] ax = limbs;
        long[] xx = ((Sect283FieldElement)x).limbs;
        long[] yx = ((Sect283FieldElement)y).limbs;
        // Nine longs give 576 bits. That is enough for the unreduced square and product of 283-bit
        // operands, whose degree is at most 564, so they can be summed before one reduction.
        long[] tt = IntArrayUtils.createLongArray(9);
        Sect283Arithmetic.squareAccumulate(ax, tt);
        Sect283Arithmetic.multiplyAccumulate(xx, yx, tt);
        long[] z = Nat283.create();
        Sect283Arithmetic.reduce(tt, z);
        return new Sect283FieldElement(z);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Sect283FieldElement)) {
            return false;
        }
        Sect283FieldElement pt = (Sect283FieldElement)o;
        return Nat283.equal(this.limbs, pt.limbs);
    }

    @Override
    public int hashCode() {
        // Five longs are the fewest that hold 283 bits (5 × 64 = 320). The fixed constant is mixed
        // into their hash.
        return 2831275 ^ Hashing.hash(this.limbs, 0, 5);
    }

    public Sect283FieldElement(BigInteger x) {
        // For example, 2^283 has bitLength 284 and throws, while 2^283 - 1 has bitLength 283 and
        // is accepted.
        if (x == null || x.signum() < 0 || x.bitLength() > 283) {
            throw new IllegalArgumentException("x value invalid for SecT283FieldElement");
        }
        this.limbs = Sect283Arithmetic.fromBigInteger(x);
    }

    /**
     * Stores the given array itself, so later writes to that array change this element.
     */
    public Sect283FieldElement(long[] limbs) {
        this.limbs = limbs;
    }
}
