package unnamed;

/**
 * Encoder of G.711 mu-law audio (ITU-T G.711), the reverse of {@link G711uDecoder}: every 16-bit
 * linear PCM sample becomes one byte, sent inverted.
 */
public final class G711uEncoder {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private G711uEncoder() {
    }

    /** Encodes the samples into a new array, one byte a sample. */
    public static byte[] encode(short[] samples) {
        byte[] out = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            int s = samples[i];
            int sign = s < 0 ? 0x80 : 0;
            s = Math.min(Math.abs(s), CLIP) + BIAS;
            int exponent = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (s >> (exponent + 3)) & 0x0F;
            out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return out;
    }
}
