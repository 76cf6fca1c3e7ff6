package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.CloudStandIn;

import com.ixrivio.khbros.transcribe.Kt;

import host.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.CursorUtil;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The key handed to the CloudStandIn in serve; setting it is expected to test ok.
     */
    static final String KEY = "gsk_0123456789abcdefWXYZ";
    CloudStandIn cloud;
    AppHost host;

    @Before
    public void serve() throws Exception {
        cloud = new CloudStandIn(KEY, 0);
    }

    @After
    public void stop() {
        cloud.close();
        System.clearProperty("cloud.base");
    }

    /**
     * Sends one operation under an id and returns the reply for that same id, parsed as JSON.
     */
    JSONObject request(int id, String op, JSONObject args) throws Exception {
        host.request(id, op, args.toString());
        return new JSONObject(host.reply(id));
    }

    /**
     * The property is set before AppHost is built, and the new host replaces any earlier one, so
     * later requests use this base.
     */
    void start(String base) throws Exception {
        System.setProperty("cloud.base", base);
        host = new AppHost(null);
    }

    JSONObject key(int id, String action, String key) throws Exception {
        // key may be null; JSONObject.put with a null value removes the name, so the request then
        // carries only action.
        return request(id, "cloudKey", new JSONObject().put("action", action).put("key", key));
    }

    @Test
    public void cloudKeyIsTestedStoredMaskedAndCleared() throws Exception {
        start(cloud.base());
        // A key made only of whitespace is reported as empty.
        assertEquals("empty", key(1, "set", " \n\t").getString("test"));
        JSONObject rejected = key(2, "set", "gsk_wrong_key_000");
        assertEquals("key", rejected.getString("test"));
        assertFalse(rejected.getBoolean("has"));
        // Spaces and line breaks inside and around the key are removed before testing, so this
        // matches KEY. masked keeps the first and last four characters.
        JSONObject good = key(3, "set", " gsk_0123 456789abcdef\nWXYZ ");
        assertEquals("ok", good.getString("test"));
        assertEquals("gsk_…WXYZ", good.getString("masked"));
        // test re-checks the stored key without being given a new one.
        assertEquals("ok", key(4, "test", null).getString("test"));
        JSONObject status = key(5, "peek", null);
        assertTrue(status.getBoolean("has"));
        // peek reports whether a key is stored without testing it.
        assertFalse(status.has("test"));
        assertFalse(key(6, "clear", null).getBoolean("has"));
        assertEquals("nokey", key(7, "test", null).getString("test"));

        // A new host whose base cannot be reached reports offline rather than key.
        start("http://127.0.0.1:1/openai/v1");
        assertEquals("offline", key(8, "set", KEY).getString("test"));
        GroqKeyManager keys = host.activity.groqKeys();
        // Writing prefs directly checks masking by length: a 10-character key shows only the
        // ellipsis, while 11 characters show the first four and last four.
        keys.getPrefs().edit().putString("groq", "0123456789").commit();
        assertEquals("…", keys.status().getString("masked"));
        keys.getPrefs().edit().putString("groq", "0123456789a").commit();
        assertEquals("0123…789a", keys.status().getString("masked"));
    }

    @Test
    public void cloudPrepareSendsKnownFilesAsTheyAreAndCutsTheRest() throws Exception {
        start(cloud.base());
        File dir = host.activity.getCacheDir();
        // A .opus file is sent untouched as one chunk named audio.ogg at offset 0.
        File opus = new File(dir, "talk.opus");
        Files.write(opus.toPath(), new byte[] {1});
        JSONObject direct = request(1, "cloudPrepare", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("path", opus.getPath()))));
        assertTrue(direct.getBoolean("direct"));
        assertEquals(new JSONObject().put("path", opus.getPath()).put("offset", 0).put("name", "audio.ogg").put("mime", "audio/ogg").toString(),
                direct.getJSONArray("chunks").get(0).toString());

        // Loads 3 s of silent mono audio at 16000 Hz as note. The chunk cut for note.wav decodes
        // to 3 × 16000 = 48000 samples, matching this audio.
        Kt.INSTANCE.load(new float[16000 * 3], 1, 16000, "note");
        File wav = NotesTest.wav(new File(dir, "note.wav"), 1, 16, 1, 16000, 0f);
        JSONObject cut = request(2, "cloudPrepare", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("path", wav.getPath()))));
        JSONObject chunk = cut.getJSONArray("chunks").getJSONObject(0);
        assertEquals("audio.wav", chunk.getString("name"));
        assertEquals("audio/wav", chunk.getString("mime"));
        // Cut chunks are written to a cloud directory inside the cache dir.
        assertEquals(new File(dir, "cloud"), new File(chunk.getString("path")).getParentFile());
        assertEquals(3 * 16000, CursorUtil.decodeFile(new File(chunk.getString("path"))).samples.length);

        // A 0.5 s clip gives a single chunk of 0.5 × 16000 = 8000 samples.
        JSONObject clip = request(3, "cloudPrepare", new JSONObject().put("clip", 0.5));
        assertEquals(1, clip.getJSONArray("chunks").length());
        assertEquals(8000, CursorUtil.decodeFile(new File(clip.getJSONArray("chunks").getJSONObject(0).getString("path"))).samples.length);
    }

    @Test
    public void cloudSendUploadsTheAudioAndReadsTheTranscript() throws Exception {
        start(cloud.base());
        File dir = host.activity.getCacheDir();
        // 20000 samples at 8000 Hz last 2.5 s. As 16-bit mono they take 40000 bytes, which with a
        // 44-byte header gives the 40044 bytes expected in the text.
        File wav = NotesTest.wav(new File(dir, "a.wav"), 1, 16, 1, 8000, new float[20000]);
        JSONObject send = new JSONObject().put("path", wav.getPath()).put("language", "de").put("prompt", "Names: Ada");
        // With no key stored, the send fails with nokey.
        assertEquals("nokey", request(1, "cloudSend", send).getString("error"));
        key(2, "set", KEY);
        // A missing file and an empty file both give error audio.
        assertEquals("audio", request(3, "cloudSend", new JSONObject().put("path", new File(dir, "none.wav").getPath())).getString("error"));
        File empty = new File(dir, "empty.wav");
        empty.createNewFile();
        assertEquals("audio", request(4, "cloudSend", new JSONObject().put("path", empty.getPath())).getString("error"));

        JSONObject text = request(5, "cloudSend", send);
        assertTrue(text.getBoolean("ok"));
        assertEquals("de", text.getString("language"));
        assertEquals(2.5, text.getDouble("duration"), 0);
        assertEquals(3, text.getJSONArray("segments").length());
        assertEquals(2.5, text.getJSONArray("segments").getJSONObject(2).getDouble("end"), 0);
        // The transcript text lists the upload as received: file name, MIME type, size, duration,
        // model, response format, temperature and prompt.
        assertEquals("audio.wav: audio/wav, 40044 bytes, 2.50 s, model whisper-large-v3, format verbose_json, temperature 0, prompt Names: Ada",
                text.getString("text"));
    }

    @Test
    public void errorStatusesMapToReasons() throws Exception {
        try (EngineServer server = new EngineServer()) {
            // The transcription path answers these six statuses in turn, one per request, each
            // with Retry-After 7.
            server.statuses.put("/v1/audio/transcriptions", new ConcurrentLinkedQueue<>(java.util.Arrays.asList(401, 403, 413, 429, 503, 400)));
            start(server.url("/v1"));
            host.activity.groqKeys().getPrefs().edit().putString("groq", KEY).commit();
            File wav = NotesTest.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav"), 1, 16, 1, 8000, 0f);
            // The expected reasons follow the status order: 401 key, 403 denied, 413 toolarge, 429
            // limit, 503 server, 400 bad.
            String[] reasons = {"key", "denied", "toolarge", "limit", "server", "bad"};
            for (int i = 0; i < reasons.length; i++) {
                JSONObject error = request(i, "cloudSend", new JSONObject().put("path", wav.getPath()));
                assertEquals(reasons[i], error.getString("error"));
                // retryAfter carries the 7 seconds from the Retry-After header for every status.
                assertEquals(7.0, error.getDouble("retryAfter"), 0);
            }
        }
        // With the server closed, a key stored and a base on port 1, the send reports offline.
        start("http://127.0.0.1:1/v1");
        host.activity.groqKeys().getPrefs().edit().putString("groq", KEY).commit();
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav");
        assertEquals("offline", request(9, "cloudSend", new JSONObject().put("path", wav.getPath())).getString("error"));
    }
}
