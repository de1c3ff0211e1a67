package com.welsanor.pushtotalk.ptt.utils;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unnamed.Logger2;

/**
 * Class used for parsing UDP packet receive in the PTT broadcast.
 */
public class PacketParser {

    /**
     * These buffers are reused on every parse. The returned packet's audio arrays point into them
     * and are overwritten by the next call.
     */
    public byte[] timestampBytes = new byte[4];
    public byte[] audioBuffer = new byte[160];
    public byte[] previousAudioBuffer = new byte[160];
    public long staleThreshold;

    /**
     * Initialize the parser.
     *
     * @param threshold Hex timestamp below which data is considered stale.
     */
    public PacketParser(String threshold) {
        // The threshold is parsed as hex, for example "100" gives 256. Non-hex input throws
        // NumberFormatException here.
        staleThreshold = Long.parseLong(threshold, 16);
    }

    public MulticastPacket parse(byte[] packetBytes, int length)
            throws IllegalArgumentException {
        // Only the first length bytes are read. Short packets, unknown opcodes and unknown codecs
        // all surface as IllegalArgumentException.
        if (packetBytes == null || length < 0 || length > packetBytes.length) {
            throw new IllegalArgumentException("Invalid packet length " + length);
        }
        try {
            return readPacket(packetBytes, length);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Packet too short", e);
        }
    }

    private MulticastPacket readPacket(byte[] packetBytes, int length)
            throws IllegalArgumentException {
        ByteBuffer packet = ByteBuffer.wrap(packetBytes);
        packet.order(ByteOrder.BIG_ENDIAN);
        // The length of the incoming packet might not be the actual length of the packet
        // Limit the reader to only read the packet portion of the buffer.
        ((Buffer) packet).limit(length);

        // Op code
        byte opCodeByte = packet.get();
        MulticastPacket.OpCode opCode = MulticastPacket.OpCode.valueOf(opCodeByte);

        // Channel
        byte channel = packet.get();

        // Timestamp
        packet.get(timestampBytes, 0, timestampBytes.length);

        // Message
        int messageLength = packet.get() & 0xFF;
        // The length is read unsigned (0 to 255) and must fit in the bytes that remain.
        if (messageLength > packet.remaining()) {
            throw new IllegalArgumentException("Invalid message length " + messageLength);
        }
        byte message[] = new byte[messageLength];
        packet.get(message, 0, message.length);

        MulticastPacket multicastPacket = new MulticastPacket(opCode, channel);
        multicastPacket.setText(new String(message));

        try {
            // The four bytes are read as an unsigned big-endian value, for example 00 00 01 00
            // gives 256.
            long timestamp = Long.parseLong(PacketBuilder.toHex(timestampBytes), 16);
            multicastPacket.setTimestamp(timestamp);
            // A packet counts as stale only when its timestamp is strictly below the threshold.
            multicastPacket.setStale(timestamp < staleThreshold);
        } catch (NumberFormatException e) {
            Logger2.error(e, "NumberFormatException");
            multicastPacket.setStale(false);
        }

        // Only TRANSMIT carries codec, sequence and audio. ALERT and END packets leave audio null.
        switch (opCode) {
            case TRANSMIT:
                // Codec type
                multicastPacket.setCodecType(MulticastPacket.CodecType.valueOf(packet.get()));

                // Padding
                packet.get();

                // Get sequence number
                multicastPacket.setSequenceNumber(packet.getInt());

                // Get previous audio
                packet.get(audioBuffer, 0, audioBuffer.length);
                // Check if there are still bytes available to read
                if (packet.hasRemaining()) {
                    // When bytes remain, the first 160 were the previous frame and the next 160
                    // are the current one. Fewer than 160 left throws, and anything past that is
                    // ignored.
                    multicastPacket.setPreviousAudio(audioBuffer);
                    packet.get(previousAudioBuffer, 0, previousAudioBuffer.length);
                    multicastPacket.setAudio(previousAudioBuffer);
                } else {
                    multicastPacket.setAudio(audioBuffer);
                }
                break;
            default:
                break;
        }

        return multicastPacket;
    }
}
