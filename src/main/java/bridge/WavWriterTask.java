package bridge;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;

import kotlin.text.Charsets;
import runtime.Checks;

/**
 * Runs on the recording thread until recorder.running is cleared. The header written at the end
 * fills the first 44 bytes, so audio must start at offset 44.
 */
public final class WavWriterTask implements Runnable {

    public final AudioRecorder recorder;
    public final AudioRecord r;
    public final RandomAccessFile raf;

    public WavWriterTask(AudioRecorder recorder, AudioRecord r, RandomAccessFile raf) {
        this.recorder = recorder;
        this.r = r;
        this.raf = raf;
    }

    /** WAV 녹음 스레드 본문: 16비트 PCM을 파일로 스트리밍하고 레벨도 방출한다. 끝나면 WAV 헤더를 채운다. */
    public void run() {
        try {
            AudioRecorder recorder = this.recorder;
            AudioRecord r = this.r;
            RandomAccessFile raf = this.raf;
            Checks.checkNotNullParameter(recorder, "this$0");
            Checks.checkNotNullParameter(r, "$r");
            Checks.checkNotNullParameter(raf, "$raf");
            // 2400 samples is 50 ms at 48 kHz. The byte buffer is twice as long because each
            // sample takes 2 bytes.
            short[] frame = new short[AudioRecorder.FRAME_SAMPLES];
            byte[] bytes = new byte[frame.length * 2];
            long lastLevelMs = 0L;
            while (recorder.running) {
                int n = r.read(frame, 0, frame.length);
                // Zero or negative results from read are skipped, and running is checked again.
                if (n <= 0) continue;
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    short sample = frame[i];
                    // The value is an int, so -(-32768) gives 32768 without overflow.
                    int v = sample < 0 ? -sample : (int) sample;
                    if (v > peak) peak = v;
                    bytes[i * 2] = (byte) (sample & 0xFF);
                    bytes[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF); // PCM little-endian
                }
                boolean muted = recorder.paused;
                // 일시정지 중에는 파일·필터에 넣지 않고 레벨은 0으로 보낸다.
                if (!muted) {
                    try {
                        raf.write(bytes, 0, n * 2); // 일시정지가 아닐 때만 파일에 기록
                    } catch (IOException full) {
                        // Storage full: the recording ends with what was written, and the header is still written.
                        break;
                    }
                    // Despite its name, bytesWritten counts samples. It is doubled when the header
                    // is written.
                    recorder.bytesWritten += n;
                    // The filter state and ring buffer are updated only while holding
                    // recorder.lock.
                    synchronized (recorder.lock) {
                        for (int i = 0; i < n; i++) {
                            recorder.pushSample(frame[i] / 32768f);
                        }
                    }
                }
                long now = System.currentTimeMillis();
                // Levels are sent at most every 80 ms. For example, 96000 samples written gives
                // 2.0 seconds.
                if (now - lastLevelMs > AudioRecorder.LEVEL_INTERVAL_MS) {
                    lastLevelMs = now;
                    // 경과초 = 기록된 샘플 수 / 48000. 일시정지 중에는 늘지 않는다.
                    recorder.levelListener.invoke(
                            Double.valueOf(recorder.paused ? 0.0 : peak / 32768.0),
                            Double.valueOf(recorder.bytesWritten / 48000.0));
                }
            }
            // Example: 10 s is 480000 samples, giving 960000 data bytes and a RIFF size of 960036.
            long dataBytes = recorder.bytesWritten * 2; // 16비트 mono
            raf.seek(0);
            raf.write("RIFF".getBytes(Charsets.UTF_8));
            raf.write(AudioRecorder.toLeBytes(36 + dataBytes, 4)); // 파일 전체 크기 - 8
            raf.write("WAVEfmt ".getBytes(Charsets.UTF_8));
            raf.write(AudioRecorder.toLeBytes(16, 4));       // fmt 청크 크기
            raf.write(AudioRecorder.toLeBytes(1, 2));        // PCM(무압축)
            raf.write(AudioRecorder.toLeBytes(1, 2));        // 채널 = mono
            raf.write(AudioRecorder.toLeBytes(48000, 4));    // 샘플레이트
            // 48000 samples/s × 2 bytes = 96000 bytes/s.
            raf.write(AudioRecorder.toLeBytes(48000 * 2, 4)); // 바이트레이트
            raf.write(AudioRecorder.toLeBytes(2, 2));        // 블록 정렬
            raf.write(AudioRecorder.toLeBytes(16, 2));       // 비트 깊이
            raf.write("data".getBytes(Charsets.UTF_8));
            raf.write(AudioRecorder.toLeBytes(dataBytes, 4)); // 데이터 크기
            raf.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 검사 예외를 감싸지 않고 그대로 다시 던진다. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
