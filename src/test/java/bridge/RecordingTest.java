/*
 * Drives the recording features through AppHost the way the page would. Each test installs a fake
 * microphone, sends JSON requests by id and runs the main looper until the matching reply or event
 * script arrives. recorder() grants the microphone permission and completes the "ready" request
 * before any recording command is sent. After each test, quiet() pauses, stops and destroys the
 * activity if it is still alive, then clears the microphone source.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import host.AppHost;
import host.Documents;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** The microphone: 50 ms frames of one sample value, in real time. */
    static void microphone(short value) {
        // The source serves every AudioRecord read until quiet clears it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The 50 ms sleep paces reads like a live microphone, so a test that waits for
                    // a "seconds" value really waits that long. An interrupt ends the read with 0
                    // samples.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(data, offset, offset + size, value);
                // With a value of 0, every read reports 0 samples even though the buffer is
                // filled; tooShortRecordingIsDropped depends on this.
                return value == 0 ? 0 : size;
            }
        });
    }

    /**
     * Kept in a field so that quiet can tear the activity down after any test, including one that
     * fails partway.
     */
    AppHost host;

    AppHost recorder() throws Exception {
        // The permission is granted before the host starts; askedPermissionDeniedThenGranted
        // leaves this out to exercise the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = new AppHost(null);
        // Request id 1 is the "ready" call, and its reply is awaited, so callers start their own
        // requests at id 2.
        host.request(1, "ready", "{}");
        host.reply(1);
        return host;
    }

    @After
    public void quiet() {
        // Skips teardown when the test has already destroyed the activity, as the playback test
        // does.
        if (host != null && !host.activity.isDestroyed()) {
            host.controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAWavThatIsPublishedAndMeasured() throws Exception {
        Documents.register("media");
        microphone((short) 16384);
        recorder();
        host.request(2, "recStart", "{}");
        assertEquals("{\"ok\":true}", host.reply(2));
        // The first "rec" event is a KTB.event(...) script, and the regex keeps only its JSON
        // argument. A constant 16384 is half of the 16-bit full scale of 32768, so the level is
        // 0.5.
        JSONObject level = new JSONObject(host.await("\"rec\"").replaceAll("^KTB.event\\((.*)\\)$", "$1"));
        assertEquals(0.5, level.getDouble("level"), 0.001);
        // The match is on text, so any seconds value beginning 0.2 ends the wait.
        host.await("\"seconds\":0.2");
        host.request(3, "recStop", "{}");
        JSONObject saved = new JSONObject(host.reply(3));
        File wav = new File(saved.getString("path"));
        assertTrue(saved.getString("name").matches("Recording \\d{4}-\\d\\d-\\d\\d at \\d\\d\\.\\d\\d\\.\\d\\d\\.wav"));
        assertEquals(new File(host.activity.getFilesDir(), "notes"), wav.getParentFile());
        // These are the standard 44-byte WAV header offsets. The byte rate of 96000 is 48000 Hz ×
        // 1 channel × 2 bytes, and the RIFF size at 4 is the data length plus the 36 header bytes
        // that follow it.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int data = header.getInt(40);
        assertEquals(wav.length() - 44, data);
        assertEquals(data + 36, header.getInt(4));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(48000, header.getInt(24));
        assertEquals(96000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        // The first sample, at offset 44, is the microphone value, unchanged.
        assertEquals(16384, header.getShort(44));
        // The "media" provider registered above maps the content URI's path straight to a file, so
        // the published copy can be read and compared byte for byte.
        Uri published = Uri.parse(saved.getString("uri"));
        assertEquals("media", published.getAuthority());
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(published.getPath()).toPath()));
    }

    @Test
    public void askedPermissionDeniedThenGranted() throws Exception {
        microphone((short) 100);
        host = new AppHost(null);
        host.request(1, "recStart", "{}");
        // With no permission granted, recStart makes a prompt. Stepping the looper lets the prompt
        // be made before permission answers it.
        host.step();
        host.permission(false);
        assertEquals("{\"ok\":false,\"reason\":\"denied\"}", host.reply(1));
        host.request(2, "recStart", "{}");
        host.step();
        host.permission(true);
        assertEquals("{\"ok\":true}", host.reply(2));
        // Cancelling must leave no file in notes.
        host.request(3, "recCancel", "{}");
        host.reply(3);
        assertEquals(0, new File(host.activity.getFilesDir(), "notes").list().length);
    }

    @Test
    public void pauseWritesNothingAndSendsLevelZero() throws Exception {
        microphone((short) 1000);
        recorder();
        host.request(2, "recStart", "{}");
        host.reply(2);
        host.await("\"rec\"");
        host.request(3, "recPause", "{}");
        host.reply(3);
        // A second level-0 event proves at least one more read passed while paused, and
        // bytesWritten must not have moved in that time.
        host.await("\"level\":0,");
        long written = host.activity.getSession().bytesWritten;
        host.await("\"level\":0,");
        assertEquals(written, host.activity.getSession().bytesWritten);
        host.request(4, "recResume", "{}");
        host.reply(4);
        // Polls for up to 5 s without stepping the looper, until written bytes grow again after
        // the resume.
        for (long end = System.currentTimeMillis() + 5000; host.activity.getSession().bytesWritten == written
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(host.activity.getSession().bytesWritten > written);
    }

    @Test
    public void tooShortRecordingIsDropped() throws Exception {
        microphone((short) 0);
        recorder();
        host.request(2, "recStart", "{}");
        host.reply(2);
        // 200 ms is about four 50 ms reads, all of them empty.
        Thread.sleep(200);
        host.request(3, "recStop", "{}");
        // An empty object as the stop reply means nothing was saved.
        assertEquals("{}", host.reply(3));
        assertEquals(0, new File(host.activity.getFilesDir(), "notes").list().length);
    }

    @Test
    public void liveClipIsTheRingBufferAt16kHzWithDcUnchanged() throws Exception {
        microphone((short) 8192);
        recorder();
        host.request(2, "recStart", "{}");
        host.reply(2);
        host.await("\"seconds\":0.3");
        // Asks for the buffered audio from 0 s; the reply gives the clip's from and to times and a
        // WAV path.
        host.request(3, "liveClip", "{\"from\":0}");
        JSONObject clip = new JSONObject(host.reply(3));
        assertEquals(0.0, clip.getDouble("from"), 0);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(clip.getString("path")).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 16 kHz mono at 16 bits gives a byte rate of 32000.
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        int samples = wav.getInt(40) / 2;
        // The sample count must match the end time, for example to = 0.3 gives 4800 samples, to
        // within half a sample.
        assertEquals(clip.getDouble("to") * 16000, samples, 0.5);
        // The first 20 samples are not checked; the rest must carry the constant level as 8191 ±
        // 1.
        for (int i = 20; i < samples; i++) {
            assertEquals(8191, wav.getShort(44 + 2 * i), 1);
        }
        // A start of 1000 s asks for audio that was never recorded, which gives ok false.
        host.request(4, "liveClip", "{\"from\":1000}");
        assertEquals("{\"ok\":false}", host.reply(4));
    }

    @Test
    public void playSendsTheEnginesAudioToTheSpeakerUntilDestroyed() throws Exception {
        List<Float> played = new ArrayList<>();
        // Each AudioTrack write is decoded as native-order floats. The list is locked because the
        // listener may be called off the test thread.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            synchronized (played) {
                while (buffer.remaining() >= 4) {
                    played.add(buffer.getFloat());
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        recorder();
        // 4800 samples at 48000 Hz is 0.1 s of a ramp 0, 0.01 … 0.99 that repeats every 100
        // samples.
        float[] note = new float[4800];
        for (int i = 0; i < note.length; i++) {
            note[i] = (i % 100) / 100f;
        }
        assertTrue(com.ixrivio.khbros.transcribe.Kt.INSTANCE.load(note, 1, 48000, "note"));
        host.request(2, "engine", "{\"cmd\":\"play\",\"from\":0}");
        assertEquals("{\"ok\":true}", host.reply(2));
        // Waits up to 10 s for 4800 floats; the first 4800 must equal the note to within 0.0001.
        for (long end = System.currentTimeMillis() + 10000; played.size() < 4800 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        synchronized (played) {
            for (int i = 0; i < note.length; i++) {
                assertEquals(note[i], played.get(i), 0.0001);
            }
        }
        // The thread is taken before destroy so that it can be checked afterwards: destroying the
        // activity must have ended it.
        Thread player = host.activity.playerLoop.thread;
        host.controller.pause().stop().destroy();
        assertFalse(player.isAlive());
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }
}
