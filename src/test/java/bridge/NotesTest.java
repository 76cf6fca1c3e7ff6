/*
 * Exercises the host's note operations: picking documents and copying them into notes, shared
 * audio that arrives before the page is ready, loading WAV parts into the engine, handing other
 * formats to the page to decode, session and preference storage, and the WAV decoder itself. Each
 * test builds an AppHost, sends operations with request, and reads replies with reply or events
 * with await. The event helper is also used by the engine and project tests.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;

import com.ixrivio.khbros.transcribe.Kt;

import host.AppHost;
import host.Documents;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.CursorUtil;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    static JSONObject event(String script) throws Exception {
        // Strips the KTB.event( prefix and the closing parenthesis from a script, leaving its JSON
        // payload; for KTB.event({"a":1}) this gives {"a":1}.
        return new JSONObject(script.substring("KTB.event(".length(), script.length() - 1));
    }

    /** A RIFF/WAVE file: format 1 (integer PCM) or 3 (float), interleaved samples in -1..1. */
    static File wav(File file, int format, int bits, int channels, int rate, float... samples) throws IOException {
        // The header is 44 bytes: the RIFF size is 36 plus the data size, the fmt chunk is 16
        // bytes, the byte rate is rate times channels times bytes per sample, and the block align
        // is channels times bytes.
        int bytes = bits / 8;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) format).putShort((short) channels).putInt(rate).putInt(rate * channels * bytes)
                .putShort((short) (channels * bytes)).putShort((short) bits).put("data".getBytes()).putInt(samples.length * bytes);
        for (float sample : samples) {
            // Float samples are written as they are. 16-bit samples are scaled by 32767 and
            // truncated, so 0.5 becomes 16383. Any other sample is written as unsigned 8-bit
            // around 128, so -1 becomes 1.
            if (format == 3) {
                wav.putFloat(sample);
            } else if (bits == 16) {
                wav.putShort((short) (sample * 32767));
            } else {
                wav.put((byte) (sample * 127 + 128));
            }
        }
        // Creates missing parent folders so callers can name files in new directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** What the engine holds now, as its export writes it. */
    static SampleRange engineAudio(File dir) throws Exception {
        // Reads the engine's current audio back by having it export to engine.wav in dir and
        // decoding that file.
        File out = new File(dir, "engine.wav");
        Kt.INSTANCE.call(new JSONObject().put("cmd", "export").put("path", out.getPath()).toString());
        return CursorUtil.decodeFile(out);
    }

    @Test
    public void addFilesCopiesPickedDocumentsIntoNotes() throws Exception {
        // Registers the docs provider under which this test's document URIs are built.
        Documents.register("docs");
        AppHost host = new AppHost(null);
        File picked = new File(host.activity.getCacheDir(), "picked.mp3");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        host.request(1, "addFiles", "{}");
        // step lets the host launch its picker so the intent can be checked.
        host.step();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.picker.intent.getAction());
        assertEquals(Arrays.asList("audio/*", "video/*", "application/ogg", "application/octet-stream"),
                Arrays.asList(host.picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Intent data = new Intent();
        // The first item is a real file whose display name is full of path and reserved
        // characters. The second points at a missing file and is dropped, leaving one entry.
        data.setClipData(ClipData.newRawUri(null, Documents.uri("docs", picked, "a/b:c*?\"<>|\\.mp3")));
        data.getClipData().addItem(new ClipData.Item(Documents.uri("docs", new File("/missing.mp3"), null)));
        host.answer(Activity.RESULT_OK, data);
        JSONArray files = new JSONObject(host.reply(1)).getJSONArray("files");
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(0);
        assertEquals("a/b:c*?\"<>|\\.mp3", file.getString("name"));
        File copy = new File(file.getString("path"));
        assertEquals(new File(host.activity.getFilesDir(), "notes"), copy.getParentFile());
        // The copy sits in the notes folder under a lowercase alphanumeric prefix and a dash,
        // followed by the display name with each of / : * ? " < > | \ replaced by an underscore,
        // so a/b:c*?"<>|\.mp3 becomes a_b_c_______.mp3.
        assertTrue(copy.getName(), copy.getName().matches("[0-9a-z]+-a_b_c_______\\.mp3"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        host.request(2, "addFiles", "{}");
        host.step();
        // A cancelled pick replies with an empty files list.
        host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("{\"files\":[]}", host.reply(2));
    }

    @Test
    public void sharedAudioWaitsForReadyThenComesInOneEvent() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.wav");
        Files.write(shared.toPath(), new byte[] {7});
        // The host is started with a view intent for shared.wav, which must not be announced
        // before ready.
        AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "audio/wav"));
        // A load of a missing file is sent before ready; its decode stage and its failure must
        // reach the page only once ready is sent.
        host.request(1, "loadNote", "{\"parts\":[{\"path\":\"/missing.wav\"}]}");
        host.reply(1);
        // The pause leaves time for the load to fail before ready is sent.
        Thread.sleep(300);
        host.request(2, "ready", "{}");
        // The two scripts just before ready's reply are the held decode stage and loadFailed, so
        // held events are flushed ahead of the reply.
        int ready = host.scripts.indexOf(host.await("KTB.reply(2, {\"ok\":true})"));
        assertTrue(host.scripts.get(ready - 2).contains("\"stage\":\"decode\""));
        assertTrue(host.scripts.get(ready - 1).contains("\"loadFailed\""));
        JSONArray files = event(host.await("\"import\"")).getJSONArray("files");
        assertEquals(1, files.length());
        assertTrue(files.getJSONObject(0).getString("path").endsWith("-shared.wav"));

        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(Uri.fromFile(shared), Uri.fromFile(shared)));
        // A send-multiple intent with the same URI twice imports two files in one event, not one.
        host.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        assertEquals(2, event(host.await("\"import\"")).getJSONArray("files").length());
    }

    @Test
    public void loadNoteDecodesWavPartsIntoTheEngine() throws Exception {
        AppHost host = new AppHost(null);
        host.request(1, "ready", "{}");
        File dir = host.activity.getCacheDir();
        // The first file has three 16-bit mono samples and the second has two, both at 16000 Hz.
        // Joined, the engine holds five samples, and index 3 is the second file's first sample,
        // 0.125.
        File first = wav(new File(dir, "one.wav"), 1, 16, 1, 16000, 0.5f, -0.5f, 0.25f);
        File second = wav(new File(dir, "two.wav"), 1, 16, 1, 16000, 0.125f, 0f);
        host.request(2, "loadNote", new JSONObject().put("parts", new JSONArray()
                .put(new JSONObject().put("path", first.getPath())).put(new JSONObject().put("path", second.getPath()))).toString());
        assertEquals("{\"ok\":true}", host.reply(2));
        host.await("\"stage\":\"decode\"");
        host.await("\"stage\":\"analyse\"");
        host.await("\"loaded\"");
        // Analysis runs once for the whole note, not once per part.
        assertEquals(1, host.scripts.stream().filter(s -> s.contains("analyse")).count());
        SampleRange engine = engineAudio(dir);
        assertEquals(16000, engine.sampleRate);
        assertEquals(5, engine.samples.length);
        assertEquals(0.125f, engine.samples[3], 0.001f);

        // One missing part fails the whole load as unreadable.
        host.request(3, "loadNote", new JSONObject().put("parts", new JSONArray()
                .put(new JSONObject().put("path", first.getPath())).put(new JSONObject().put("path", "/missing.wav"))).toString());
        assertEquals("unreadable", event(host.await("\"loadFailed\"")).getString("reason"));
    }

    @Test
    public void otherFilesAreDecodedByThePageAndANewerLoadWins() throws Exception {
        AppHost host = new AppHost(null);
        host.request(1, "ready", "{}");
        File dir = host.activity.getCacheDir();
        File mp3 = new File(dir, "song.mp3");
        Files.write(mp3.toPath(), new byte[] {9, 8, 7});
        String load = new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("path", mp3.getPath()))).toString();
        host.request(2, "loadNote", load);
        // An mp3 is not decoded natively: the page gets decodeInPage with a name and a URL that
        // the WebView client serves from the file.
        JSONObject decode = event(host.await("\"decodeInPage\""));
        assertEquals("song.mp3", decode.getString("name"));
        WebResourceRequest request = Documents.request(decode.getString("url"));
        byte[] served = host.activity.web.getWebViewClient().shouldInterceptRequest(host.activity.web, request)
                .getData().readAllBytes();
        assertArrayEquals(new byte[] {9, 8, 7}, served);
        // Three floats are sent as two chunks, first 8 bytes and then the last 4 with the final
        // flag, and they load three samples at 48000 Hz.
        ByteBuffer pcm = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(0.25f).putFloat(-1f);
        host.bridge().pcmChunk(Base64.encodeToString(pcm.array(), 0, 8, Base64.NO_WRAP), false, "song.mp3");
        host.bridge().pcmChunk(Base64.encodeToString(pcm.array(), 8, 4, Base64.NO_WRAP), true, "song.mp3");
        host.await("\"loaded\"");
        SampleRange engine = engineAudio(dir);
        assertEquals(48000, engine.sampleRate);
        assertEquals(3, engine.samples.length);

        // A page decode that a newer load overtakes ends silently.
        host.request(3, "loadNote", load);
        host.await("\"decodeInPage\"");
        File wav = wav(new File(dir, "w.wav"), 1, 16, 1, 8000, 0.5f);
        // Load 4, a WAV, replaces load 3 while the page is still decoding it, and it finishes
        // first.
        host.request(4, "loadNote", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("path", wav.getPath()))).toString());
        host.await("\"loaded\"");
        int before = host.scripts.size();
        // The check is made by script count: nothing is added after the stale final chunk, a 300
        // ms wait and a step.
        host.bridge().pcmChunk(Base64.encodeToString(pcm.array(), Base64.NO_WRAP), true, "song.mp3");
        Thread.sleep(300);
        host.step();
        assertEquals(before, host.scripts.size());

        host.request(5, "loadNote", load);
        host.await("\"decodeInPage\"");
        // An empty final chunk fails the load as unreadable.
        host.bridge().pcmChunk("", true, "song.mp3");
        assertEquals("unreadable", event(host.await("\"loadFailed\"")).getString("reason"));
    }

    @Test
    public void existsSessionPrefsAndSimpleOps() throws Exception {
        AppHost host = new AppHost(null);
        File here = host.activity.getFilesDir();
        // An existing folder, a missing path and an empty path give true, false and false.
        host.request(1, "exists", new JSONObject().put("paths", new JSONArray().put(here.getPath()).put("/missing").put("")).toString());
        assertEquals("{\"exists\":[true,false,false]}", host.reply(1));
        host.request(2, "sessionLoad", "{}");
        // With no saved session, the json is empty.
        assertEquals("{\"json\":\"\"}", host.reply(2));
        host.request(3, "sessionSave", "{\"json\":\"{\\\"notes\\\":[1]}\"}");
        host.reply(3);
        host.request(4, "prefsGet", "{}");
        assertEquals("{}", host.reply(4));
        // The preferences are stored as the given text, spacing included, as the second host's
        // prefsGet shows.
        host.request(5, "prefsSet", "{\"lang\":\"ar\", \"theme\":\"dark\"}");
        host.reply(5);

        // A second host reads back the session and preferences that the first one stored.
        AppHost again = new AppHost(null);
        again.request(6, "sessionLoad", "{}");
        assertEquals("{\"notes\":[1]}", new JSONObject(again.reply(6)).getString("json"));
        again.request(7, "prefsGet", "{}");
        assertEquals("{\"lang\":\"ar\", \"theme\":\"dark\"}", again.reply(7));
        again.request(8, "sessionSave", "{\"json\":\"\"}");
        again.reply(8);
        // Saving an empty json deletes session.json.
        assertFalse(new File(here, "session.json").exists());
        again.request(9, "setLanguage", "{\"lang\":\"en\"}");
        assertEquals("{\"ok\":true}", again.reply(9));
        again.request(10, "setTheme", "{\"theme\":\"light\"}");
        assertEquals("{\"ok\":true}", again.reply(10));
        // An unknown op replies ok false with an error.
        again.request(11, "fly", "{}");
        assertEquals("{\"ok\":false,\"error\":\"unknown op\"}", again.reply(11));
    }

    @Test
    public void decodeFileReadsIntegerAndFloatWavAndRefusesOthers() throws Exception {
        File dir = Files.createTempDirectory("wav").toFile();
        // Two stereo frames of 16-bit samples decode back within 0.0001, with channels and rate
        // taken from the header.
        SampleRange pcm16 = CursorUtil.decodeFile(wav(new File(dir, "a.wav"), 1, 16, 2, 44100, 0.5f, -0.5f, 1f, -1f));
        assertEquals(2, pcm16.channels);
        assertEquals(44100, pcm16.sampleRate);
        assertArrayEquals(new float[] {0.5f, -0.5f, 1f, -1f}, pcm16.samples, 0.0001f);
        SampleRange float32 = CursorUtil.decodeFile(wav(new File(dir, "b.wav"), 3, 32, 1, 48000, 0.1f, -0.7f));
        // Float samples decode exactly.
        assertArrayEquals(new float[] {0.1f, -0.7f}, float32.samples, 0f);
        File mp3 = new File(dir, "c.mp3");
        // A file without a RIFF header makes decodeFile throw IOException.
        Files.write(mp3.toPath(), "ID3 not a wav".getBytes());
        try {
            CursorUtil.decodeFile(mp3);
            fail();
        } catch (java.io.IOException expected) {
        }
    }
}
