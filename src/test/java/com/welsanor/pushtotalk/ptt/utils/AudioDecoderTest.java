package com.welsanor.pushtotalk.ptt.utils;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push-to-talk audio: a G.711 mu-law frame is played as 16-bit linear PCM, one sample a byte. */
@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

    @Test
    public void g711uFrameDecodesToLinearPcm() {
        byte[] frame = new byte[160];
        Arrays.fill(frame, (byte) 0xFF);
        byte[] head = {(byte) 0xFF, 0x00, (byte) 0x80, 0x01, 0x7E, (byte) 0xEF, 0x5A, (byte) 0xC3};
        System.arraycopy(head, 0, frame, 0, head.length);

        short[] samples = AudioDecoder.decode(frame, MulticastPacket.CodecType.G711u);

        // Expected values: the ITU-T G.711 mu-law expansion (as CPython's audioop.ulaw2lin gives it).
        short[] expected = new short[160];
        short[] expectedHead = {0, -32124, 32124, -31100, -8, 132, -556, 1692};
        System.arraycopy(expectedHead, 0, expected, 0, expectedHead.length);
        assertArrayEquals(expected, samples);
    }
}
