package unnamed;

/**
 * Decoder of G.711 mu-law audio (ITU-T G.711): every byte is one 8 kHz sample, expanded to 16-bit
 * linear PCM.
 */
public class G711uDecoder {

    /** The 16-bit linear value of every mu-law byte. */
    private static final short[] TABLE = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Bytes are sent inverted; sign bit, 3-bit exponent (segment) and 4-bit mantissa.
            int u = ~i & 0xFF;
            int t = ((u & 0x0F) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            TABLE[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
    }

    /**
     * Decodes length bytes of audio into samples, the first one written at samples[offset].
     */
    public void decode(short[] samples, byte[] audio, int length, int offset) {
        for (int i = 0; i < length; i++) {
            samples[offset + i] = TABLE[audio[i] & 0xFF];
        }
    }
}
