/*
 * Decodes one received audio frame into 16-bit PCM, choosing the G.711 µ-law or the G.722 decoder
 * by codec type.
 */
package com.welsanor.pushtotalk.ptt.utils;

import org.sipdroid.codecs.G722;

import unnamed.G711uDecoder;

public class AudioDecoder {
    public static G722 g722Decoder = new G722();
    public static G711uDecoder g711Decoder = new G711uDecoder();

    /**
     * These are shared output buffers: decode returns the same array on every call for a codec, so
     * its contents are overwritten by the next decode.
     */
    public static short[] g711Samples = new short[160];
    public static short[] g722Samples = new short[320];

    static {
        g722Decoder.init();
    }
    /**
     * Decode the audio.
     *
     * @param audio
     *          Audio data.
     * @param codecType
     *          Audio codec type.
     * @return Audio sample in pcm short format.
     */
    public static short[] decode(byte[] audio, MulticastPacket.CodecType codecType) {
        short[] samples;
        switch (codecType) {
            case G711u:
                samples = g711Samples;
                g711Decoder.decode(samples, audio, audio.length, 0);
                break;
            case G722:
                // One G.722 byte yields two 16 kHz samples, so a 160-byte frame fills all 320
                // samples.
                samples = g722Samples;
                g722Decoder.decode(audio, samples, audio.length);
                break;
            default:
                throw new IllegalArgumentException("Incorrect codec type");
        }
        return samples;
    }
}
