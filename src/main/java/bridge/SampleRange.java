package bridge;

/**
 * Slice of `length` samples from `offset`. The array is held, not copied.
 */
public final class SampleRange {
    public final float[] samples;
    public final int offset;
    public final int length;

    public SampleRange(float[] samples, int offset, int length) {
        this.samples = samples;
        this.offset = offset;
        this.length = length;
    }
}
