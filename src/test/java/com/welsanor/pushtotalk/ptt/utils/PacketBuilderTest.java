/*
 * Checks the bytes of PacketBuilder's transmit packets: a 23-byte lead with the opcode at 0, the
 * group byte at 2, the name from 4 and a big-endian sequence int at 19, then the frames. The
 * builder keeps the last frame between calls, so the first packet carries one frame and each later
 * one carries the previous frame and then the current one. reset drops that kept frame, and the
 * sequence check shows the step of 160 per packet.
 */
package com.welsanor.pushtotalk.ptt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** Push-to-talk: the packets the phone sends while the talk button is held. */
public class PacketBuilderTest {

    /**
     * Every byte of the 160-byte frame holds value, so frames built with different values can be
     * told apart after they are copied into a packet.
     */
    private static byte[] frame(int value) {
        byte[] f = new byte[160];
        Arrays.fill(f, (byte) value);
        return f;
    }

    @Test
    public void laterTransmitPacketsCarryThePreviousFrameAndAdvanceTheSequenceBy160() {
        PacketBuilder builder = new PacketBuilder("0A", "Lobby");

        byte[] first = builder.buildTransmitPacket(frame(1));
        byte[] second = builder.buildTransmitPacket(frame(2));

        // 186 is the 23-byte lead plus one 160-byte frame plus three more bytes; the second packet
        // adds the carried frame, so 186 + 160 = 346.
        assertEquals(186, first.length);
        assertEquals(346, second.length);
        assertEquals(MulticastPacket.OpCode.TRANSMIT.getByte(), second[0]);
        assertEquals(0x0A, second[2]);
        assertEquals("Lobby", new String(Arrays.copyOfRange(second, 4, 9)));
        // ByteBuffer reads big-endian by default, so the sequence is bytes 19 to 22 in network
        // order.
        int firstSeq = ByteBuffer.wrap(first, 19, 4).getInt();
        assertEquals(firstSeq + 160, ByteBuffer.wrap(second, 19, 4).getInt());
        assertArrayEquals(frame(1), Arrays.copyOfRange(second, 23, 183));
        assertArrayEquals(frame(2), Arrays.copyOfRange(second, 183, 343));
    }

    @Test
    public void resetStartsAgainWithASingleFrame() {
        PacketBuilder builder = new PacketBuilder("0A", "Lobby");
        builder.buildTransmitPacket(frame(1));
        builder.reset();

        // After reset the next packet is back to the single-frame size of 186, not 346.
        assertEquals(186, builder.buildTransmitPacket(frame(3)).length);
        assertEquals(MulticastPacket.OpCode.END.getByte(), builder.buildEndPacket()[0]);
    }

    @Test
    public void hexRoundTrips() {
        // Each byte becomes two upper-case hex digits, and a leading zero is kept, as 0x0F gives
        // "0F".
        assertEquals("0FA0", PacketBuilder.toHex(new byte[] {0x0F, (byte) 0xA0}));
        assertArrayEquals(new byte[] {0x0A, 0x1F}, PacketBuilder.fromHex("0A1F"));
    }
}
