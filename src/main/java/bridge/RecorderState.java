package bridge;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.ixrivio.khbros.transcribe.Kt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 상태/제어 필드 묶음. */
public final class RecorderState {
    public final Object lock = new Object();
    /**
     * The volatile flags make changes visible across threads without holding lock.
     */
    public volatile boolean running;
    public volatile boolean playing;
    public Thread thread;

    /**
     * The player thread: waits until the engine's "play" raises playing (or running clears), then
     * writes 48 kHz mono blocks pulled from the engine to an AudioTrack until running clears.
     */
    public void playLoop() {
        synchronized (lock) {
            while (running && !playing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (!running) {
            return;
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(48000 / 5 * 4)
                .build();
        float[] block = new float[960]; // 20 ms
        ByteBuffer bytes = ByteBuffer.allocateDirect(block.length * 4).order(ByteOrder.nativeOrder());
        track.play();
        while (running) {
            Kt.pull(Kt.INSTANCE.getEngine(), block, block.length);
            bytes.clear();
            bytes.asFloatBuffer().put(block);
            track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING);
        }
        track.stop();
        track.release();
    }
}
