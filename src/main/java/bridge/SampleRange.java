package bridge;

/**
 * Decoded audio: interleaved samples with their channel count and sample rate. The array is
 * held, not copied.
 */
public final class SampleRange {
    public final float[] samples;
    public final int channels;
    public final int sampleRate;

    public SampleRange(float[] samples, int channels, int sampleRate) {
        this.samples = samples;
        this.channels = channels;
        this.sampleRate = sampleRate;
    }
}
