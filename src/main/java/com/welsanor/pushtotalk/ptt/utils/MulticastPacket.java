package com.welsanor.pushtotalk.ptt.utils;

/**
 * POJO for the multicast packet.
 */
public class MulticastPacket {

    /** Op code type. */
    public enum OpCode {
        /**
         * These are the opcode bytes on the wire. valueOf(byte) accepts only these three values.
         */
        ALERT((byte) 0x0F),
        TRANSMIT((byte) 0x10),
        END((byte) 0xFF);

        private final byte mByte;

        /**
         * Takes an int and narrows it to a byte, so 0xFF is stored as -1. Comparisons must
         * therefore be byte to byte, as valueOf does.
         */
        OpCode(int i) {
            mByte = (byte) i;
        }

        public byte getByte() {
            return mByte;
        }

        /**
         * This byte overload sits beside the enum's own valueOf(String). Any other byte throws
         * IllegalArgumentException.
         */
        public static OpCode valueOf(byte b) throws IllegalArgumentException {
            if (b == ALERT.getByte()) {
                return ALERT;
            } else if (b == TRANSMIT.getByte()) {
                return TRANSMIT;
            } else if (b == END.getByte()) {
                return END;
            } else {
                throw new IllegalArgumentException("No opCode " + b + " found");
            }
        }
    }

    /** Codec type of the audio. */
    public enum CodecType {
        /**
         * These are the codec bytes carried in a TRANSMIT packet.
         */
        G711u((byte) 0x00),
        G722((byte) 0x09);

        private final byte mByte;

        CodecType(int i) {
            mByte = (byte) i;
        }

        public byte getByte() {
            return mByte;
        }

        /**
         * Any byte other than 0x00 or 0x09 throws IllegalArgumentException.
         */
        public static CodecType valueOf(byte b) throws IllegalArgumentException {
            if (b == G711u.getByte()) {
                return G711u;
            } else if (b == G722.getByte()) {
                return G722;
            } else {
                throw new IllegalArgumentException("No codecType " + b + " found");
            }
        }
    }

    public OpCode opCode;
    /**
     * Boxed Byte, so it may be null.
     */
    public Byte channel;
    public String text;
    /**
     * Only meaningful once set. isStale is compared against the parser's threshold.
     */
    public long timestamp;
    public int sequenceNumber;
    public boolean isStale;
    /**
     * Null when the packet carried only a single audio frame.
     */
    public byte[] previousAudio;
    public byte[] audio;
    public CodecType codecType;

    /**
     * Initialize the packet.
     *
     * @param opCode
     *         Operation code.
     * @param channel
     *         Channel received from.
     */
    public MulticastPacket(OpCode opCode, Byte channel) {
        // Every other field stays at its default until a setter runs. codecType is only set for
        // TRANSMIT packets.
        this.opCode = opCode;
        this.channel = channel;
    }

    /**
     * Set the codec type of the audio.
     *
     * @param codecType
     *         Codec type used by audio.
     */
    public void setCodecType(CodecType codecType) {
        this.codecType = codecType;
    }

    /**
     * Set the staleness of the packet timestamp.
     *
     * @param stale
     *         True if stale.
     */
    public void setStale(boolean stale) {
        isStale = stale;
    }

    /**
     * Get the audio data in byte array.
     *
     * @return Audio data.
     */
    public byte[] getAudio() {
        return audio;
    }

    /**
     * Get the channel in byte.
     *
     * @return Channel in byte.
     */
    public Byte getChannel() {
        return channel;
    }

    /**
     * Get audio codec type.
     *
     * @return Codec type.
     */
    public CodecType getCodecType() {
        return codecType;
    }

    /**
     * Get operation code for the packet.
     *
     * @return Operation code.
     */
    public OpCode getOpCode() {
        return opCode;
    }

    /**
     * Get previous audio data in byte array.
     *
     * @return Previous audio data in byte.
     */
    public byte[] getPreviousAudio() {
        return previousAudio;
    }

    /**
     * Get sequence number of the audio.
     *
     * @return Audio sequence number.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Get the sample rate of the current audio.
     *
     * @return Sample rate in Hz.
     */
    public int getSampleRate() {
        // G722 gives 16000 Hz. Every other value, including a null codec, gives 8000 Hz.
        return getCodecType() == CodecType.G722 ? 16000 : 8000;
    }

    /**
     * Get text of the packet.
     *
     * @return Text of the packet.
     */
    public String getText() {
        return text;
    }

    /**
     * Get timestamp of the packet.
     *
     * @return Timestamp of the packet.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * If the timestamp is considered old.
     *
     * @return True if the packet is stale.
     */
    public boolean isStale() {
        return isStale;
    }

    /**
     * Set audio of the packet.
     *
     * @param audio
     *         Audio in byte.
     */
    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    /**
     * Set previous audio of the packet.
     *
     * @param previousAudio
     *         Previous audio in byte
     */
    public void setPreviousAudio(byte[] previousAudio) {
        this.previousAudio = previousAudio;
    }

    /**
     * Set sequence number of the packet.
     *
     * @param sequenceNumber
     *         Sequence number of the audio.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Set text of the packet.
     *
     * @param text
     *         Text of the packet.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set timestamp of the packet.
     *
     * @param timestamp
     *         Timestamp of the packet.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
