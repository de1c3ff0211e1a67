/*
 * SHA-512 digest on top of LongDigestBase, which holds eight 64-bit hash words. reset loads the
 * initial values, and doFinal finishes the hash, writes the words big-endian and resets, so one
 * instance can hash message after message.
 */
package unnamed;

/**
 * SHA-512 message digest.
 */
public class Sha512Digest
        extends LongDigestBase
{
    /**
     * 64 bytes, made of eight 64-bit words of 8 bytes each.
     */
    private static final int DIGEST_LENGTH = 64;

    /**
     * Standard constructor
     */
    public Sha512Digest()
    {
    }

    /**
     * Copy constructor.
     */
    public Sha512Digest(Sha512Digest other)
    {
        super(other);
    }

    public void resetFrom(CopyableState other)
    {
        // Throws ClassCastException if the other state is not a Sha512Digest.
        copyIn((Sha512Digest)other);
    }

    public String getAlgorithmName()
    {
        return "SHA-512";
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    public void reset()
    {
        super.reset();

        /* SHA-512 initial hash value */
        H1 = 0x6a09e667f3bcc908L;
        // The words must be set after super.reset, which clears the shared buffer and counters.
        H2 = 0xbb67ae8584caa73bL;
        H3 = 0x3c6ef372fe94f82bL;
        H4 = 0xa54ff53a5f1d36f1L;
        H5 = 0x510e527fade682d1L;
        H6 = 0x9b05688c2b3e6c1fL;
        H7 = 0x1f83d9abfb41bd6bL;
        H8 = 0x5be0cd19137e2179L;
    }

    public int doFinal(byte[] out, int outOff)
    {
        // finish runs the final padding and compression before the hash words are read.
        finish();

        // Words go out at offsets 0 to 56 in steps of 8, so out needs 64 bytes free from outOff.
        BigEndianPacker.longToBigEndian(H1, out, outOff);
        BigEndianPacker.longToBigEndian(H2, out, outOff + 8);
        BigEndianPacker.longToBigEndian(H3, out, outOff + 16);
        BigEndianPacker.longToBigEndian(H4, out, outOff + 24);
        BigEndianPacker.longToBigEndian(H5, out, outOff + 32);
        BigEndianPacker.longToBigEndian(H6, out, outOff + 40);
        BigEndianPacker.longToBigEndian(H7, out, outOff + 48);
        BigEndianPacker.longToBigEndian(H8, out, outOff + 56);

        // Resets after writing, so the instance is ready for a new message.
        reset();

        return DIGEST_LENGTH;
    }

    public CopyableState copy()
    {
        return new Sha512Digest(this);
    }
}
