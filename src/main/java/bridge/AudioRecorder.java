package bridge;

import android.content.Context;
import android.media.AudioRecord;

import java.io.File;

import functions.BinaryFunction;
import runtime.Checks;

/**
 * 48 kHz 16비트 mono 녹음의 상태와 처리. 파일 기록은 WavWriterTask가 하고,
 * 여기서는 31탭 FIR 저역통과 → 1/3 데시메이션(16 kHz) → 16비트 클램프 결과를 링버퍼에 쌓는다.
 */
public final class AudioRecorder {
    public final Context ctx;
    public Thread thread;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile AudioRecord audioRecord; // 녹음 중에만 non-null
    public File outputFile;
    /** 파일에 기록한 샘플 수(48 kHz 기준). */
    public long bytesWritten;
    public final Object lock = new Object();

    /** 레벨·경과시간 콜백(level 0..1, seconds). */
    public BinaryFunction levelListener = DownloadFunction.noOp;

    private static final int DEC = 3;               // 48 kHz → 16 kHz
    static final int FRAME_SAMPLES = 2400; // 50ms @48kHz/mono
    static final long LEVEL_INTERVAL_MS = 80;

    private static final int FIR_TAPS = 31;
    public final float[] coefficients = new float[FIR_TAPS];
    public final float[] history = new float[FIR_TAPS];
    public int historyIndex;
    public int decimationCounter;
    public long sampleIndex;
    /** 데시메이션된 16 kHz 출력 링버퍼(90초). */
    public final short[] ringBuffer = new short[1440000];

    public AudioRecorder(Context ctx) {
        Checks.checkNotNullParameter(ctx, "ctx");
        this.ctx = ctx;

        // Hamming 창 sinc 저역통과(차단 7/48 fs = 48 kHz에서 7 kHz), DC 이득 1로 정규화.
        double norm = 0.0;
        for (int k = 0; k < FIR_TAPS; k++) {
            // t runs from -15 to 15, so the taps are symmetric around the centre.
            double t = k - (FIR_TAPS - 1) / 2.0;
            // The centre tap uses the sinc limit at t = 0, which avoids a division by zero.
            double sinc = t == 0 ? 2 * 0.14583333333333334 : Math.sin(0.9162978572970231 * t) / (Math.PI * t);
            double win = 0.54 - 0.46 * Math.cos(2 * Math.PI * k / (FIR_TAPS - 1)); // Hamming
            coefficients[k] = (float) (sinc * win);
            norm += coefficients[k];
        }
        // After this division the coefficients sum to 1, so a constant input comes out unchanged.
        for (int k = 0; k < FIR_TAPS; k++) coefficients[k] = (float) (coefficients[k] / norm); // DC 이득=1
    }

    /** value의 하위 size바이트를 little-endian으로 bytes[offset..]에 쓴다. */
    public static void writeLe(byte[] bytes, int offset, int value, int size) {
        for (int i = 0; i < size; i++) bytes[offset + i] = (byte) (value >> (8 * i) & 0xFF);
    }

    /** 샘플 하나를 FIR 이력에 넣고, DEC개마다 필터 출력 하나를 16비트로 클램프해 링버퍼에 쓴다. */
    public void pushSample(float s) {
        history[historyIndex] = s;
        // After the write, historyIndex points at the oldest sample, which is where the filter sum
        // starts.
        historyIndex = historyIndex == FIR_TAPS - 1 ? 0 : historyIndex + 1;
        if (++decimationCounter < DEC) return;
        decimationCounter = 0;
        // 데시메이션 시점에만 FIR 계산. k=0이 가장 오래된 샘플.
        float sum = 0;
        for (int k = 0, i = historyIndex; k < FIR_TAPS; k++, i = i == FIR_TAPS - 1 ? 0 : i + 1)
            sum += coefficients[k] * history[i];
        // 16비트 범위로 클램프
        int v = (int) (sum * 32767f);
        if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
        else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
        // sampleIndex never resets. The modulo overwrites the oldest output once 90 s have been
        // buffered.
        ringBuffer[(int) (sampleIndex % ringBuffer.length)] = (short) v;

        sampleIndex++;

    }

    /** 녹음 중지. keep이고 4800샘플(0.1초) 이상 기록됐으면 파일을 반환하고, 아니면 파일을 지우고 null. */
    public File stopRecording(boolean keep) throws InterruptedException {
        AudioRecord r = audioRecord;
        // A second call, or a call with no recording, is a no-op that returns null.
        if (r == null) return null; // 이미 중지됨/미녹음

        // running is cleared before stopping so the writer loop exits and writes the header.
        running = false;

        try {
            r.stop();
        } catch (Exception ignored) {
        }

        Thread thread = this.thread;
        // Waits at most 2 s, then continues whether or not the thread has finished.
        if (thread != null) thread.join(2_000);

        r.release();

        audioRecord = null;

        File out = outputFile;
        outputFile = null;

        if (out == null) return null;
        boolean tooShort = bytesWritten < 4800L;
        if (!keep || tooShort) {
            out.delete();
            return null;
        }
        return out;
    }

    /**
     * Example: toLeBytes(16, 2) gives {0x10, 0x00}.
     */
    public static byte[] toLeBytes(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (value >> (8 * i) & 0xFFL);
        return bytes;
    }
}
