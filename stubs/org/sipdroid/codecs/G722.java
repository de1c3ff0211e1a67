// Stand-in for Sipdroid's org.sipdroid.codecs.G722 (a native codec, not served by Maven Central): the
// decoder of ITU-T Recommendation G.722 (7 kHz wideband audio by sub-band ADPCM) at 64 kbit/s, in plain
// Java. Each encoded byte holds a 6-bit lower-band and a 2-bit higher-band code and gives two 16 kHz
// PCM samples. Block names in the comments are those of the Recommendation.
package org.sipdroid.codecs;

public class G722 {

    /** Lower-band 6-bit inverse quantizer output levels (64 kbit/s mode). */
    private static final int[] QM6 = {
            -136, -136, -136, -136, -24808, -21904, -19008, -16704,
            -14984, -13512, -12280, -11192, -10232, -9360, -8576, -7856,
            -7192, -6576, -6000, -5456, -4944, -4464, -4008, -3576,
            -3168, -2776, -2400, -2032, -1688, -1360, -1040, -728,
            24808, 21904, 19008, 16704, 14984, 13512, 12280, 11192,
            10232, 9360, 8576, 7856, 7192, 6576, 6000, 5456,
            4944, 4464, 4008, 3576, 3168, 2776, 2400, 2032,
            1688, 1360, 1040, 728, 432, 136, -432, -136};
    /** Lower-band 4-bit inverse quantizer output levels, used for adaptation. */
    private static final int[] QM4 = {
            0, -20456, -12896, -8968, -6288, -4240, -2584, -1200,
            20456, 12896, 8968, 6288, 4240, 2584, 1200, 0};
    /** Higher-band 2-bit inverse quantizer output levels. */
    private static final int[] QM2 = {-7408, -1616, 7408, 1616};
    /** Lower-band log scale factor multipliers, by RIL (4-bit code magnitude). */
    private static final int[] WL = {-60, -30, 58, 172, 334, 538, 1198, 3042};
    private static final int[] RL42 = {0, 7, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1, 0};
    /** Higher-band log scale factor multipliers. */
    private static final int[] WH = {0, -214, 798};
    private static final int[] RH2 = {2, 1, 2, 1};
    /** Inverse log base 2 table for the scale factors. */
    private static final int[] ILB = {
            2048, 2093, 2139, 2186, 2233, 2282, 2332, 2383, 2435, 2489, 2543, 2599, 2656, 2714, 2774, 2834,
            2896, 2960, 3025, 3091, 3158, 3228, 3298, 3371, 3444, 3520, 3597, 3676, 3756, 3838, 3922, 4008};
    /** Receive QMF coefficients (half of the 24 symmetric taps). */
    private static final int[] QMF = {3, -11, 12, 32, -210, 951, 3876, -805, 362, -156, 53, -11};

    /** The adaptive predictor and scale factor state of one sub-band. */
    private static final class Band {
        int s;          // predicted signal
        int sp;         // pole section of the prediction
        int sz;         // zero section of the prediction
        final int[] r = new int[3];   // reconstructed signal history
        final int[] a = new int[3];   // pole coefficients
        final int[] ap = new int[3];
        final int[] p = new int[3];   // partially reconstructed signal history
        final int[] d = new int[7];   // quantized difference history
        final int[] b = new int[7];   // zero coefficients
        final int[] bp = new int[7];
        final int[] sg = new int[7];
        int nb;         // log scale factor
        int det;        // scale factor

        Band(int det) {
            this.det = det;
        }
    }

    private Band low;
    private Band high;
    /** Receive QMF delay line. */
    private final int[] x = new int[24];

    public G722() {
        init();
    }

    /** Resets the decoder to its initial state (64 kbit/s). */
    public void init() {
        low = new Band(32);
        high = new Band(8);
        java.util.Arrays.fill(x, 0);
    }

    /**
     * Decodes size bytes of encoded into lin, two samples a byte.
     *
     * @return the number of samples written
     */
    public int decode(byte[] encoded, short[] lin, int size) {
        int out = 0;
        for (int j = 0; j < size; j++) {
            int code = encoded[j] & 0xFF;

            // Lower band: INVQBL and RECONS with the 6-bit code, LIMIT
            int ilr = code & 0x3F;
            int rlow = clamp(low.s + ((low.det * QM6[ilr]) >> 15), -16384, 16383);
            // INVQAL with the 4-bit code, LOGSCL, SCALEL, then the predictor update
            int il4 = ilr >> 2;
            int dlow = (low.det * QM4[il4]) >> 15;
            low.nb = clamp(((low.nb * 127) >> 7) + WL[RL42[il4]], 0, 18432);
            low.det = scale(low.nb, 8);
            adapt(low, dlow);

            // Higher band: INVQAH, RECONS, LIMIT, LOGSCH, SCALEH, predictor update
            int ih = (code >> 6) & 0x03;
            int dhigh = (high.det * QM2[ih]) >> 15;
            int rhigh = clamp(dhigh + high.s, -16384, 16383);
            high.nb = clamp(((high.nb * 127) >> 7) + WH[RH2[ih]], 0, 22528);
            high.det = scale(high.nb, 10);
            adapt(high, dhigh);

            // Receive QMF: two output samples from the two sub-band samples
            System.arraycopy(x, 2, x, 0, 22);
            x[22] = rlow + rhigh;
            x[23] = rlow - rhigh;
            int xout1 = 0;
            int xout2 = 0;
            for (int i = 0; i < 12; i++) {
                xout2 += x[2 * i] * QMF[i];
                xout1 += x[2 * i + 1] * QMF[11 - i];
            }
            if (out + 1 < lin.length) {
                lin[out++] = (short) saturate(xout1 >> 11);
                lin[out++] = (short) saturate(xout2 >> 11);
            }
        }
        return out;
    }

    /** SCALEL / SCALEH: scale factor from the log scale factor nb. */
    private static int scale(int nb, int shiftBase) {
        int wd1 = (nb >> 6) & 31;
        int wd2 = shiftBase - (nb >> 11);
        int wd3 = wd2 < 0 ? ILB[wd1] << -wd2 : ILB[wd1] >> wd2;
        return wd3 << 2;
    }

    /** Block 4: RECONS, PARREC, UPPOL2, UPPOL1, UPZERO, DELAYA, FILTEP, FILTEZ, PREDIC. */
    private static void adapt(Band band, int d) {
        band.d[0] = d;
        band.r[0] = saturate(band.s + d);
        band.p[0] = saturate(band.sz + d);

        // UPPOL2: second pole coefficient
        for (int i = 0; i < 3; i++) {
            band.sg[i] = band.p[i] >> 15;
        }
        int wd1 = saturate(band.a[1] << 2);
        int wd2 = band.sg[0] == band.sg[1] ? -wd1 : wd1;
        if (wd2 > 32767) {
            wd2 = 32767;
        }
        int wd3 = (wd2 >> 7) + (band.sg[0] == band.sg[2] ? 128 : -128);
        wd3 += (band.a[2] * 32512) >> 15;
        band.ap[2] = clamp(wd3, -12288, 12288);

        // UPPOL1: first pole coefficient, limited by the second
        wd1 = band.sg[0] == band.sg[1] ? 192 : -192;
        wd2 = (band.a[1] * 32640) >> 15;
        int limit = saturate(15360 - band.ap[2]);
        band.ap[1] = clamp(saturate(wd1 + wd2), -limit, limit);

        // UPZERO: zero coefficients
        wd1 = d == 0 ? 0 : 128;
        band.sg[0] = d >> 15;
        for (int i = 1; i < 7; i++) {
            band.sg[i] = band.d[i] >> 15;
            wd2 = band.sg[i] == band.sg[0] ? wd1 : -wd1;
            wd3 = (band.b[i] * 32640) >> 15;
            band.bp[i] = saturate(wd2 + wd3);
        }

        // DELAYA
        for (int i = 6; i > 0; i--) {
            band.d[i] = band.d[i - 1];
            band.b[i] = band.bp[i];
        }
        for (int i = 2; i > 0; i--) {
            band.r[i] = band.r[i - 1];
            band.p[i] = band.p[i - 1];
            band.a[i] = band.ap[i];
        }

        // FILTEP, FILTEZ, PREDIC
        wd1 = (band.a[1] * saturate(band.r[1] + band.r[1])) >> 15;
        wd2 = (band.a[2] * saturate(band.r[2] + band.r[2])) >> 15;
        band.sp = saturate(wd1 + wd2);
        int sz = 0;
        for (int i = 6; i > 0; i--) {
            sz += (band.b[i] * saturate(band.d[i] + band.d[i])) >> 15;
        }
        band.sz = saturate(sz);
        band.s = saturate(band.sp + band.sz);
    }

    private static int saturate(int v) {
        return clamp(v, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }
}
