/*
 * Checks how PacketParser reads raw multicast bytes into a MulticastPacket. The helper packet lays
 * out each field by hand, so each test feeds the parser a known byte sequence. The tests cover the
 * opcode, channel, text, timestamp and stale flag, the codec and sequence of a TRANSMIT packet,
 * how two frames split into previous and current audio, and the rejection of lengths that don't
 * fit the packet.
 */
package com.welsanor.pushtotalk.ptt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push-to-talk: what the phone makes of the multicast packets it receives. */
@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    /**
     * The layout is the opcode, channel 7, a big-endian int timestamp, a one-byte text length and
     * the text's bytes. Only TRANSMIT then adds the codec byte, a zero byte, sequence 1160 and the
     * frames back to back. With "Lobby" and two frames that is 6 + 1 + 5 + 6 + 320 = 338 bytes,
     * within the 512 allocated.
     */
    private static byte[] packet(MulticastPacket.OpCode op, int timestamp, String text, byte[]... frames) {
        ByteBuffer b = ByteBuffer.allocate(512);
        b.put(op.getByte()).put((byte) 7).putInt(timestamp);
        b.put((byte) text.length()).put(text.getBytes());
        if (op == MulticastPacket.OpCode.TRANSMIT) {
            b.put(MulticastPacket.CodecType.G711u.getByte()).put((byte) 0).putInt(1160);
            for (byte[] f : frames) b.put(f);
        }
        // The buffer is cut to the bytes actually written, so the parser gets no zero padding from
        // the 512-byte allocation.
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] frame(int value) {
        byte[] f = new byte[160];
        Arrays.fill(f, (byte) value);
        return f;
    }

    @Test
    public void transmitPacketWithTwoFramesGivesPreviousAndCurrentAudio() {
        byte[] bytes = packet(MulticastPacket.OpCode.TRANSMIT, 0x200, "Lobby", frame(1), frame(2));
        // The second argument is how many bytes of the array form the packet, as a datagram
        // receive would report it.
        MulticastPacket p = new PacketParser("100").parse(bytes, bytes.length);

        assertEquals(MulticastPacket.OpCode.TRANSMIT, p.getOpCode());
        assertEquals(Byte.valueOf((byte) 7), p.getChannel());
        assertEquals("Lobby", p.getText());
        assertEquals(0x200, p.getTimestamp());
        // With the same parser threshold "100", timestamp 0x200 is not stale here, while 0xFF in
        // the next test is.
        assertFalse(p.isStale());
        assertEquals(MulticastPacket.CodecType.G711u, p.getCodecType());
        assertEquals(1160, p.getSequenceNumber());
        // Of the two frames, the one first in the packet becomes the previous audio and the one
        // after it the current audio.
        assertArrayEquals(frame(1), p.getPreviousAudio());
        assertArrayEquals(frame(2), p.getAudio());
    }

    @Test
    public void alertPacketBelowThresholdIsStaleAndCarriesNoAudio() {
        byte[] bytes = packet(MulticastPacket.OpCode.ALERT, 0xFF, "Fire");
        MulticastPacket p = new PacketParser("100").parse(bytes, bytes.length);

        assertTrue(p.isStale());
        assertEquals("Fire", p.getText());
        // An ALERT packet has no codec or frame fields, so the parsed packet has no audio.
        assertNull(p.getAudio());
    }

    @Test
    public void truncatedOrOversizedPacketsAreRejected() {
        // This packet is 1 + 1 + 4 + 1 + 1 + 6 + 160 = 174 bytes. A length of 20 ends six bytes
        // into the frame, and bytes.length + 1 claims one byte more than the array holds.
        byte[] bytes = packet(MulticastPacket.OpCode.TRANSMIT, 1, "x", frame(1));
        PacketParser parser = new PacketParser("0");
        assertThrows(IllegalArgumentException.class, () -> parser.parse(bytes, 20));
        assertThrows(IllegalArgumentException.class, () -> parser.parse(bytes, bytes.length + 1));
    }
}
