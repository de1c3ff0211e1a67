package com.welsanor.pushtotalk.ptt.utils;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Class used for building UDP packets to be transmitted by the PTT feature.
 */
public class PacketBuilder {

    /** Hex chars used for UDP packet. */
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /** Default codec type. */
    public static final MulticastPacket.CodecType DEFAULT_CODEC_TYPE =
            MulticastPacket.CodecType.G711u;

    public int sequenceNumber;
    public byte[] previousAudio;
    public String channel;
    /**
     * The channel name is always sent as exactly 13 bytes. Shorter names are zero-padded and
     * longer ones are cut at byte 13.
     */
    public byte[] channelNameBytes = new byte[13];

    /**
     * Initialize the packet builder.
     *
     * @param channel   Channel of the broadcast.
     * @param channelName   Name for the channel.
     */
    public PacketBuilder(String channel, String channelName) {
        this.channel = channel;
        byte[] channelNameInByte = channelName.getBytes();
        int length = channelNameInByte.length <= 13 ?
                channelNameInByte.length : 13;
        System.arraycopy(channelNameInByte, 0, channelNameBytes, 0, length);
    }

    /**
     * Create a hex string from byte array.
     *
     * @param bytes Bytes to be converted to hex.
     * @return The hex string.
     */
    public static String toHex(byte[] bytes) {
        // Example: {0x0F, (byte) 0xA0} gives "0FA0".
        char[] hexChars = new char[bytes.length * 2];
        for ( int i = 0; i < bytes.length; i++ ) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_CHARS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Create byte array from a hex string.
     *
     * @param str   String containing the hex.
     * @return The byte array.
     */
    public static byte[] fromHex(String str) {
        // Example: "0A1F" gives {0x0A, 0x1F}. Odd-length input throws, and a non-hex character
        // silently yields a wrong byte.
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i+=2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Construct a UDP packet with "ALERT" op code.
     *
     * @return Byte array to be transmitted as UDP packet.
     */
    public byte[] buildAlertPacket() {
        // With a one-byte (two hex digit) channel, the fields use 1+1+1+1+13 = 17 bytes. The
        // remaining 3 stay zero.
        ByteBuffer packet = ByteBuffer.allocate(20);

        // Op code
        packet.put(MulticastPacket.OpCode.ALERT.getByte());
        // Channel length
        packet.put((byte) 1);
        // Channel
        packet.put(fromHex(channel));
        // Text length
        packet.put((byte) 13);
        // Text
        packet.put(channelNameBytes);

        return packet.array();
    }

    /**
     * Construct a UDP packet with "TRANSMIT" op code.
     *
     * @param audio G711 encoded audio data in byte array.
     * @return Byte array to be transmitted as UDP packet.
     */
    public byte[] buildTransmitPacket(byte[] audio) {
        // The header fields take 23 of the 26 bytes, so the first packet is 186 bytes and later
        // ones are 346. audio must not exceed 160 bytes.
        int packetSize = previousAudio == null ? 160 : 320;
        packetSize += 26;
        ByteBuffer packet = ByteBuffer.allocate(packetSize);

        // Op code
        packet.put(MulticastPacket.OpCode.TRANSMIT.getByte());
        // Channel length
        packet.put((byte) 1);
        // Channel
        packet.put(fromHex(channel));
        // Text length
        packet.put((byte) 13);
        // Text
        packet.put(channelNameBytes);
        // Codec type
        packet.put(DEFAULT_CODEC_TYPE.getByte());
        // Padding
        packet.put((byte) 0b01101111);

        if (previousAudio == null) {
            // The first packet starts at a random sequence number. Each later one adds 160, for
            // example 1000 then 1160, and the value wraps on int overflow.
            int seq =  new Random().nextInt();
            packet.putInt(seq);
            packet.put(audio);
            // Store sequence number
            sequenceNumber = seq;
        } else {
            sequenceNumber += 160;
            packet.putInt(sequenceNumber);
            // Each later packet repeats the previous frame ahead of the current one.
            packet.put(previousAudio);
            packet.put(audio);
        }

        if (previousAudio == null) {
            previousAudio = new byte[160];
        }
        // A frame shorter than 160 bytes leaves the tail of the earlier frame in previousAudio.
        System.arraycopy(audio, 0, previousAudio, 0, audio.length);

        return packet.array();
    }

    /**
     * Construct a UDP packet with "END" op code.
     *
     * @return Byte array to be transmitted as UDP packet.
     */
    public byte[] buildEndPacket() {
        ByteBuffer packet = ByteBuffer.allocate(20);

        // Op code
        packet.put(MulticastPacket.OpCode.END.getByte());
        // Channel length
        packet.put((byte) 1);
        // Channel
        packet.put(fromHex(channel));
        // Text length
        packet.put((byte) 13);
        // Text
        packet.put(channelNameBytes);

        return packet.array();
    }

    /**
     * Reset the states.
     */
    public void reset() {
        // After a reset, the next transmit packet gets a new random sequence number and the
        // single-frame layout.
        previousAudio = null;
        sequenceNumber = 0;
    }
}
