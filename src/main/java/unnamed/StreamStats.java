/*
 * Plain mutable holder for audio stream figures: bitrate, channel count, sample rate, a stereo
 * flag, profile and frame count. The Companion object has no members beyond its constructors.
 */
package unnamed;

public final class StreamStats {

    public static final Companion Companion = new Companion(null);
    public int bitrate;
    public int channels;
    public int sampleRate;
    public boolean isStereo;
    public int profile;
    public int frameCount;

    public static final class Companion {

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
